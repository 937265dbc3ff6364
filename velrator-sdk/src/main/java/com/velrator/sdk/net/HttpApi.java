/*
 * Sends one request body over HTTP or HTTPS and stores the response text back in the same
 * HttpDataContext. sendData first turns off the JVM-wide automatic POST retry and builds the URL,
 * using a proxy if the context asks for one. It then applies the timeouts, method and TLS settings
 * from configUrlconnection, and the custom and fixed headers from addRequestHead, before it
 * connects. After writing the UTF-8 body it accepts only status 200, reads the whole body through
 * getResponse and decodes it as UTF-8. Any I/O failure becomes an SDKException with POST_ERROR.
 */
package com.velrator.sdk.net;

import com.velrator.sdk.aes.exception.SDKException;
import com.velrator.sdk.aes.exception.SDKExceptionEnums;
import com.velrator.sdk.aes.param.Constants;
import com.velrator.sdk.aes.utils.CommonUtil;
import com.velrator.system.logging.LoggerManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.lang3.StringUtils;

import sun.net.www.protocol.https.Handler;

/**
 * 发送HTTP请求
 *
 */
public class HttpApi {

	/**
	 * 发送报文
	 * 
	 * @param context
	 *            请求数据信息
	 */
	public HttpDataContext sendData(HttpDataContext context) throws SDKException {
		// 关闭默认重发功能
		try {
			// The property defaults to "true" when unset, so the first call sets it to "false".
			// The setting is process-wide and also affects every other HttpURLConnection user in
			// the JVM.
			boolean retry = Boolean.parseBoolean(System.getProperty("sun.net.http.retryPost", "true"));

			if (retry) {
				if (LoggerManager.nbsdkLogger.isDebugEnabled()) {
					LoggerManager.nbsdkLogger.debug("关闭http自动重发sun.net.http.retryPost=false");
				}
				System.setProperty("sun.net.http.retryPost", "false");
			}
		} catch (Exception e) {
			// A failure reading or writing the property is only logged, and the send still goes
			// ahead.
			LoggerManager.nbsdkLogger.error("sun.net.http.retryPost属性处理异常", e);
		}

		HttpURLConnection urlConnection = null;
		byte[] resultData = null;
		OutputStream outputStream = null;
		InputStream inputStream = null;
		try {
			if (LoggerManager.nbsdkLogger.isInfoEnabled()) {
				LoggerManager.nbsdkLogger.info("通讯地址:[{}]", context.getUrl());
			}
			URL url = null;
			try {
				// The JDK's own https or http handler is bound to the URL explicitly, chosen by a
				// case-sensitive "https" prefix check.
				if (context.getUrl().startsWith("https")) {
					url = new URL(null, context.getUrl(), new Handler());
				} else {
					url = new URL(null, context.getUrl(), new sun.net.www.protocol.http.Handler());
				}
			} catch (Exception e) {
				LoggerManager.nbsdkLogger.error("创建URL出现异常", e);
				// This fallback uses default handler lookup. If it also fails,
				// MalformedURLException is an IOException and ends up as POST_ERROR below.
				url = new URL(context.getUrl());
			}
			if (LoggerManager.nbsdkLogger.isDebugEnabled()) {
				LoggerManager.nbsdkLogger.debug("是否代理:{}", context.isProxy());
			}
			// Both branches are followed by configuration and headers, which must come before
			// connect(), because HttpURLConnection rejects method and header changes once
			// connected.
			if (context.isProxy()) {
				if (LoggerManager.nbsdkLogger.isDebugEnabled()) {
					LoggerManager.nbsdkLogger.debug("代理IP:{},代理端口:{}", context.getProxyIp(), context.getProxyPort());
				}
				Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(context.getProxyIp(), context.getProxyPort())); // http
																																						// 代理
				urlConnection = (HttpURLConnection) url.openConnection(proxy);
			} else {
				// 直接打开联机地址
				urlConnection = (HttpURLConnection) url.openConnection();
			}
			// 配置联机信息
			configUrlconnection(urlConnection, context);
			// 增加报文头信息
			addRequestHead(urlConnection, context);
			// 打开联机
			urlConnection.connect();
			if (LoggerManager.nbsdkLogger.isDebugEnabled()) {
				LoggerManager.nbsdkLogger.debug("打开连接通道...");
			}
			if (LoggerManager.nbsdkLogger.isInfoEnabled()) {
				LoggerManager.nbsdkLogger.info("发送报文=[" + context.getData() + "]");
			}
			outputStream = urlConnection.getOutputStream();
			// The body is sent as UTF-8, the charset the response is decoded with below.
			outputStream.write(context.getData().getBytes(StandardCharsets.UTF_8));
			outputStream.flush();
			// getResponseCode completes the exchange and reads the status. Any status other than
			// 200, including 201 or 204, raises HTTPCONN_ERROR without reading the body.
			int code = urlConnection.getResponseCode();
			if (HttpURLConnection.HTTP_OK != code) {
				LoggerManager.nbsdkLogger.error("HTTP 响应异常 ,ResponseCode=[" + code + "]");
				throw new SDKException(SDKExceptionEnums.HTTPCONN_ERROR);
			}
			inputStream = urlConnection.getInputStream();
			resultData = getResponse(inputStream);
			if (LoggerManager.nbsdkLogger.isInfoEnabled()) {
				LoggerManager.nbsdkLogger.info("响应报文=[" + new String(resultData) + "]");
			}
			// The stored result is decoded as UTF-8, matching the charset used to encode the
			// request body.
			context.setResultData(new String(resultData, StandardCharsets.UTF_8));
		} catch (IOException e) {
			// Every IOException, from building the URL, connecting, writing or reading, maps to
			// the same POST_ERROR. The cause appears only in the log.
			LoggerManager.nbsdkLogger.error("通讯模块异常,通讯地址=[" + context.getUrl() + "]", e);
			throw new SDKException(SDKExceptionEnums.POST_ERROR);
		} finally {
			// Close failures are logged, not thrown, so they cannot replace an exception already
			// propagating from the try block.
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {
					LoggerManager.nbsdkLogger.error("关闭输出流异常", e);
				}
			}
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					LoggerManager.nbsdkLogger.error("关闭输入流异常", e);
				}
			}
			if (urlConnection != null) {
				// disconnect signals that this connection will not be reused, so the JDK may close
				// the underlying socket.
				urlConnection.disconnect();
				if (LoggerManager.nbsdkLogger.isDebugEnabled()) {
					LoggerManager.nbsdkLogger.debug("关闭连接通道...");
				}
			}
		}
		// The method returns the same context instance it received, now holding the result data.
		return context;
	}

	/**
	 * 配置联机信息
	 *
	 * @param urlConnection
	 *            联机地址
	 * @param context
	 *            请求数据信息
	 * @throws ProtocolException
	 *             异常
	 */
	private void configUrlconnection(HttpURLConnection urlConnection, HttpDataContext context) throws ProtocolException {
		if (LoggerManager.nbsdkLogger.isDebugEnabled()) {
			LoggerManager.nbsdkLogger.debug("链接配置信息connectTimeout:{},readTimeout:{},requestMethod:{},useCache:{}", context.getConnectTimeout(), context.getReadTimeout(),
					context.getRequestMethod(), context.isUseCache());
		}
		// doOutput must be true for getOutputStream to be allowed in sendData. setRequestMethod
		// below throws ProtocolException for a method name it does not support.
		urlConnection.setDoOutput(true);
		urlConnection.setDoInput(true);
		urlConnection.setConnectTimeout(context.getConnectTimeout());
		urlConnection.setReadTimeout(context.getReadTimeout());
		urlConnection.setRequestMethod(context.getRequestMethod());
		urlConnection.setUseCaches(context.isUseCache());
		// Only HTTPS connections take the context's hostname verifier and socket factory. Passing
		// null to either setter throws IllegalArgumentException, which the IOException handler in
		// sendData does not catch.
		if (urlConnection instanceof HttpsURLConnection) {
			if (LoggerManager.nbsdkLogger.isDebugEnabled()) {
				LoggerManager.nbsdkLogger.debug("https 处理信任...");
			}
			((HttpsURLConnection) urlConnection).setHostnameVerifier(context.getHostnameVerifier());
			((HttpsURLConnection) urlConnection).setSSLSocketFactory(context.getSslSocketFactory());
		}
	}

	/**
	 * 生成报文头信息
	 *
	 * @param urlConnection
	 *            联机地址
	 * @param context
	 *            请求数据信息
	 */
	private void addRequestHead(URLConnection urlConnection, HttpDataContext context) {
		Map<String, String> header = context.getHttpHead();
		// Names of headers this method always controls. Rqs_Jrnl_No is not among them, so a custom
		// header with that name is kept and sent next to the fixed one.
		String[] fixedHeaderNames = { Constants.APP_Key, Constants.IP_Adr, Constants.MAC_Adr, Constants.Txn_ModDsc, Constants.URI, Constants.CONTENT_TYPE, Constants.APP_Token, Constants.Serial_No };
		if (header != null && header.size() > 0) {
			// 去掉与固定通讯头重名的自定义头
			Iterator<String> iterator = header.keySet().iterator();
			while (iterator.hasNext()) {
				String key = iterator.next();
				for (String fixedHeaderName : fixedHeaderNames) {
					if (fixedHeaderName.equalsIgnoreCase(key)) {
						iterator.remove();
						break;
					}
				}
			}
			if (header.size() > 0) {
				if (LoggerManager.nbsdkLogger.isDebugEnabled()) {
					LoggerManager.nbsdkLogger.debug("自定义通讯头信息:{}", header);
				}
				for (String key : header.keySet()) {
					// Values that CommonUtil.isEmpty flags are skipped and only logged, so a
					// custom header never goes out without a value.
					if (CommonUtil.isEmpty(header.get(key))) {
						if (LoggerManager.nbsdkLogger.isDebugEnabled()) {
							LoggerManager.nbsdkLogger.debug("非法通讯头值，不予传输:key = {}", key);
						}
					} else {
						urlConnection.addRequestProperty(key, header.get(key));
					}
				}
			}
		}
		if (LoggerManager.nbsdkLogger.isDebugEnabled()) {
			// The token is masked as "******" in the log, or shown as empty when absent, so its
			// value never reaches debug output.
			LoggerManager.nbsdkLogger.debug("固定通讯头信息:{}:{},{}:{},{}:{},{}:{},{}:{},{}:{},{}:{},{}:{},{}:{}", "APP_Key", context.getAppKey(),
					"Serial_No", context.getSerialNo(), "APP_Token", CommonUtil.isEmpty(context.getToken()) ? "" : "******", "IP_Adr", context.getIp(), "MAC_Adr", context.getMac(),
					"Rqs_Jrnl_No", context.getRqsJrnlNo(), "Txn_ModDsc", context.getTxnMoDsc(), "URI", context.getUrl(), "Content-Type",
					"application/json");
		}
		// Fixed headers are added after the custom ones. Serial_No and APP_Token are sent only
		// when non-empty, and the other fixed headers are always added.
		urlConnection.addRequestProperty(Constants.APP_Key, context.getAppKey());
		if (StringUtils.isNotEmpty(context.getSerialNo())) {
			urlConnection.addRequestProperty(Constants.Serial_No, context.getSerialNo());
		}
		if (!CommonUtil.isEmpty(context.getToken())) {
			urlConnection.addRequestProperty(Constants.APP_Token, context.getToken());
		}
		urlConnection.addRequestProperty(Constants.IP_Adr, context.getIp());
		urlConnection.addRequestProperty(Constants.MAC_Adr, context.getMac());
		urlConnection.addRequestProperty(Constants.Rqs_Jrnl_No, context.getRqsJrnlNo());
		urlConnection.addRequestProperty(Constants.Txn_ModDsc, context.getTxnMoDsc());
		// The URI header carries the full request URL taken from the context.
		urlConnection.addRequestProperty(Constants.URI, context.getUrl());
		urlConnection.addRequestProperty(Constants.CONTENT_TYPE, Constants.CONTENT_JSON);
	}

	/**
	 * 读取响应报文
	 *
	 * @param in
	 *            输入流
	 * @return 返回报文
	 * @throws IOException
	 *             异常
	 */
	private byte[] getResponse(InputStream in) throws IOException {
		if (LoggerManager.nbsdkLogger.isDebugEnabled()) {
			LoggerManager.nbsdkLogger.debug("读取响应报文...");
		}
		ByteArrayOutputStream out = null;
		byte[] rspBytes;
		try {
			out = new ByteArrayOutputStream();

			int n = 0;
			byte[] buffer = new byte[1024];

			// The body is read in 1024-byte chunks until read returns -1. For example, a 2500-byte
			// body arrives as 1024, 1024 and 452 bytes. The whole response is held in memory with
			// no size limit.
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}

			rspBytes = out.toByteArray();
		} catch (IOException e) {
			// The exception is rethrown unchanged, so sendData turns it into POST_ERROR. Closing a
			// ByteArrayOutputStream in the finally block has no effect on its data.
			throw e;
		} finally {
			if (out != null) {
				out.close();
			}
		}
		return rspBytes;
	}

}
