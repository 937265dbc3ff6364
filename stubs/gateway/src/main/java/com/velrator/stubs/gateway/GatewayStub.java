package com.velrator.stubs.gateway;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Stand-in for the bank's open-API gateway (the http/https server the SDK posts its encrypted
 * messages to), which can't be had here. It listens on 127.0.0.1 only: a POST under its path is
 * answered 200 with the very body it received (so an encrypted request comes back as a reply the
 * SDK can decrypt and check), anything else gets 404. The https side uses a self-signed
 * certificate for 127.0.0.1, made with the JDK's keytool in a PKCS12 key store when the store
 * does not exist yet; clients trust it through javax.net.ssl.trustStore (password {@link #PWD}).
 */
public class GatewayStub {

	public static final String PWD = "changeit";

	private final String path;
	private final HttpServer http;
	private final HttpsServer https;
	/** headers of the last POST answered */
	private volatile Headers lastHeaders;

	public GatewayStub(String path, int httpPort, int httpsPort, Path keyStore) throws Exception {
		this.path = path;
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
		https = HttpsServer.create(new InetSocketAddress("127.0.0.1", httpsPort), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(sslContext(keyStore)));
		http.createContext("/", this::handle);
		https.createContext("/", this::handle);
		http.start();
		https.start();
	}

	private void handle(HttpExchange ex) throws java.io.IOException {
		try (ex) {
			byte[] body = ex.getRequestBody().readAllBytes();
			if (!"POST".equals(ex.getRequestMethod()) || !ex.getRequestURI().getPath().startsWith(path)) {
				ex.sendResponseHeaders(404, -1);
				return;
			}
			lastHeaders = ex.getRequestHeaders();
			ex.getResponseHeaders().set("Content-Type", "application/json");
			ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		}
	}

	/** the key store with the self-signed 127.0.0.1 certificate, made by keytool when missing */
	private static SSLContext sslContext(Path keyStore) throws Exception {
		if (!Files.exists(keyStore)) {
			Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
					"-keystore", keyStore.toString(), "-storetype", "PKCS12", "-storepass", PWD, "-alias", "gateway", "-keyalg", "EC",
					"-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-validity", "30").inheritIO().start();
			if (p.waitFor() != 0) {
				throw new IllegalStateException("keytool failed: " + p.exitValue());
			}
		}
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keyStore.toFile())) {
			ks.load(in, PWD.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, PWD.toCharArray());
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}

	public String httpUrl() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + path;
	}

	public String httpsUrl() {
		return "https://127.0.0.1:" + https.getAddress().getPort() + path;
	}

	public Headers lastHeaders() {
		return lastHeaders;
	}

	public void stop() {
		http.stop(0);
		https.stop(0);
	}

	/** args: httpPort httpsPort [keyStore, default gateway.p12] [path, default /openbank/api] */
	public static void main(String[] args) throws Exception {
		GatewayStub g = new GatewayStub(args.length > 3 ? args[3] : "/openbank/api", Integer.parseInt(args[0]), Integer.parseInt(args[1]),
				Path.of(args.length > 2 ? args[2] : "gateway.p12"));
		System.out.println("gateway stand-in: " + g.httpUrl() + " " + g.httpsUrl());
	}

}
