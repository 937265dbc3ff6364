/*
 * Builds the SDK request head that describes one call: app key, random number, token, the local
 * MAC and IP, transaction mode, SDK version, request date and time, journal number and merchant
 * names. packReqHeadByBean and packReqHeadByJson fill the same fields from an ApiConfigBean. The
 * Bean variant also sets Serial_No from the key store factory's merchant serial number, and the
 * Json variant leaves it unset. Each call returns a new head, and no state is shared between
 * calls.
 */
package com.velrator.sdk.aes.service;

import com.velrator.sdk.SDKRequestHead;
import com.velrator.sdk.aes.param.ApiConfigBean;
import com.velrator.sdk.aes.param.Version;
import com.velrator.sdk.aes.utils.DateUtil;
import com.velrator.sdk.aes.utils.LocalAddressUtil;
import com.velrator.sdk.aes.utils.RandomKey;

/**
 * 请求头组装
 */
public class PackHeadService {
	/**
	 * 通过配置信息组装请求报文头
	 */
	public static SDKRequestHead packReqHeadByBean(long rqsJrnlNo, ApiConfigBean apiConfigBean, String token) throws Exception {
		SDKRequestHead sdkReqHead = new SDKRequestHead();
		sdkReqHead.setAPP_Key(apiConfigBean.getAppKey());
		sdkReqHead.setSerial_No(apiConfigBean.getKeyStoreFactory().getMerchantSerialNo());
		// A new random value of length 16 is generated on every call, so two heads built in the
		// same instant still carry different Rndm_Num values.
		sdkReqHead.setRndm_Num(new String(RandomKey.getKey(16)));
		sdkReqHead.setAPP_Token(token);
		sdkReqHead.setMAC_Adr(LocalAddressUtil.getMacAddress());
		sdkReqHead.setIP_Adr(LocalAddressUtil.getIpAddress());
		sdkReqHead.setTxn_ModDsc(apiConfigBean.getCertModesc());
		sdkReqHead.setSDK_VNo(Version.VERSION);
		// The signature starts as an empty string, and nothing in this method fills it in.
		sdkReqHead.setSDK_Sgn("");
		// Date and time come from one DateUtil call, element 0 and element 1, so the two fields
		// describe the same moment.
		String[] dateTime = DateUtil.getDateTime();
		sdkReqHead.setRqs_Dt(dateTime[0]);
		sdkReqHead.setRqs_Tm(dateTime[1]);
		// The journal number is sent as its decimal text, for example 42 becomes "42".
		sdkReqHead.setRqs_Jrnl_No(String.valueOf(rqsJrnlNo));
		sdkReqHead.setMer_Name(apiConfigBean.getMerchantName());
		sdkReqHead.setSub_Mer_Name(apiConfigBean.getSubMerchantName());
		sdkReqHead.setSub_Mer_ID(apiConfigBean.getSubMerchantId());
		return sdkReqHead;
	}

	/**
	 * 通过报文组装请求头信息
	 */
	public static SDKRequestHead packReqHeadByJson(long rqsJrnlNo, ApiConfigBean apiConfigBean, String productID, String token)
			throws Exception {
		SDKRequestHead sdkReqHead = new SDKRequestHead();
		sdkReqHead.setAPP_Key(apiConfigBean.getAppKey());
		sdkReqHead.setRndm_Num(new String(RandomKey.getKey(16)));
		sdkReqHead.setAPP_Token(token);
		sdkReqHead.setMAC_Adr(LocalAddressUtil.getMacAddress());
		sdkReqHead.setIP_Adr(LocalAddressUtil.getIpAddress());
		sdkReqHead.setTxn_ModDsc(apiConfigBean.getCertModesc());
		sdkReqHead.setSDK_VNo(Version.VERSION);
		sdkReqHead.setSDK_Sgn("");
		String[] dateTime = DateUtil.getDateTime();
		sdkReqHead.setRqs_Dt(dateTime[0]);
		sdkReqHead.setRqs_Tm(dateTime[1]);
		sdkReqHead.setRqs_Jrnl_No(String.valueOf(rqsJrnlNo));
		sdkReqHead.setMer_Name(apiConfigBean.getMerchantName());
		sdkReqHead.setSub_Mer_Name(apiConfigBean.getSubMerchantName());
		sdkReqHead.setSub_Mer_ID(apiConfigBean.getSubMerchantId());
		return sdkReqHead;
	}
}
