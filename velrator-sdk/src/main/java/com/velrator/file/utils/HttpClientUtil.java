/*
 * Creates default Apache HTTP clients and posts a binary body through one, with per-call timeouts
 * and an optional HTTP proxy. The caller owns the client and must close it; doPost only closes
 * each response.
 */
package com.velrator.file.utils;

import java.io.IOException;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * 文件服务HTTP访问
 */
public class HttpClientUtil {

	/** 每次新建, 由调用方关闭 */
	public static CloseableHttpClient getHttpClinet() {
		return HttpClients.createDefault();
	}

	/**
	 * POST 二进制报文体, 返回应答体(无内容时为空数组); 超时单位毫秒; 非200应答抛 HttpResponseException
	 */
	public static byte[] doPost(CloseableHttpClient http, String url, Map<String, Object> headers, byte[] body,
			boolean isProxy, String proxyIp, int proxyPort, int connectTimeout, int readTimeout) throws IOException {
		// Connect and socket timeouts are set per request, so one client can serve calls with
		// different limits. A zero timeout means waiting without limit in this library.
		RequestConfig.Builder rc = RequestConfig.custom().setConnectTimeout(connectTimeout).setSocketTimeout(readTimeout);
		if (isProxy) {
			rc.setProxy(new HttpHost(proxyIp, proxyPort));
		}
		HttpPost post = new HttpPost(url);
		post.setConfig(rc.build());
		// Each header value becomes a string through String.valueOf, so a null value is sent as
		// the text "null".
		headers.forEach((k, v) -> post.setHeader(k, String.valueOf(v)));
		post.setEntity(new ByteArrayEntity(body, ContentType.APPLICATION_OCTET_STREAM));
		try (CloseableHttpResponse rsp = http.execute(post)) {
			int status = rsp.getStatusLine().getStatusCode();
			if (status != HttpStatus.SC_OK) {
				throw new HttpResponseException(status, "文件服务HTTP应答异常: " + url);
			}
			HttpEntity entity = rsp.getEntity();
			// The body is read fully before the try block closes the response, which returns the
			// connection to the client.
			return entity == null ? new byte[0] : EntityUtils.toByteArray(entity);
		}
	}

}
