/*
 * Wraps request JSON in an SM2/SM3/SM4 envelope and unwraps response envelopes, with two parallel
 * implementations. One goes through the sadk Session opened once in the static block; the other
 * goes through the SM2Utils, SM3Utils and SM4Utils helpers. Encryption hashes the plaintext with
 * SM3 and encrypts that hash with SM4-ECB under the caller's random key as ScrtSgn. It encrypts
 * the plaintext under the same key as ScrtData and SM2-encrypts the key with the open public key
 * as ScrtKey, all Base64-encoded. Decryption reverses this with the merchant private key and
 * rebuilds ScrtSgn from the decrypted plaintext to compare it with the received value.
 */
package com.velrator.callback;

import com.alibaba.fastjson.JSONObject;
import com.velrator.sdk.aes.exception.SDKException;
import com.velrator.sdk.aes.exception.SDKExceptionEnums;
import com.velrator.sdk.aes.param.ApiConfigBean;
import com.velrator.sdk.aes.utils.JsonUtils;
import com.velrator.sdk.gm.SM2Utils;
import com.velrator.sdk.gm.SM3Utils;
import com.velrator.sdk.gm.Utils;
import com.velrator.sdk.gm.gmnew.SM4Utils;
import com.velrator.system.logging.LoggerManager;

import java.nio.charset.StandardCharsets;
import java.security.Key;

import javax.crypto.spec.SecretKeySpec;

import nbcb.cfca.sadk.algorithm.common.Mechanism;
import nbcb.cfca.sadk.algorithm.common.PKIException;
import nbcb.cfca.sadk.lib.crypto.JCrypto;
import nbcb.cfca.sadk.lib.crypto.Session;
import nbcb.cfca.sadk.util.EncryptUtil;
import nbcb.cfca.sadk.util.HashUtil;

public class CommonSecurityServiceMerchant {
    /**
     * Shared by encryService and decryService; it stays null when the static initialization fails,
     * and that failure is only logged.
     */
    static Session session = null;

    static {
        try {
            String deviceName = "JSOFT_LIB";
            // The device has to be initialized before openSession can open a session on it under
            // the same name.
            JCrypto.getInstance().initialize(deviceName, null);
            session = JCrypto.getInstance().openSession(deviceName);
        } catch (PKIException e) {
            LoggerManager.nbsdkLogger.error("generate cfca session exception:" + e);
        }
    }

	
	public static String encryService(ApiConfigBean apiConfigBean,String reqJson,byte[] randomKey) throws SDKException {
		String value = null;
		try{
			StringBuilder reqSB = new StringBuilder("{");
			// The hash covers the UTF-8 bytes of reqJson, the same bytes that ScrtData encrypts,
			// so the receiver can recompute it from the decrypted text.
			byte[] sm3Value = HashUtil.SM3HashDataWithoutZValue(reqJson.getBytes("UTF-8"), session);
            String ScrtSgn = Utils.CFCAEncryptByBASE64(EncryptUtil.encrypt(new Mechanism(Mechanism.SM4_ECB), new SecretKeySpec(randomKey,"SM4"), sm3Value, session));
            JsonUtils.appendField(reqSB,"ScrtSgn", ScrtSgn, true);
            String ScrtData = Utils.CFCAEncryptByBASE64(EncryptUtil.encrypt(new Mechanism(Mechanism.SM4_ECB), new SecretKeySpec(randomKey,"SM4"), reqJson.getBytes("UTF-8"), session));   
            JsonUtils.appendField(reqSB,"ScrtData", ScrtData, true);
            // Only the SM2-encrypted random key is sent, so the receiver needs the matching
            // private key before it can read ScrtData or check ScrtSgn.
            byte[] randomKeyBySM2 = EncryptUtil.encrypt(new Mechanism("SM2"), apiConfigBean.getKeyStoreFactory().getOpenPublicKey(), randomKey, session); 
            JsonUtils.appendField(reqSB,"ScrtKey",Utils.encryptByBASE64(randomKeyBySM2), false);
            value = reqSB.toString();
		}catch (Exception e) {
			// Any failure, such as a crypto error or a charset problem, reaches the caller as an
			// SDKException that carries only the original message.
			throw new SDKException(e.getMessage());
		}
		return value;
		
	}
	
	public static String decryService(ApiConfigBean apiConfigBean,String data) throws Exception{
		JSONObject map = JsonUtils.getJSONObjectWithData(data);
		String ScrtData = map.getString("ScrtData");
		String ScrtSgn = map.getString("ScrtSgn");
		String ScrtKey = map.getString("ScrtKey");
		String result="";
		try{
			// The random key is recovered first because both the data decryption and the signature
			// check below depend on it.
			byte[] randomKey = EncryptUtil.decrypt(new Mechanism("SM2"), apiConfigBean.getKeyStoreFactory().getmerchantPrivatekey(), Utils.CFCADecryptByBASE64(ScrtKey), session);
            Key sm4Key = new SecretKeySpec(randomKey,"SM4");
            byte[] respMsgByte = EncryptUtil.decrypt(new Mechanism(Mechanism.SM4_ECB), sm4Key, Utils.CFCADecryptByBASE64(ScrtData), session);
            // ScrtSgn is not decrypted: it is rebuilt the same way encryService builds it, and the
            // Base64 strings are compared. An envelope whose data or key was altered therefore
            // fails the comparison.
            String hashReq = Utils.CFCAEncryptByBASE64(EncryptUtil.encrypt(new Mechanism(Mechanism.SM4_ECB), new SecretKeySpec(randomKey,"SM4"), HashUtil.SM3HashDataWithoutZValue(respMsgByte, session), session));
			if(!hashReq.equals(ScrtSgn)){
               throw new Exception("签名比对失败!");
			}
			result = new String(respMsgByte,"UTF-8");
		}catch(Exception e){
			// A signature mismatch and a decoding or decryption error all surface as DECRY_ERROR;
			// the cause goes only to the log.
			LoggerManager.nbsdkLogger.error("解密失败",e);
			throw new SDKException(SDKExceptionEnums.DECRY_ERROR);
		}
		return result;
	}
	
	public static String decryServiceWithStr(ApiConfigBean apiConfigBean,byte[] data) throws Exception{
		// Decodes the raw bytes as UTF-8 and hands the text to decryStringWithStr, so this path
		// uses the helper classes rather than the session.
		return decryStringWithStr(apiConfigBean,new String(data,"UTF-8"));
	}
	
	/**
	 * 解密报文并验签，返回明文
	 */
	public static String decryStringWithStr(ApiConfigBean apiConfigBean,String data) throws SDKException{
		LoggerManager.nbsdkLogger.debug("解密验签开始！");
		JSONObject map = JsonUtils.getJSONObjectWithData(data);
		String scrtData = map.getString("ScrtData");
		String sgn = map.getString("ScrtSgn");
		String scrtKey = map.getString("ScrtKey");
		byte[] randomKeyByte = null;
		String respMsg="";
		try{
			// Follows the same steps as decryService but through the helpers. respMsg is filled
			// before the check, yet it is not returned when the check throws.
			randomKeyByte =  Utils.decryptByBASE64(scrtKey);
			randomKeyByte = SM2Utils.decrypt(randomKeyByte, apiConfigBean.getKeyStoreFactory().getmerchantPrivatekey());
			byte[] respByte = SM4Utils.decryptData_ECB(randomKeyByte,Utils.decryptByBASE64(scrtData) );
			respMsg = new String(respByte,StandardCharsets.UTF_8);
			byte [] sm3Value = SM3Utils.hash(respByte);
			byte[] signValueBytes = SM4Utils.encryptData_ECB(randomKeyByte,sm3Value);
			String sgnStr = Utils.encryptByBASE64(signValueBytes);
			boolean checkSignValue = sgnStr.equals(sgn);
			if(!checkSignValue){
				LoggerManager.nbsdkLogger.debug("验签失败！");
				// The catch below catches this CHERSA_ERROR and replaces it with DECRY_ERROR, so
				// callers of this method only ever receive DECRY_ERROR.
				throw new SDKException(SDKExceptionEnums.CHERSA_ERROR);
			}
			LoggerManager.nbsdkLogger.debug("解密验签结束！");
		}catch(Exception e){
			LoggerManager.nbsdkLogger.error("解密失败",e);
			throw new SDKException(SDKExceptionEnums.DECRY_ERROR);
		}
		return respMsg;
	}
	
	/**
	 * @return byte[] 返回加密后的报文
	 * @throws SDKException
	 */
	public static byte[] encryServiceWithStr(ApiConfigBean apiConfigBean,String reqJson,byte[] randomKey) throws SDKException {
		byte[] value = null;
		LoggerManager.nbsdkLogger.debug("加密加签开始！");
		try{
			byte[] reqByte = reqJson.getBytes("UTF-8");
			// Delegates to encryStringWithStr and returns the envelope text as UTF-8 bytes; a
			// failure at any step becomes SECURITY_ERROR.
			String reqStr = encryStringWithStr(apiConfigBean, reqByte, randomKey);
			value = reqStr.getBytes("UTF-8");
		}catch(Exception e){
			LoggerManager.nbsdkLogger.error("执行安全策略异常",e);
			throw new SDKException(SDKExceptionEnums.SECURITY_ERROR);
		}
		return value;
		
	}
	
	public static String encryStringWithStr(ApiConfigBean apiConfigBean,byte[] reqByte,byte[] randomKey) throws SDKException{
		StringBuilder reqSB = new StringBuilder("{");
		byte[] sm3Value = new byte[0];
		try {
			// Fields are appended in the order ScrtSgn, ScrtData, ScrtKey, as in encryService.
			// Both SM4 steps must use one random key because the receiver decrypts and verifies
			// with the single key carried in ScrtKey.
			sm3Value = SM3Utils.hash(reqByte);
			byte[] signValueBytes = SM4Utils.encryptData_ECB(randomKey, sm3Value);
			JsonUtils.appendField(reqSB,"ScrtSgn",Utils.encryptByBASE64(signValueBytes),true);
			byte[] reqBySM4 = SM4Utils.encryptData_ECB(randomKey,reqByte);
			JsonUtils.appendField(reqSB,"ScrtData",Utils.encryptByBASE64(reqBySM4),true);
			byte[] randomKeyBySM2 = SM2Utils.encrypt(randomKey, apiConfigBean.getKeyStoreFactory().getOpenPublicKey());
			JsonUtils.appendField(reqSB,"ScrtKey",Utils.encryptByBASE64(randomKeyBySM2),false);
			LoggerManager.nbsdkLogger.debug("加密加签结束！");
		} catch (Exception e) {
			e.printStackTrace();
			LoggerManager.nbsdkLogger.error("加密加签失败！");
			throw new SDKException(SDKExceptionEnums.SECURITY_ERROR);
		}
		return reqSB.toString();
	}
	
		
}
