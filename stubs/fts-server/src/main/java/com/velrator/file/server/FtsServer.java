package com.velrator.file.server;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.velrator.file.common.chunk.ChunkConfig;
import com.velrator.file.common.dto.BaseDto;
import com.velrator.file.common.dto.ExceptionDto;
import com.velrator.file.common.dto.FileDownloadDataRspDto;
import com.velrator.file.common.dto.InitDto;
import com.velrator.file.common.helper.DtoStreamChunkHelper;
import com.velrator.file.common.utils.MD5Util;

/**
 * 替身: 文件传输服务端(socket、HTTP及旧协议), 真实服务端在此无法获得; 供 com.velrator.file 客户端在本机(127.0.0.1)联调和测试.
 * 与真实服务端一样使用 com.velrator.file.common.* 的DTO帧、密码、密钥、压缩及MD5.
 * 文件存于启动时给定的根目录下: 上传存为 /{uid}/{tranCode}/{远程文件名}, 未完成的上传留在 .tmp 下以便续传.
 * 用户及分片设置取自 classpath 的 fts-server.properties; 节点表(NodeListReqDto 的应答)为启动时给定的JSON.
 * socket: 每个连接先发 InitDto, 之后每个请求帧由 FtsSession.handle 作答; HTTP: 每个 POST 一帧, 同样由 FtsSession.handle 作答.
 * 用法: java com.velrator.file.server.FtsServer {端口} {根目录} [http={端口}] [msg={旧协议端口}] [nodes={节点表文件}]
 */
public class FtsServer implements Closeable {

	private static final Logger log = LoggerFactory.getLogger(FtsServer.class);

	private static final SecureRandom RANDOM = new SecureRandom();

	/** 文件根目录 */
	final Path root;

	/** uid -> 密码MD5 */
	final Map<String, String> users = new HashMap<String, String>();

	final int pieceNum;

	final int sleepTime;

	/** 节点表: {系统名:[{"name","ip","ftpServPort"}]} 的JSON, 其版本, {虚拟系统名:系统名} 的JSON; 未给定时为 null */
	String nodesData;

	String nodelistVersion;

	String vsysmap;

	private final ServerSocket serverSocket;

	private ServerSocket msgSocket;

	private HttpServer http;

	/** HTTP 会话, 键为请求头 nano + "/" + seq */
	private final Map<String, FtsSession> httpSessions = new ConcurrentHashMap<String, FtsSession>();

	public FtsServer(int port, Path root) throws IOException {
		this.root = root.toAbsolutePath().normalize();
		Properties p = new Properties();
		try (InputStream in = FtsServer.class.getResourceAsStream("/fts-server.properties")) {
			p.load(in);
		}
		for (String k : p.stringPropertyNames()) {
			if (k.startsWith("user.")) {
				users.put(k.substring(5), MD5Util.md5(p.getProperty(k)));
			}
		}
		pieceNum = Integer.parseInt(p.getProperty("pieceNum"));
		sleepTime = Integer.parseInt(p.getProperty("sleepTime"));
		serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
	}

	public static void main(String[] args) throws IOException {
		FtsServer server = new FtsServer(Integer.parseInt(args[0]), Paths.get(args[1]));
		for (int i = 2; i < args.length; i++) {
			String v = StringUtils.substringAfter(args[i], "=");
			switch (StringUtils.substringBefore(args[i], "=")) {
			case "http" -> server.startHttp(Integer.parseInt(v));
			case "msg" -> server.startMsg(Integer.parseInt(v));
			case "nodes" -> server.nodes(Files.readString(Paths.get(v)));
			default -> throw new IllegalArgumentException("未知参数: " + args[i]);
			}
		}
		System.out.println("fts-server 127.0.0.1:" + server.getPort() + " root " + server.root);
		server.accept(server.serverSocket, server::serve);
	}

	/** 在后台线程接受连接 */
	public FtsServer start() {
		daemon("fts-server", () -> accept(serverSocket, this::serve));
		return this;
	}

	/** 旧协议(FileMsgBean, 见 FtpConnector)端口, 在后台线程接受连接 */
	public FtsServer startMsg(int port) throws IOException {
		msgSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		daemon("fts-msg", () -> accept(msgSocket, this::serveMsg));
		return this;
	}

	/** HTTP: /upload 与 /download 的每个 POST 体为一帧, 应答一帧 */
	public FtsServer startHttp(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
		http.createContext("/upload", this::post);
		http.createContext("/download", this::post);
		http.start();
		return this;
	}

	/** 节点表JSON: {"nodes":{系统名:[{"name","ip","ftpServPort"}]}, "version":"1", "vsysmap":{虚拟系统名:系统名}} */
	public FtsServer nodes(String json) {
		JSONObject o = JSON.parseObject(json);
		nodesData = o.getString("nodes");
		nodelistVersion = o.getString("version");
		vsysmap = o.getString("vsysmap");
		return this;
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	public int getMsgPort() {
		return msgSocket.getLocalPort();
	}

	public int getHttpPort() {
		return http.getAddress().getPort();
	}

	private static void daemon(String name, Runnable r) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		t.start();
	}

	private void accept(ServerSocket ss, Consumer<Socket> handler) {
		while (!ss.isClosed()) {
			try {
				Socket s = ss.accept();
				daemon("fts-session", () -> handler.accept(s));
			} catch (IOException e) {
				log.debug("accept结束", e);
			}
		}
	}

	/** 一个连接: 先发 InitDto{nano, seq}, 之后每个请求帧一个应答帧(handle 返回 null 时不应答) */
	private void serve(Socket s) {
		FtsSession session = new FtsSession(this, System.nanoTime(), String.valueOf(RANDOM.nextLong() & Long.MAX_VALUE));
		try (Socket c = s; InputStream in = new BufferedInputStream(c.getInputStream()); OutputStream out = c.getOutputStream()) {
			InitDto init = new InitDto();
			init.setNano(session.nano);
			init.setSeq(session.seq);
			DtoStreamChunkHelper.writeAndFlushDto(out, init);
			while (true) {
				BaseDto rsp;
				try {
					rsp = session.handle(DtoStreamChunkHelper.readDto(in));
				} catch (RuntimeException e) {
					// 报文头无法解析或类型不明
					rsp = session.error("FTSE0004", e.toString());
				}
				if (rsp != null) {
					DtoStreamChunkHelper.writeAndFlushDto(out, rsp);
				}
			}
		} catch (EOFException | SocketException e) {
			log.debug("nano:{}#连接关闭", session.nano);
		} catch (IOException e) {
			log.warn("nano:{}#连接异常", session.nano, e);
		}
	}

	/** 旧协议连接: 每个请求报文头(int 长度 + JSON)一个应答报文头; 没有随机种子 */
	private void serveMsg(Socket s) {
		FtsSession session = new FtsSession(this, System.nanoTime(), null);
		try (Socket c = s; DataInputStream in = new DataInputStream(new BufferedInputStream(c.getInputStream()));
				DataOutputStream out = new DataOutputStream(c.getOutputStream())) {
			while (true) {
				byte[] head = new byte[in.readInt()];
				in.readFully(head);
				byte[] rsp = session.handle(head).toJSONString().getBytes(StandardCharsets.UTF_8);
				out.writeInt(rsp.length);
				out.write(rsp);
				out.flush();
			}
		} catch (EOFException | SocketException e) {
			log.debug("nano:{}#连接关闭", session.nano);
		} catch (IOException e) {
			log.warn("nano:{}#连接异常", session.nano, e);
		}
	}

	/** 一个 HTTP 请求帧及其应答帧; 会话按请求头 nano、seq 保持, 到结束帧或出错为止 */
	private void post(HttpExchange ex) throws IOException {
		String nano = ex.getRequestHeaders().getFirst("nano");
		String seq = StringUtils.defaultString(ex.getRequestHeaders().getFirst("seq"));
		String key = nano + "/" + seq;
		FtsSession session = httpSessions.computeIfAbsent(key, k -> new FtsSession(this, NumberUtils.toLong(nano), seq));
		BaseDto rsp;
		boolean end = true;
		try (InputStream in = ex.getRequestBody()) {
			BaseDto req = DtoStreamChunkHelper.readDto(in);
			end = req.isEnd();
			rsp = session.handle(req);
		} catch (IOException | RuntimeException e) {
			rsp = session.error("FTSE0004", e.toString());
		}
		if (rsp == null) {
			// 下载完成的报告帧: socket 上不应答, HTTP 回一个结束帧
			rsp = new FileDownloadDataRspDto();
			rsp.setNano(session.nano);
			rsp.setEnd(true);
		}
		if (end || rsp instanceof ExceptionDto) {
			httpSessions.remove(key);
		}
		byte[] b = DtoStreamChunkHelper.toChunkBytesByHttp(rsp, new ChunkConfig(rsp.isLastChunk(), rsp.isEnd()));
		ex.sendResponseHeaders(200, b.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(b);
		}
	}

	@Override
	public void close() throws IOException {
		serverSocket.close();
		if (msgSocket != null) {
			msgSocket.close();
		}
		if (http != null) {
			http.stop(0);
		}
	}

}
