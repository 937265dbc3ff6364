/*
 * Builds and opens the encrypted exchange that approves a developer. The outgoing request signs a
 * hash of four head fields with the merchant private key and wraps Head and Data into JSON. It
 * encrypts that JSON with SM4 in ECB mode under a random key, then encrypts the random key with
 * SM2 under the open public key. The response path decrypts ScrtData and ScrtSgn with the same
 * random key and verifies the signature against the open public key. It then stores the returned
 * keys and token fields on the config bean registered under the app key. Each direction has two
 * branches chosen by isCerted: one uses the CFCA session opened in the static block, the other
 * uses the SM2, SM3 and SM4 utility classes. Callers must pass the same randomKey to encry and to
 * the later decry, because the response is decrypted with it.
 */
package com.velrator.sdk.aes.service;

import com.alibaba.fastjson.JSONObject;
import com.velrator.sdk.SDKRequestHead;
import com.velrator.sdk.aes.exception.SDKException;
import com.velrator.sdk.aes.exception.SDKExceptionEnums;
import com.velrator.sdk.aes.param.ApiConfigBean;
import com.velrator.sdk.aes.param.ConfigFile;
import com.velrator.sdk.aes.utils.JsonUtils;
import com.velrator.sdk.gm.SM2Utils;
import com.velrator.sdk.gm.SM3Utils;
import com.velrator.sdk.gm.Utils;
import com.velrator.sdk.gm.gmnew.SM4Utils;
import com.velrator.system.logging.LoggerManager;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.spec.SecretKeySpec;

import nbcb.cfca.sadk.algorithm.common.Mechanism;
import nbcb.cfca.sadk.algorithm.common.PKIException;
import nbcb.cfca.sadk.lib.crypto.JCrypto;
import nbcb.cfca.sadk.lib.crypto.Session;
import nbcb.cfca.sadk.util.EncryptUtil;
import nbcb.cfca.sadk.util.HashUtil;
import nbcb.cfca.sadk.util.Signature;

public class ApproveDevService {

	/**
	 * Shared by every certificate-branch call. It stays null if initialize or openSession throws
	 * PKIException, because that exception is only logged and not rethrown.
	 */
	static Session session = null;
	
	/**
	 * 初始化CFCA(国密)证书加解密使用的会话
	 */
    static {
        // Runs once at class load. The device name passed to initialize must be the same one
        // passed to openSession.
        try {
            String deviceName = "JSOFT_LIB";
            //填入获取的证书设备名称
            JCrypto.getInstance().initialize(deviceName, null);
            session = JCrypto.getInstance().openSession(deviceName);
        } catch (PKIException e) {
            LoggerManager.nbsdkLogger.error("generate cfca session exception:" + e);
        }
        
    }

	/**
	 * 明文转密文
	 * @param apiConfigBean api配置信息
	 * @param head 请求头
	 * @param randomKey 对称加密key
	 * @param cntrKey 工作秘钥
	 * @param syncKey 手工同步key
	 */
	public static byte[] encry(ApiConfigBean apiConfigBean, SDKRequestHead head,byte[] randomKey, byte[] cntrKey,
			byte[] syncKey) throws Exception{
		String reqStr = null;
		// The flag decides both the crypto library and the Base64 helper that are used for the
		// whole request.
		if(apiConfigBean.isCerted()){  //使用CFCA证书加解密
			reqStr = encryString(apiConfigBean,head, randomKey, cntrKey,syncKey);
		}else{
			reqStr = encryStringWhithStr(apiConfigBean,head, randomKey, cntrKey,syncKey);
		}
		// The result is the UTF-8 bytes of the outer JSON, which holds only the ScrtData and
		// ScrtKey fields.
		return reqStr.getBytes("UTF-8");
	}
	
	/**
	 * CFCA证书使用加密
	 */
	public static String encryString(ApiConfigBean apiConfigBean,SDKRequestHead head,byte[] randomKey, byte[] cntrKey,
			byte[] syncKey) throws Exception{
		// The signed text is a plain concatenation of APP_Key, Rndm_Num, MAC_Adr and IP_Adr with
		// no separator, so this order is part of the signature.
		String hashstr1=head.getAPP_Key()+head.getRndm_Num()+head.getMAC_Adr()+head.getIP_Adr();
		byte[] hashByte =HashUtil.SM3HashDataWithoutZValue(hashstr1.getBytes(), session);
		Signature signKit = new Signature();
		byte[] signValueByte = signKit.p1SignMessage("sm3WithSM2Encryption", hashByte, apiConfigBean.getKeyStoreFactory().getmerchantPrivatekey(), session);
		// The signature is set on the head before the head is serialized below, so Sgn travels
		// inside the encrypted Head block.
		head.setSgn(Utils.CFCAEncryptByBASE64(signValueByte));
		
		StringBuilder reqSB = new StringBuilder("{");
		
		//将工作秘钥转Base64字符串
		String cntrKeyBase64 = Utils.CFCAEncryptByBASE64(cntrKey);
		//将手工同步秘钥转Base64字符串
		String syncKeyBase64 = Utils.encryptByBASE64(syncKey);
		
		//请求的Data
		JsonUtils.appendField(reqSB,"CntrKey", cntrKeyBase64, true);
		// CntrKey is encoded with the CFCA Base64 helper, while SyncKey uses the plain Base64
		// helper.
		JsonUtils.appendField(reqSB,"SyncKey", syncKeyBase64,false);
		
		// Holds the inner Data object with the two keys. It is nested under Head as Data in the
		// next builder.
		String data = reqSB.toString();
		String headJson = JsonUtils.objToJSON(head);
		reqSB = new StringBuilder("{");
		JsonUtils.appendStruct(reqSB,"Head", headJson,true);
		JsonUtils.appendStruct(reqSB,"Data", data,false);

		// This UTF-8 encoding of the Head and Data JSON is the plaintext that SM4 encrypts.
		byte[] reqByte = reqSB.toString().getBytes("UTF-8");
		
		reqSB = new StringBuilder("{");
		// randomKey is used directly as the SM4 key, and SM4 keys are 128 bits, so it must be 16
		// bytes.
		Key key = new SecretKeySpec(randomKey,"SM4");
		byte[] reqBySM4 = EncryptUtil.encrypt(new Mechanism(Mechanism.SM4_ECB),key,reqByte,session);

		
		//将密文字节数组转Base64字符串
		JsonUtils.appendField(reqSB,"ScrtData",Utils.encryptByBASE64(reqBySM4), true);
		// Only the SM2-encrypted form of the random key is sent. The receiver needs it to decrypt
		// ScrtData.
		byte[] randomKeyBySM2 = EncryptUtil.encrypt(new Mechanism("SM2"),apiConfigBean.getKeyStoreFactory().getOpenPublicKey(),randomKey,session);
		//将SM2加密后的随机密钥转Base64字符串
		JsonUtils.appendField(reqSB,"ScrtKey",Utils.CFCAEncryptByBASE64(randomKeyBySM2),false);
		return reqSB.toString();
	}

	/**
	 * 解密
	 * @param apiConfigBean api配置信息
	 * @param resp 密文
	 * @param randomKey 对称加密key
	 * @param cntrKey 工作秘钥
	 * @param syncKey 手工同步key
	 */
	public static void decry(ApiConfigBean apiConfigBean, byte[] resp,byte[] randomKey, byte[] cntrKey,
			byte[] syncKey) throws Exception{
		// The plaintext returned by either branch is discarded here. The visible effect of decry
		// is the token map stored on the key store factory.
		if(apiConfigBean.isCerted()){  //使用CFCA证书解密
			decryString(apiConfigBean, new String(resp, "UTF-8"), randomKey, cntrKey, syncKey);
		}else{
			decryStringWhithStr(apiConfigBean, new String(resp, "UTF-8"), randomKey, cntrKey, syncKey);
		}
	}
	
	/**
	 * CFCA证书  返回结果解密
	 * @param apiConfigBean api配置信息
	 * @param resp 密文
	 * @param randomKey 对称加密key
	 * @param cntrKey 工作秘钥
	 * @param syncKey 手工同步key
	 */
	public static String decryString(ApiConfigBean apiConfigBean, String resp,byte[] randomKey, byte[] cntrKey,
			byte[] syncKey) throws Exception{
		JSONObject map = JsonUtils.getJSONObjectWithData(resp);
		// Any response text containing RET_MSG is treated as a gateway error. The check runs after
		// parsing but before any decryption.
		if(resp.contains("RET_MSG")) {
			throw new Exception("验证开发者解密验签失败！网关调用异常。");
		}
		String scrtData = map.getString("ScrtData");
		String sign = map.getString("ScrtSgn");
		
		byte[] respByte=null;
		//Base64解码返回的密文后，进行随机密钥解密
		Key key = new SecretKeySpec(randomKey,"SM4");
		try {
			// Only a failure of this first decryption is logged and turned into DECRY_ERROR.
			// Failures in the signature steps below propagate unchanged.
			respByte =EncryptUtil.decrypt(new Mechanism(Mechanism.SM4_ECB),key,Utils.CFCADecryptByBASE64(scrtData),session);
		} catch (Exception e) {	
			LoggerManager.nbsdkLogger.error("approveDev decry_data error : "+e);
			throw new SDKException(SDKExceptionEnums.DECRY_ERROR);
		}
		
		//UTF-8解析成正文字符串
		String respMsg = new String(respByte, "UTF-8");
		LoggerManager.nbsdkLogger.debug("approveDev 解密完成");
		
		//随机密钥解密签名
		byte[] signByte=EncryptUtil.decrypt(new Mechanism(Mechanism.SM4_ECB),key,Utils.CFCADecryptByBASE64(sign),session);
		
		//验签
		Signature signKit = new Signature();
		// The signature is wrapped twice: the SM4-decrypted ScrtSgn bytes form a Base64 string,
		// which is decoded to the raw signature and then verified over the decrypted plaintext
		// bytes.
		boolean checkSignValue = signKit.p1VerifyMessage("sm3WithSM2Encryption", respByte, Utils.CFCADecryptByBASE64(new String(signByte)), apiConfigBean.getKeyStoreFactory().getOpenPublicKey(), session);
		if(!checkSignValue) {
			throw new SDKException(SDKExceptionEnums.CHERSA_ERROR);
		}
		
		//创建json对象
		map = JsonUtils.getJSONObjectWithData(respMsg);
		//返回的报文，包含请求头部和返回数据
		map = map.getJSONObject("Data");
		
		// A TreeMap keeps the token entries sorted by key name.
		Map<String, Object> tokenMap = new TreeMap<String, Object>();
		
		//如果返回包含工作密钥同步密钥，则通过Base64解码成字节数组
		if (map.containsKey("CntrKey") && map.containsKey("SyncKey")) {
			//将字符串通过Base64转换成密文字节数组
		 	cntrKey = Utils.CFCADecryptByBASE64((String)map.get("CntrKey"));
		 	//将字符串通过Base64转换成密文字节数组
		 	syncKey = Utils.CFCADecryptByBASE64((String)map.get("SyncKey"));
		}
		
		// If the response lacks either CntrKey or SyncKey, the caller's arrays are stored
		// unchanged. Token fields absent from Data are stored as null.
		tokenMap.put("CntrKey", cntrKey);
		tokenMap.put("SyncKey", syncKey);
		tokenMap.put("APP_Token", map.get("APP_Token"));
		tokenMap.put("expirein", map.get("expirein"));
		tokenMap.put("expires", map.get("expires"));
		tokenMap.put("startTime", map.get("startTime"));
		tokenMap.put("updatetime", map.get("updatetime"));
		// Writes to the bean found by app key in the shared ConfigFile map, not to the passed
		// instance, so an entry for that app key must already be registered.
		ConfigFile.apiConfigBeanMap.get(apiConfigBean.getAppKey()).getKeyStoreFactory().setTokenMap(tokenMap);
		
		//直接返回正文内容
		return respMsg;
	}
	
	/**
	 * 不使用CFCA证书  加密
	 */
	public static String encryStringWhithStr(ApiConfigBean apiConfigBean,SDKRequestHead head,byte[] randomKey, byte[] cntrKey,
			byte[] syncKey) throws Exception{
		// Builds the same message layout as encryString, but every Base64 step uses
		// encryptByBASE64 and the hashed text is taken as UTF-8.
		StringBuilder reqSB = new StringBuilder("{");
		
		String hashstr1=head.getAPP_Key()+head.getRndm_Num()+head.getMAC_Adr()+head.getIP_Adr();
		byte[] hashByte =SM3Utils.hash(hashstr1.getBytes(StandardCharsets.UTF_8));
		// The SM3 digest is what gets signed, not the concatenated text itself.
		byte[] signValueByte=SM2Utils.signByPrivateKey(hashByte, apiConfigBean.getKeyStoreFactory().getmerchantPrivatekey());
		head.setSgn(Utils.encryptByBASE64(signValueByte));
		String headJson = JsonUtils.objToJSON(head);
		
		//将工作秘钥转Base64字符串
		String cntrKeyBase64 = Utils.encryptByBASE64(cntrKey);
		//将手工同步秘钥转Base64字符串
		String syncKeyBase64 = Utils.encryptByBASE64(syncKey);
		
		//请求的Data
		JsonUtils.appendField(reqSB,"CntrKey", cntrKeyBase64, true);
		JsonUtils.appendField(reqSB,"SyncKey", syncKeyBase64,false);
		
		String data = reqSB.toString();
		
		reqSB = new StringBuilder("{");
		JsonUtils.appendStruct(reqSB,"Head", headJson,true);
		JsonUtils.appendStruct(reqSB,"Data", data,false);

		//将JSON格式报文通过UTF-8编码成字节数组
		byte[] reqByte = reqSB.toString().getBytes("UTF-8");
		
		reqSB = new StringBuilder("{");
		//将字节数组进行随机密钥加密，成密文字节数组
		byte[] reqBySM4 = SM4Utils.encryptData_ECB(randomKey,reqByte);

		
		//将密文字节数组转Base64字符串
		JsonUtils.appendField(reqSB,"ScrtData",Utils.encryptByBASE64(reqBySM4), true);
		byte[] randomKeyBySM2 = SM2Utils.encrypt(randomKey,apiConfigBean.getKeyStoreFactory().getOpenPublicKey());
		//将SM2加密后的随机密钥转Base64字符串
		JsonUtils.appendField(reqSB,"ScrtKey",Utils.encryptByBASE64(randomKeyBySM2),false);
		return reqSB.toString();
	}
	
	/**
	 * 不使用证书  返回结果解密
	 * @param apiConfigBean api配置信息
	 * @param resp 密文
	 * @param randomKey 对称加密key
	 * @param cntrKey 工作秘钥
	 * @param syncKey 手工同步key
	 */
	public static String decryStringWhithStr(ApiConfigBean apiConfigBean, String resp,byte[] randomKey, byte[] cntrKey,
			byte[] syncKey) throws Exception{
		// Unlike decryString, there is no RET_MSG check here, and SM4 failures are not wrapped in
		// DECRY_ERROR.
		JSONObject map = JsonUtils.getJSONObjectWithData(resp);
		
		String scrtData = map.getString("ScrtData");
		String sign = map.getString("ScrtSgn");
		
		byte[] respByte=SM4Utils.decryptData_ECB(randomKey,Utils.decryptByBASE64(scrtData));
		String respMsg = new String(respByte, "UTF-8");
		
		byte[] signByte=SM4Utils.decryptData_ECB(randomKey,Utils.decryptByBASE64(sign));
		//验签
		boolean checkSignValue=SM2Utils.verifyByPublicKey(respByte, apiConfigBean.getKeyStoreFactory().getOpenPublicKey(), Utils.decryptByBASE64(new String(signByte)));
		if(!checkSignValue) {
			throw new SDKException(SDKExceptionEnums.CHERSA_ERROR);
		}
		
		//创建json对象
		map = JsonUtils.getJSONObjectWithData(respMsg);
		//返回的报文，包含请求头部和返回数据
		map = map.getJSONObject("Data");
		
		Map<String, Object> tokenMap = new TreeMap<String, Object>();
		
		//如果返回包含工作密钥同步密钥，则通过Base64解码成字节数组
		if (map.containsKey("CntrKey") && map.containsKey("SyncKey")) {
			//将字符串通过Base64转换成密文字节数组
		 	cntrKey = Utils.decryptByBASE64(map.getString("CntrKey"));
		 	//将字符串通过Base64转换成密文字节数组
		 	syncKey = Utils.decryptByBASE64(map.getString("SyncKey"));
		}
		
		// Same storage rule as the certificate branch: the caller's keys are kept when the
		// response lacks either one, and missing token fields become null.
		tokenMap.put("CntrKey", cntrKey);
		tokenMap.put("SyncKey", syncKey);
		tokenMap.put("APP_Token", map.get("APP_Token"));
		tokenMap.put("expirein", map.get("expirein"));
		tokenMap.put("expires", map.get("expires"));
		tokenMap.put("startTime", map.get("startTime"));
		tokenMap.put("updatetime", map.get("updatetime"));
		ConfigFile.apiConfigBeanMap.get(apiConfigBean.getAppKey()).getKeyStoreFactory().setTokenMap(tokenMap);
		
		//直接返回正文内容
		return respMsg;
	}
}
