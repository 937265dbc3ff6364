package com.velrator.sdk.net;

import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;

import com.velrator.sdk.aes.param.Constants;

import lombok.Data;

/**
 * HttpApi.sendData 的请求与响应数据
 */
@Data
public class HttpDataContext {

	/**请求地址*/
	private String url;

	/**代理开关*/
	private boolean proxy;

	/**代理服务器ip地址*/
	private String proxyIp;

	/**代理服务器端口号*/
	private int proxyPort;

	/**请求报文*/
	private String data;

	/**响应报文(UTF-8)*/
	private String resultData;

	/**连接超时时间(ms)*/
	private int connectTimeout;

	/**返回超时时间(ms)*/
	private int readTimeout;

	/**请求方式*/
	private String requestMethod = Constants.POST;

	/**是否使用缓存*/
	private boolean useCache = false;

	/**https主机名校验, 取自KeyStoreFactory.getTrustAnyHostnameVerifier()*/
	private HostnameVerifier hostnameVerifier;

	/**https套接字工厂, 取自KeyStoreFactory.getSslcontext().getSocketFactory()*/
	private SSLSocketFactory sslSocketFactory;

	/**自定义通讯头*/
	private Map<String, String> httpHead;

	/**APP_Key*/
	private String appKey;

	/**Serial_No*/
	private String serialNo;

	/**APP_Token*/
	private String token;

	/**IP_Adr*/
	private String ip;

	/**MAC_Adr*/
	private String mac;

	/**Rqs_Jrnl_No*/
	private String rqsJrnlNo;

	/**Txn_ModDsc*/
	private String txnMoDsc;

}
