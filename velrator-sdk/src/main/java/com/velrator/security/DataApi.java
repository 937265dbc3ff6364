/*
 * Encrypts and decrypts strings for the SDK, choosing one of two helper variants on each call from
 * apiConfigBean.isCerted(). The encrypt/decrypt pair passes caller-supplied key bytes to
 * CommonSecurityService, while the ForBack pair hands the config bean itself to
 * CommonSecurityServiceMerchant. Every method logs its input and result at debug level around the
 * delegated call, and the class holds no state between calls.
 */
package com.velrator.security;

import com.velrator.callback.CommonSecurityServiceMerchant;
import com.velrator.sdk.aes.exception.SDKException;
import com.velrator.sdk.aes.exception.SDKExceptionEnums;
import com.velrator.sdk.aes.param.ApiConfigBean;
import com.velrator.sdk.aes.service.CommonSecurityService;
import com.velrator.system.logging.LoggerManager;

import java.nio.charset.StandardCharsets;

/**
 * 数据安全部分接口
 *
 */
public class DataApi {

    /**
     * 加密
     * 
     * @param data 需加密的数据
     * @return 加密串
     * @throws Exception
     */
    public String encrypt(ApiConfigBean apiConfigBean, String data, byte[] randomKey, byte[] syncKey, byte[] cntrKey)
        throws Exception {
        // The guard skips the debug call entirely when debug logging is off.
        if (LoggerManager.nbsdkLogger.isDebugEnabled()) {
            LoggerManager.nbsdkLogger.debug("加密前数据: [{}]", data);
        }
        String encryptData;
        // Note that cntrKey is passed before syncKey in both branches, the reverse of this
        // method's parameter order.
        if (apiConfigBean.isCerted()) {
            // The string is encoded as UTF-8 before encryption, so a null data throws
            // NullPointerException here, before any helper runs.
            encryptData = CommonSecurityService.encryString(data.getBytes(StandardCharsets.UTF_8), randomKey, cntrKey, syncKey);
        } else {
            encryptData = CommonSecurityService.encryStringWithStr(data.getBytes(StandardCharsets.UTF_8), randomKey, cntrKey,
                syncKey);
        }
        if (LoggerManager.nbsdkLogger.isDebugEnabled()) {
            LoggerManager.nbsdkLogger.debug("加密后数据: [{}]", encryptData);
        }
        return encryptData;
    }

    /**
     * 解密
     * 
     * @param data 需解密的数据
     * @return 解密后的原始字符串
     */
    public String decrypt(ApiConfigBean apiConfigBean, String data, byte[] randomKey, byte[] cntrKey) throws SDKException {
        if (LoggerManager.nbsdkLogger.isDebugEnabled()) {
            LoggerManager.nbsdkLogger.debug("解密前数据: [{}]", data);
        }
        String decryptData;

        // One try covers both branches, so either helper's failure ends in the same catch.
        try {
            if (apiConfigBean.isCerted()) {
                decryptData = CommonSecurityService.decryString(data, randomKey, cntrKey);
            } else {
                decryptData = CommonSecurityService.decryStringWithStr(data, randomKey, cntrKey);
            }
        } catch (Exception e) {
            // Any failure from either helper is reduced to DECRY_ERROR and the cause is dropped,
            // so callers see one error code for a bad key, a bad cntrKey or a malformed string.
            throw new SDKException(SDKExceptionEnums.DECRY_ERROR);
        }

        if (LoggerManager.nbsdkLogger.isDebugEnabled()) {
            LoggerManager.nbsdkLogger.debug("解密后数据: [{}]", decryptData);
        }
        return decryptData;
    }

    /**
     * The two branches take different input: the certed path passes the String as is to
     * encryService, while the other first converts it to UTF-8 bytes.
     */
    public String encryptForBack(ApiConfigBean apiConfigBean, String data, byte[] needEncryptKey) throws Exception {
        if (LoggerManager.nbsdkLogger.isDebugEnabled()) {
            LoggerManager.nbsdkLogger.debug("加密前数据: [{}]", data);
        }
        String encryptData;
        if (apiConfigBean.isCerted()) {
            encryptData = CommonSecurityServiceMerchant.encryService(apiConfigBean, data, needEncryptKey);
        } else {
            encryptData = CommonSecurityServiceMerchant.encryStringWithStr(apiConfigBean,
                data.getBytes(StandardCharsets.UTF_8), needEncryptKey);
        }
        if (LoggerManager.nbsdkLogger.isDebugEnabled()) {
            LoggerManager.nbsdkLogger.debug("加密后数据: [{}]", encryptData);
        }
        return encryptData;
    }

    public String decryptForBack(ApiConfigBean apiConfigBean, String data) throws Exception {
        if (LoggerManager.nbsdkLogger.isDebugEnabled()) {
            LoggerManager.nbsdkLogger.debug("解密前数据: [{}]", data);
        }
        String value;
        // Unlike decrypt, exceptions from either merchant helper are not wrapped here and reach
        // the caller unchanged.
        if (apiConfigBean.isCerted()) {
            value = CommonSecurityServiceMerchant.decryService(apiConfigBean, data);
        } else {
            value = CommonSecurityServiceMerchant.decryStringWithStr(apiConfigBean, data);
        }

        if (LoggerManager.nbsdkLogger.isDebugEnabled()) {
            LoggerManager.nbsdkLogger.debug("解密后数据: [{}]", value);
        }
        return value;
    }
}
