/*
 * Sends request bytes by HTTP POST to a gateway or file-service URL built from a configured base
 * plus a path. It can route through an HTTP proxy and takes its TLS socket factory from the key
 * store factory. post runs the whole exchange itself: it sets headers, writes the body, requires
 * status 200, reads the full body, maps failures to SDKException and closes the streams. postFile
 * only prepares the connection and hands sending to BussinessHTTPAdapterService.send. One
 * addRequestHead overload draws only on config; the other combines the request head with the
 * caller's header map, in which fixed names are reserved.
 */
package com.velrator.sdk.aes.service;

import com.velrator.sdk.SDKRequestHead;
import com.velrator.sdk.aes.exception.SDKException;
import com.velrator.sdk.aes.exception.SDKExceptionEnums;
import com.velrator.sdk.aes.param.ApiConfigBean;
import com.velrator.sdk.aes.utils.CommonUtil;
import com.velrator.system.logging.LoggerManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.lang3.StringUtils;

import sun.net.www.protocol.https.Handler;

@SuppressWarnings("restriction")
public class BussinessHTTPSAdapterService {

	/**
	 * 请求网关
	 */
	public static byte[] post(ApiConfigBean apiConfigBean,String urlStr, byte[] reqJson, SDKRequestHead head,Map<String,String> header)
			throws Exception {
		
		// The path is joined to the base with a slash: base B and path p give B/p.
		urlStr = apiConfigBean.getPublicUrl()+"/"+ urlStr;
		
		if (LoggerManager.nbsdkLogger.isDebugEnabled()) {
			LoggerManager.nbsdkLogger.debug("url=[" + urlStr + "]");
			LoggerManager.nbsdkLogger.debug("请求报文=[" + new String(reqJson) + "]");
		}

		HttpsURLConnection urlConnection = null;
		byte[] resultData = null;
		OutputStream outputStream = null;
		InputStream inputStream = null;

		try {
			URL url = null;
			try {
				// The scheme prefix selects the JDK internal https or http handler. If building
				// the URL with a handler throws, the plain URL constructor is tried instead.
				if (urlStr.startsWith("https")) {
					url = new URL(null, urlStr, new Handler());
				} else {
					url = new URL(null, urlStr, new sun.net.www.protocol.http.Handler());
				}
			} catch (Exception e) {
				LoggerManager.nbsdkLogger.error("创建URL出现异常", e);
				url = new URL(urlStr);
			}

			// 添加代理
			if (apiConfigBean.isProxy()) {
				Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(apiConfigBean.getProxyIp(), apiConfigBean.getProxyPort()));
				urlConnection = (HttpsURLConnection) url.openConnection(proxy);
			} else {
				urlConnection = (HttpsURLConnection) url.openConnection();
			}
			
			addRequestHead(apiConfigBean,urlStr,head,urlConnection,header);
			// Timeouts, method and headers must all be set before connect, because they cannot be
			// changed once the connection is open.
			urlConnection.connect();
			
			outputStream = urlConnection.getOutputStream();
			outputStream.write(reqJson);
			outputStream.flush();

			// Any status other than 200, including other 2xx codes, raises HTTPCONN_ERROR.
			int code = urlConnection.getResponseCode();
			// 判断响应是否正常
			if (200 != code) {
				if (LoggerManager.nbsdkLogger.isErrorEnabled()) {
					LoggerManager.nbsdkLogger.error("HTTP 响应异常 ,ResponseCode=[" + code + "]");
				}
				throw new SDKException(SDKExceptionEnums.HTTPCONN_ERROR);
			}
			inputStream = urlConnection.getInputStream();
			resultData = getResponse(inputStream);
			if (LoggerManager.nbsdkLogger.isDebugEnabled()) {
				LoggerManager.nbsdkLogger.debug("响应报文=[" + new String(resultData) + "]");
			}
				
		} catch (Exception e) {
			// An SDKException is rethrown unchanged so that HTTPCONN_ERROR is not masked. Every
			// other exception is logged and becomes POST_ERROR.
			if (e instanceof SDKException) {
				throw (SDKException) e;
			} else {
				if (LoggerManager.nbsdkLogger.isErrorEnabled()) {
					LoggerManager.nbsdkLogger.error("通讯模块异常,通讯地址=[" + urlStr + "]", e);
				}
				throw new SDKException(SDKExceptionEnums.POST_ERROR);
			}
		} finally {
			// Each close has its own try, so a failure in one still lets the other stream close
			// and the connection disconnect.
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {
					if (LoggerManager.nbsdkLogger.isErrorEnabled()) {
						LoggerManager.nbsdkLogger.error("关闭输出流异常", e);
					}
				}
			}

			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					if (LoggerManager.nbsdkLogger.isErrorEnabled()) {
						LoggerManager.nbsdkLogger.error("关闭输入流异常", e);
					}
				}
			}
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
		return resultData;
	}

	/**
	 * 请求文件服务
	 */
	public static byte[] postFile(ApiConfigBean apiConfigBean,String urlStr, byte[] reqJson) throws Exception {
		urlStr = apiConfigBean.getFileUrl()+"/"+ urlStr;
		HttpsURLConnection urlConnection;
		try {
			// Always uses the https handler, whatever scheme the file URL has.
			URL url = new URL(null, urlStr, new Handler());
			if (apiConfigBean.isProxy()) {
				urlConnection = (HttpsURLConnection) url.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(apiConfigBean.getProxyIp(), apiConfigBean.getProxyPort())));
			} else {
				urlConnection = (HttpsURLConnection) url.openConnection();
			}
			addRequestHead(urlStr,apiConfigBean,urlConnection);
		} catch (Exception e) {
			LoggerManager.nbsdkLogger.error("通讯模块异常,通讯地址=[" + urlStr + "]", e);
			throw new SDKException(SDKExceptionEnums.POST_ERROR);
		}
		// Writing, reading and error mapping for the file request happen inside send.
		return BussinessHTTPAdapterService.send(urlConnection, urlStr, reqJson);
	}

	/**
	 * 设置连接参数及请求头（取自配置信息）
	 */
	private static void addRequestHead(String urlStr,ApiConfigBean apiConfigBean,HttpsURLConnection mConnection)
			throws Exception {
		mConnection.setDoOutput(true);	// 设置是否向HttpURLConnection输出，因为这个是post请求，参数要放在 http正文内，因此需要设为true
		mConnection.setDoInput(true);
		mConnection.setConnectTimeout(apiConfigBean.getConnectTimeout());	//设置连接主机超时，单位毫秒
		mConnection.setReadTimeout(apiConfigBean.getReadTimeout());	//设置从主机读取数据超时，单位毫秒
		mConnection.setRequestMethod("POST");	// 设置请求方式
		mConnection.setUseCaches(false); // Post 请求不能使用缓存
		
		mConnection.addRequestProperty("APP_Key", apiConfigBean.getAppKey());
		mConnection.addRequestProperty("URI", urlStr);
		mConnection.addRequestProperty("Content-Type", "application/json");
		mConnection.setSSLSocketFactory(apiConfigBean.getKeyStoreFactory().getSslcontext().getSocketFactory());
	}
	
	/**
	 * 设置连接参数及请求头（取自请求头和自定义header）
	 */
	private static void addRequestHead(ApiConfigBean apiConfigBean, String urlStr,SDKRequestHead head, HttpsURLConnection mConnection,Map<String, String> header)
			throws Exception {
		mConnection.setDoOutput(true);// 设置是否向HttpURLConnection输出，因为这个是post请求，参数要放在 http正文内，因此需要设为true
		mConnection.setDoInput(true);
		mConnection.setConnectTimeout(apiConfigBean.getConnectTimeout());	//设置连接主机超时，单位毫秒
		mConnection.setReadTimeout(apiConfigBean.getReadTimeout());	//设置从主机读取数据超时，单位毫秒
		mConnection.setRequestMethod("POST");	// 设置请求方式
		mConnection.setUseCaches(false); // Post 请求不能使用缓存

		if(header != null && header.size() > 0) {
			// Caller headers matched against these names by CommonUtil.isContains are skipped,
			// because the same fields are set below from the head or from config.
			String fixedHeaderNames[] = { "APP_Key", "IP_Adr", "MAC_Adr", "Txn_ModDsc", "URI", "Content-Type", "APP_Token", "Serial_No" };
			for (String key : header.keySet()) {
				// 以上固定参数不取自header，其他参数任意取值即可
				if (!CommonUtil.isContains(key, fixedHeaderNames)) {
					mConnection.addRequestProperty(key, header.get(key));
				}
			}
		}		
		mConnection.addRequestProperty("APP_Key", head.getAPP_Key());
		// Serial_No is added only when it is non-empty.
		if(StringUtils.isNotEmpty(head.getSerial_No())) {
			mConnection.addRequestProperty("Serial_No", head.getSerial_No());
		}
		mConnection.addRequestProperty("IP_Adr", head.getIP_Adr());
		mConnection.addRequestProperty("MAC_Adr", head.getMAC_Adr());
		mConnection.addRequestProperty("Txn_ModDsc", head.getTxn_ModDsc());
		mConnection.addRequestProperty("URI", urlStr);
		mConnection.addRequestProperty("Content-Type", "application/json");
		mConnection.addRequestProperty("Rqs_Jrnl_No", head.getRqs_Jrnl_No());
		mConnection.setSSLSocketFactory(apiConfigBean.getKeyStoreFactory().getSslcontext().getSocketFactory());
		// APP_Token is set only when it is non-null and non-empty. setRequestProperty replaces any
		// earlier value instead of adding a second one.
		if(null != head.getAPP_Token()  && !"".equals(head.getAPP_Token())) {
			mConnection.setRequestProperty("APP_Token", head.getAPP_Token());
		}
		
	}


	private static byte[] getResponse(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int n = 0;
		byte[] buffer = new byte[1024];
		// Copies the stream in 1024-byte chunks until read returns 0 or -1, then returns the
		// collected bytes.
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}


	
}
