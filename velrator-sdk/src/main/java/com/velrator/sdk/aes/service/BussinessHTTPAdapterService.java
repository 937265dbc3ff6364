/*
 * Sends JSON bodies as POSTs over plain HttpURLConnection, either to the gateway with identity
 * headers built from an SDKRequestHead or to the file service with only the app key. Both paths go
 * through open, which applies the proxy and timeouts from the ApiConfigBean. They then go through
 * send, which writes the body, checks the status and turns failures into SDKException codes.
 */
package com.velrator.sdk.aes.service;

import com.velrator.sdk.SDKRequestHead;
import com.velrator.sdk.aes.exception.SDKException;
import com.velrator.sdk.aes.exception.SDKExceptionEnums;
import com.velrator.sdk.aes.param.ApiConfigBean;
import com.velrator.sdk.aes.utils.CommonUtil;
import com.velrator.system.logging.LoggerManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * 通讯层 http (BussinessHTTPSAdapterService 的 http 版本)
 */
public class BussinessHTTPAdapterService {

	/**
	 * 请求网关
	 */
	public static byte[] post(ApiConfigBean apiConfigBean, String urlStr, byte[] reqJson, SDKRequestHead head, Map<String, String> header)
			throws Exception {
		// urlStr arrives as a path relative to the gateway base and leaves as the full address,
		// which is also sent below as the URI header. For example, base P and path a/b give P/a/b.
		urlStr = apiConfigBean.getPublicUrl() + "/" + urlStr;
		HttpURLConnection urlConnection = open(apiConfigBean, urlStr);
		// Caller headers are added first. Names in the fixed list are dropped, so those headers
		// can only come from head and the config.
		if (header != null && header.size() > 0) {
			String fixedHeaderNames[] = { "APP_Key", "IP_Adr", "MAC_Adr", "Txn_ModDsc", "URI", "Content-Type", "APP_Token", "Serial_No" };
			for (String key : header.keySet()) {
				// 以上固定参数不取自header，其他参数任意取值即可
				if (!CommonUtil.isContains(key, fixedHeaderNames)) {
					urlConnection.addRequestProperty(key, header.get(key));
				}
			}
		}
		urlConnection.addRequestProperty("APP_Key", head.getAPP_Key());
		// Serial_No and APP_Token are sent only when non-empty, while the other head fields are
		// always added.
		if (StringUtils.isNotEmpty(head.getSerial_No())) {
			urlConnection.addRequestProperty("Serial_No", head.getSerial_No());
		}
		urlConnection.addRequestProperty("IP_Adr", head.getIP_Adr());
		urlConnection.addRequestProperty("MAC_Adr", head.getMAC_Adr());
		urlConnection.addRequestProperty("Txn_ModDsc", head.getTxn_ModDsc());
		urlConnection.addRequestProperty("URI", urlStr);
		urlConnection.addRequestProperty("Content-Type", "application/json");
		urlConnection.addRequestProperty("Rqs_Jrnl_No", head.getRqs_Jrnl_No());
		if (StringUtils.isNotEmpty(head.getAPP_Token())) {
			urlConnection.addRequestProperty("APP_Token", head.getAPP_Token());
		}
		return send(urlConnection, urlStr, reqJson);
	}

	/**
	 * 请求文件服务
	 */
	public static byte[] postFile(ApiConfigBean apiConfigBean, String urlStr, byte[] reqJson) throws Exception {
		// The file service base comes from getFileUrl rather than getPublicUrl, and no head fields
		// are sent.
		urlStr = apiConfigBean.getFileUrl() + "/" + urlStr;
		HttpURLConnection urlConnection = open(apiConfigBean, urlStr);
		urlConnection.addRequestProperty("APP_Key", apiConfigBean.getAppKey());
		urlConnection.addRequestProperty("URI", urlStr);
		urlConnection.addRequestProperty("Content-Type", "application/json");
		return send(urlConnection, urlStr, reqJson);
	}

	/**
	 * 打开连接并设置连接参数（取自配置信息）
	 */
	private static HttpURLConnection open(ApiConfigBean apiConfigBean, String urlStr) throws Exception {
		if (LoggerManager.nbsdkLogger.isDebugEnabled()) {
			LoggerManager.nbsdkLogger.debug("url=[" + urlStr + "]");
		}
		URL url = new URL(urlStr);
		HttpURLConnection mConnection;
		// When proxying, the HTTP proxy address and port come from the same config as the
		// timeouts.
		if (apiConfigBean.isProxy()) {
			mConnection = (HttpURLConnection) url.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(apiConfigBean.getProxyIp(), apiConfigBean.getProxyPort())));
		} else {
			mConnection = (HttpURLConnection) url.openConnection();
		}
		// doOutput must be true before send calls getOutputStream; otherwise writing the body
		// fails.
		mConnection.setDoOutput(true);
		mConnection.setDoInput(true);
		mConnection.setConnectTimeout(apiConfigBean.getConnectTimeout());	//设置连接主机超时，单位毫秒
		mConnection.setReadTimeout(apiConfigBean.getReadTimeout());	//设置从主机读取数据超时，单位毫秒
		mConnection.setRequestMethod("POST");
		mConnection.setUseCaches(false);
		return mConnection;
	}

	/**
	 * 发送报文并读取响应; 非200响应为 HTTPCONN_ERROR, 通讯异常为 POST_ERROR
	 */
	static byte[] send(HttpURLConnection urlConnection, String urlStr, byte[] reqJson) throws SDKException {
		try (OutputStream outputStream = urlConnection.getOutputStream()) {
			outputStream.write(reqJson);
			outputStream.flush();
			// getResponseCode completes the request, so the whole body has been written and
			// flushed by this point.
			int code = urlConnection.getResponseCode();
			if (200 != code) {
				LoggerManager.nbsdkLogger.error("HTTP 响应异常 ,ResponseCode=[" + code + "]");
				throw new SDKException(SDKExceptionEnums.HTTPCONN_ERROR);
			}
			try (InputStream inputStream = urlConnection.getInputStream()) {
				return inputStream.readAllBytes();
			}
		} catch (SDKException e) {
			throw e;
		} catch (Exception e) {
			LoggerManager.nbsdkLogger.error("通讯模块异常,通讯地址=[" + urlStr + "]", e);
			throw new SDKException(SDKExceptionEnums.POST_ERROR);
		} finally {
			// Disconnect runs on every path, so the connection is released whether send returns or
			// throws.
			urlConnection.disconnect();
		}
	}

}
