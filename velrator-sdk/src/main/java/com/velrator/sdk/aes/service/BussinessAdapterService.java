/*
 * Sends SDK request bodies over HTTP or HTTPS, picking an adapter from the scheme prefix of a
 * configured base URL: postFile checks the file URL, post checks the public URL, and both pass
 * their arguments on unchanged. Each call first turns off the JDK's automatic resend of POST
 * requests. An unrecognised scheme is logged and returns null rather than throwing, so callers
 * must check for null.
 */
package com.velrator.sdk.aes.service;

import com.velrator.sdk.SDKRequestHead;
import com.velrator.sdk.aes.param.ApiConfigBean;
import com.velrator.system.logging.LoggerManager;

import java.util.Map;

/**
 * 通讯层   通讯渠道适配
 *
 */
public class BussinessAdapterService {
	



	

	/**
	 * 请求报文上传文件
	 * 
	 * @param apiConfigBean
	 * @param url			接口地址
	 * @param reqJson 		上传的文件请求体
	 * @return byte[]		返回体
	 * @throws Exception
	 */
	public static byte[] postFile(ApiConfigBean apiConfigBean,String url,byte[] reqJson) throws Exception{
		setRetryPost();
		// The https test must come first, because every https URL also starts with "http" and
		// would otherwise go to the plain HTTP adapter.
		if (apiConfigBean.getFileUrl().startsWith("https")) {
			return BussinessHTTPSAdapterService.postFile(apiConfigBean, url, reqJson);
		} else if(apiConfigBean.getFileUrl().startsWith("http")){
			return BussinessHTTPAdapterService.postFile(apiConfigBean, url, reqJson);
		}else{
			if (LoggerManager.exceptionLogger.isErrorEnabled()) {
				LoggerManager.exceptionLogger.error("不能识别的通讯方式，url=["+url+"]");
			}
			return null;
		}
       
	}
	
	/**
	 * 发送请求报文
	 * 
	 * @param apiConfigBean
	 * @param url
	 * @param reqJson
	 * @param head			应答报文的用于通讯层验签
	 * @param header		附加的请求头
	 * @return byte[]
	 * @throws Exception
	 */
	public static byte[] post(ApiConfigBean apiConfigBean,String url,byte[] reqJson,SDKRequestHead head,Map<String,String> header) throws Exception{
		setRetryPost();
		if (apiConfigBean.getPublicUrl().startsWith("https")) {
			return BussinessHTTPSAdapterService.post(apiConfigBean, url, reqJson,head,header);
		} else if(apiConfigBean.getPublicUrl().startsWith("http")){
			return BussinessHTTPAdapterService.post(apiConfigBean, url, reqJson,head,header);
		}else{
			if (LoggerManager.exceptionLogger.isErrorEnabled()) {
				LoggerManager.exceptionLogger.error("不能识别的通讯方式，url=["+url+"]");
			}
			return null;
		}
       
	}
	
	
	/**
	 * The property is JVM-wide, so it also applies to any other HttpURLConnection use in the
	 * process; it is set again on every call.
	 */
	private static void setRetryPost(){
		//在post请求中如果返回-1，则java会重新发送一次请求，这个属性关闭这个功能。
		System.setProperty("sun.net.http.retryPost", "false");
	}
}
