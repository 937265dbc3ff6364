/*
 * Runs HttpApi and BussinessAdapterService against a GatewayStub that serves both HTTP and HTTPS,
 * and inspects the headers the stub recorded for the last request. The stub's keystore file serves
 * as the JVM trust store through system properties set in start and cleared in stop. Settings load
 * in Base64 mode with the stub's URL as both the public and file URL, and each test recycles its
 * appKey in finally. The cases are a direct send with custom headers, an encrypted post and a file
 * upload whose answers come back equal to the body sent, and an unserved path that must give
 * HTTPCONN_ERROR.
 */
package com.velrator.sdk.net;

import static com.velrator.sdk.SdkFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.Headers;
import com.velrator.sdk.SDKRequestHead;
import com.velrator.sdk.aes.exception.SDKException;
import com.velrator.sdk.aes.exception.SDKExceptionEnums;
import com.velrator.sdk.aes.param.ApiConfigBean;
import com.velrator.sdk.aes.param.ConfigFile;
import com.velrator.sdk.aes.service.BussinessAdapterService;
import com.velrator.sdk.aes.service.CommonSecurityService;
import com.velrator.sdk.aes.service.CoverHeadService;
import com.velrator.sdk.aes.service.PackHeadService;
import com.velrator.sdk.aes.utils.RandomKey;
import com.velrator.stubs.gateway.GatewayStub;

/** Posting to the gateway stand-in over http and https (trusted through javax.net.ssl.trustStore) */
class GatewayPostTest {

	static GatewayStub gw;

	@BeforeAll
	static void start() throws Exception {
		Path ks = Files.createTempDirectory("gw").resolve("gateway.p12");
		gw = new GatewayStub("/openbank/api", 0, 0, ks);
		// Points the JVM trust store at the keystore the stub wrote, so HTTPS connections to it
		// can be validated; stop clears both properties so later tests don't inherit them.
		System.setProperty("javax.net.ssl.trustStore", ks.toString());
		System.setProperty("javax.net.ssl.trustStorePassword", GatewayStub.PWD);
	}

	@AfterAll
	static void stop() {
		gw.stop();
		System.clearProperty("javax.net.ssl.trustStore");
		System.clearProperty("javax.net.ssl.trustStorePassword");
	}

	/**
	 * Differs from SdkFixture.load by also setting publicUrl and publicFileUrl, which the adapter
	 * appends paths to, e.g. base + "/pay".
	 */
	static ApiConfigBean load(String appKey, String url) throws Exception {
		JSONObject e = apiEntry(appKey, false);
		e.put("publicUrl", url);
		e.put("publicFileUrl", url);
		assertTrue(ConfigFile.readAPIConf(conf("api", e)));
		return ConfigFile.apiConfigBeanMap.get(appKey);
	}

	/**
	 * The SSL factory and hostname verifier come from the loaded KeyStoreFactory. The mutable
	 * custom-header map includes an app_key entry and an empty value, so the tests can show these
	 * don't override APP_Key and that the empty header never arrives.
	 */
	static HttpDataContext context(ApiConfigBean api, String url, String data) {
		HttpDataContext c = new HttpDataContext();
		c.setUrl(url);
		c.setData(data);
		c.setConnectTimeout(5000);
		c.setReadTimeout(5000);
		c.setSslSocketFactory(api.getKeyStoreFactory().getSslcontext().getSocketFactory());
		c.setHostnameVerifier(api.getKeyStoreFactory().getTrustAnyHostnameVerifier());
		c.setAppKey(api.getAppKey());
		c.setSerialNo("sn1");
		c.setToken("tok");
		c.setIp("10.0.0.1");
		c.setMac("00-11");
		c.setRqsJrnlNo("77");
		c.setTxnMoDsc("java");
		c.setHttpHead(new HashMap<>(Map.of("X-Channel", "c1", "app_key", "forged", "Empty", "")));
		return c;
	}

	/**
	 * Headers lookups ignore case, so APP_Key also matches a header sent as app_key; requiring a
	 * one-element list shows only one value arrived. pairs alternate name and expected value, and
	 * null means the header must be absent.
	 */
	static void assertHeaders(String appKey, String uri, String... pairs) {
		Headers h = gw.lastHeaders();
		assertEquals(List.of(appKey), h.get("APP_Key"));
		assertEquals(uri, h.getFirst("URI"));
		assertEquals("application/json", h.getFirst("Content-Type"));
		for (int i = 0; i < pairs.length; i += 2) {
			assertEquals(pairs[i + 1], h.getFirst(pairs[i]), pairs[i]);
		}
	}

	@Test
	void httpApiSendsBodyWithFixedAndCustomHeaders() throws Exception {
		ApiConfigBean api = load("gw-api", gw.httpUrl());
		try {
			// The same context is sent to both of the stub's base URLs, and the URI header must
			// carry the full target URL.
			for (String url : List.of(gw.httpUrl() + "/pay", gw.httpsUrl() + "/pay")) {
				HttpDataContext c = new HttpApi().sendData(context(api, url, "{\"n\":\"统一\"}"));
				assertEquals("{\"n\":\"统一\"}", c.getResultData());
				assertHeaders("gw-api", url, "Serial_No", "sn1", "APP_Token", "tok", "IP_Adr", "10.0.0.1", "MAC_Adr", "00-11",
						"Rqs_Jrnl_No", "77", "Txn_ModDsc", "java", "X-Channel", "c1", "Empty", null);
			}
		} finally {
			ConfigFile.recyleConfig("gw-api");
		}
	}

	@Test
	void adapterPostsEncryptedRequestAndFileOverHttpAndHttps() throws Exception {
		byte[] rk = RandomKey.getKey(16), ck = RandomKey.getKey(16), sk = RandomKey.getKey(16);
		for (String base : List.of(gw.httpUrl(), gw.httpsUrl())) {
			ApiConfigBean api = load("gw-ad", base);
			try {
				SDKRequestHead head = PackHeadService.packReqHeadByBean(9L, api, "tok");
				String req = CoverHeadService.cover(head, "{\"amount\":\"12.50\"}");
				// The custom map tries to set Txn_ModDsc, but the recorded value stays the mode
				// from the loaded settings; Serial_No is absent in Base64 mode.
				byte[] answer = BussinessAdapterService.post(api, "pay", CommonSecurityService.encryService(req, rk, ck, sk), head,
						new HashMap<>(Map.of("X-Channel", "c1", "Txn_ModDsc", "forged")));
				// The stub answers with the encrypted body itself, and it is signed with ck under
				// rk. Decrypting it therefore yields the request, with its amount and journal
				// number.
				JSONObject resp = JSONObject.parseObject((String) CommonSecurityService.decryService(answer, rk, ck).get("respValue"));
				assertEquals("12.50", resp.getJSONObject("Data").getString("amount"));
				assertEquals("9", resp.getJSONObject("Head").getString("Rqs_Jrnl_No"));
				assertHeaders("gw-ad", base + "/pay", "APP_Token", "tok", "Rqs_Jrnl_No", "9", "Txn_ModDsc", "java", "X-Channel", "c1",
						"IP_Adr", head.getIP_Adr(), "MAC_Adr", head.getMAC_Adr(), "Serial_No", null);
				byte[] file = "file-bytes".getBytes(StandardCharsets.UTF_8);
				// postFile sends raw bytes to the base URL plus upload, and only the fixed headers
				// are checked for it.
				assertArrayEquals(file, BussinessAdapterService.postFile(api, "upload", file));
				assertHeaders("gw-ad", base + "/upload");
			} finally {
				ConfigFile.recyleConfig("gw-ad");
			}
		}
	}

	@Test
	void non200AnswerGivesHttpConnError() throws Exception {
		for (String base : List.of(gw.httpUrl(), gw.httpsUrl())) {
			// Swapping the stub's path gives a base URL it doesn't serve, so every call gets a
			// non-200 status.
			String wrong = base.replace("/openbank/api", "/none");
			ApiConfigBean api = load("gw-404", wrong);
			try {
				SDKRequestHead head = PackHeadService.packReqHeadByBean(1L, api, null);
				// All three send paths must turn that status into HTTPCONN_ERROR over both
				// schemes; the base URL is passed as the assertion message so a failure names the
				// scheme.
				for (Executable call : List.<Executable>of(() -> new HttpApi().sendData(context(api, wrong + "/pay", "{}")),
						() -> BussinessAdapterService.post(api, "pay", "{}".getBytes(), head, null),
						() -> BussinessAdapterService.postFile(api, "upload", "x".getBytes()))) {
					assertEquals(SDKExceptionEnums.HTTPCONN_ERROR, assertThrows(SDKException.class, call).getExceptionEnums(), base);
				}
			} finally {
				ConfigFile.recyleConfig("gw-404");
			}
		}
	}

}
