/*
 * Wraps outgoing request JSON in an encrypted, tamper-checked envelope and unwraps and verifies
 * response envelopes, using the SM2, SM3 and SM4 national-standard algorithms. In the main scheme
 * the body is SM4-ECB encrypted under a per-request randomKey, the SM3 digest of the plaintext is
 * SM4-encrypted under cntrKey as ScrtSgn, and randomKey itself is SM4-encrypted under syncKey as
 * ScrtKey. Each step has two implementations: one goes through the shared crypto-device session
 * opened in the static block, the other uses the pure-Java SM3Utils/SM4Utils helpers. A response
 * must be decrypted with the matching implementation, because verification compares Base64 strings
 * produced by that implementation's own encoder. Decrypted responses are split into Head and Data,
 * and response codes are remapped into a "dev" flag.
 */
package com.velrator.sdk.aes.service;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.velrator.sdk.AbstractBussinessBean;
import com.velrator.sdk.CommonResponse;
import com.velrator.sdk.SDKRequestHead;
import com.velrator.sdk.aes.exception.SDKException;
import com.velrator.sdk.aes.exception.SDKExceptionEnums;
import com.velrator.sdk.aes.param.ApiConfigBean;
import com.velrator.sdk.aes.param.Constants;
import com.velrator.sdk.aes.utils.JsonUtils;
import com.velrator.sdk.gm.SM2Utils;
import com.velrator.sdk.gm.SM3Utils;
import com.velrator.sdk.gm.Utils;
import com.velrator.sdk.gm.gmnew.SM4Utils;
import com.velrator.system.logging.LoggerManager;

import java.util.HashMap;
import java.util.Map;

import javax.crypto.spec.SecretKeySpec;

import nbcb.cfca.sadk.algorithm.common.Mechanism;
import nbcb.cfca.sadk.algorithm.common.PKIException;
import nbcb.cfca.sadk.lib.crypto.JCrypto;
import nbcb.cfca.sadk.lib.crypto.Session;
import nbcb.cfca.sadk.util.EncryptUtil;
import nbcb.cfca.sadk.util.HashUtil;

/**
 * 报文加解密服务类
 */
public class CommonSecurityService {

    /**
     * Shared by every session-based method below; set once when the class loads and stays null if
     * device initialization fails.
     */
    static Session session = null;

    // 初始化加解密设备
    static {
        // The device must be initialized before a session on it can be opened, so the two calls
        // keep this order.
        try {
            String deviceName = "JSOFT_LIB";
            JCrypto.getInstance().initialize(deviceName, null);
            session = JCrypto.getInstance().openSession(deviceName);
        }catch (PKIException e) {
            // The failure is only logged, so the class still loads and the session-based methods
            // then run with a null session.
            LoggerManager.exceptionLogger.error("generate cfca session exception:" + e);
        }
    }


    /**
     * Builds {"Head":…,"Data":…} from the header object and the bean's request JSON, then seals it
     * with the session-based envelope and returns the envelope's UTF-8 bytes. Any exception is
     * logged and replaced by SECURITY_ERROR, so callers never see the underlying cause.
     */
    public static byte[] encryService(AbstractBussinessBean bean,SDKRequestHead head, byte[] randomKey, byte[] cntrKey, byte[] syncKey) throws SDKException {
        byte[] value = null;
        try {
            StringBuilder reqSB = new StringBuilder("{");
            // 组装请求报文
            String headJson =  JsonUtils.objToJSON(head);
            // Head is appended before Data; the trailing flag differs between the two calls
            // because Data is the last member of the object.
            JsonUtils.appendStruct(reqSB, "Head", headJson, true);
            String dataJson = bean.ReqToJsonString();
            JsonUtils.appendStruct(reqSB, "Data", dataJson, false);
            String reqJson = reqSB.toString();
            byte[] reqByte = reqJson.getBytes("UTF-8");
            value = encry(reqByte, randomKey, cntrKey, syncKey);
        } catch (Exception e) {
            if (LoggerManager.exceptionLogger.isErrorEnabled())
                LoggerManager.exceptionLogger.error("执行安全策略异常", e);
            throw new SDKException(SDKExceptionEnums.SECURITY_ERROR);
        }
        return value;
    }

    /**
     * 对请求报文加签名并加密
     */
    public static byte[] encryService(String reqJson, byte[] randomKey, byte[] cntrKey, byte[] syncKey) throws SDKException {
        byte[] value = null;
        try {

            // A null reqJson throws here inside the try, so it also surfaces as SECURITY_ERROR
            // rather than a NullPointerException.
            byte[] reqByte = reqJson.getBytes("UTF-8");
            value = encry(reqByte, randomKey, cntrKey, syncKey);
        } catch (Exception e) {
            if (LoggerManager.exceptionLogger.isErrorEnabled()){
                LoggerManager.exceptionLogger.error("执行安全策略异常", e);
            }
            throw new SDKException(SDKExceptionEnums.SECURITY_ERROR);
        }
        return value;
    }

    /**
     * Same contract as the method above, but it seals through the pure-Java SM3/SM4 helpers
     * instead of the device session.
     */
    public static byte[] encryServiceWithStr(String reqJson, byte[] randomKey, byte[] cntrKey, byte[] syncKey) throws SDKException {

        byte[] value = null;
        try {

            byte[] reqByte = reqJson.getBytes("UTF-8");
            value = encryWithStr(reqByte, randomKey, cntrKey, syncKey);
        } catch (Exception e) {
            if (LoggerManager.exceptionLogger.isErrorEnabled()){
                LoggerManager.exceptionLogger.error("执行安全策略异常", e);
            }
            throw new SDKException(SDKExceptionEnums.SECURITY_ERROR);
        }
        return value;
    }

    private static byte[] encryWithStr(byte[] reqByte, byte[] randomKey, byte[] cntrKey, byte[] syncKey)
        throws Exception {
        String reqStr = encryStringWithStr(reqByte, randomKey, cntrKey, syncKey);
        return reqStr.getBytes("UTF-8");
    }

    /**
     * Produces {"ScrtSgn","ScrtData","ScrtKey"} with pure-Java SM3/SM4; decryStringWithStr is the
     * matching verifier for responses built this way.
     */
    public static String encryStringWithStr(byte[] reqByte, byte[] randomKey, byte[] cntrKey, byte[] syncKey)
    throws Exception{
        if (LoggerManager.debugLogger.isDebugEnabled())
            LoggerManager.debugLogger.debug("加密前的请求报文=[" + new String(reqByte, "UTF-8") + "]");
        StringBuilder reqSB = new StringBuilder("{");
        // 数据摘要，再用密钥加密摘要
        byte[] sm3Value = SM3Utils.hash(reqByte);
        // This "signature" is symmetric: the SM3 digest is encrypted under cntrKey, so only a
        // party holding cntrKey can recompute and compare it.
        byte[] signValueBytes = SM4Utils.encryptData_ECB(cntrKey, sm3Value);
        JsonUtils.appendField(reqSB, "ScrtSgn", Utils.encryptByBASE64(signValueBytes), true);
        // 对称密钥加密数据
        byte[] reqBySM4 =  SM4Utils.encryptData_ECB(randomKey, reqByte);
        JsonUtils.appendField(reqSB, "ScrtData", Utils.encryptByBASE64(reqBySM4), true);
        // 用同步密钥加密对称密钥
        byte[] randomKeyBySM4 = SM4Utils.encryptData_ECB(syncKey, randomKey);
        JsonUtils.appendField(reqSB, "ScrtKey", Utils.encryptByBASE64(randomKeyBySM4), false);

        return reqSB.toString();
    }

    /**
     * Delegates to the SM2 scheme, which signs with the merchant private key and wraps randomKey
     * with the open public key.
     */
    public static StringBuilder encryService(ApiConfigBean apiConfigBean, String reqJson, byte[] randomKey) throws Exception {
        return encry(apiConfigBean, reqJson, randomKey);

    }

    /**
     * Returns the envelope as a string instead of bytes; errors are wrapped the same way as in
     * encryService.
     */
    public static String encryServiceString(String reqJson, byte[] randomKey, byte[] cntrKey, byte[] syncKey)
            throws SDKException {

        String encryStr = null;
        try {
            // 加签名，加密数据
            byte[] reqByte = reqJson.getBytes("UTF-8");
            encryStr = encryString(reqByte, randomKey, cntrKey, syncKey);
        } catch (Exception e) {
            if (LoggerManager.exceptionLogger.isErrorEnabled())
                LoggerManager.exceptionLogger.error("执行安全策略异常", e);
            throw new SDKException(SDKExceptionEnums.SECURITY_ERROR);
        }
        return encryStr;
    }


    private static byte[] encry(byte[] reqByte, byte[] randomKey, byte[] cntrKey, byte[] syncKey)
            throws Exception {
        String reqStr = encryString(reqByte, randomKey, cntrKey, syncKey);
        return reqStr.getBytes("UTF-8");
    }

    private static StringBuilder encry(ApiConfigBean api, String reqJson, byte[] randomKey) throws Exception {
        return encryString(api, reqJson, randomKey);
    }

    /**
     * 使用CFCA会话签名并加密请求报文
     */
    public static String encryString(byte[] reqByte, byte[] randomKey, byte[] cntrKey, byte[] syncKey) throws Exception {
        // Session-based counterpart of encryStringWithStr with the same three fields and roles; it
        // is paired with decryString.
        if (LoggerManager.debugLogger.isDebugEnabled())
            LoggerManager.debugLogger.debug("加密前的请求报文=[" + new String(reqByte, "UTF-8") + "]");

        // Plain SM3 over the request bytes; "WithoutZValue" means no SM2 identity hash is mixed
        // in, so the result matches a bare SM3 digest.
        byte[] sm3Value = HashUtil.SM3HashDataWithoutZValue(reqByte, session);
        // A new SM4 key spec is built for each operation from the raw bytes, so each key array
        // must already be a valid SM4 key (16 bytes).
        byte[] signValueBytes = EncryptUtil.encrypt(new Mechanism(Mechanism.SM4_ECB), new SecretKeySpec(cntrKey, "SM4"), sm3Value, session);

        byte[] reqBySM4 = EncryptUtil.encrypt(new Mechanism(Mechanism.SM4_ECB), new SecretKeySpec(randomKey, "SM4"), reqByte, session);

        byte[] randomKeyBySM4 = EncryptUtil.encrypt(new Mechanism(Mechanism.SM4_ECB), new SecretKeySpec(syncKey, "SM4"), randomKey, session);

        // The JSON is assembled only after all three encryptions succeed, so a failure never
        // yields a partial envelope.
        StringBuilder reqSB = new StringBuilder("{");
        JsonUtils.appendField(reqSB, "ScrtSgn", Utils.CFCAEncryptByBASE64(signValueBytes), true);
        JsonUtils.appendField(reqSB, "ScrtData", Utils.CFCAEncryptByBASE64(reqBySM4), true);
        JsonUtils.appendField(reqSB, "ScrtKey", Utils.CFCAEncryptByBASE64(randomKeyBySM4), false);

        return reqSB.toString();
    }

    /**
     * SM2 scheme: the signature is taken over the plaintext, prepended to it, and the pair is
     * SM4-encrypted under randomKey.
     */
    private static StringBuilder encryString(ApiConfigBean apiConfigBean, String reqJson, byte[] randomKey) throws Exception {
        if (LoggerManager.debugLogger.isDebugEnabled()){
            LoggerManager.debugLogger.debug("加密前的请求报文=[" + reqJson + "]");
        }
        // A null or empty request yields null rather than an exception.
        if(reqJson==null || "".equals(reqJson)){
            return null;
        }
        StringBuilder reqSB = new StringBuilder("{");
        String scrtKey="";
        String head="";
        byte[] destBytes = reqJson.getBytes("UTF-8");
        byte[] sign = SM2Utils.signByPrivateKey(destBytes, apiConfigBean.getKeyStoreFactory().getmerchantPrivatekey());
        String signStr = Utils.encryptByBASE64(sign);
        int destBytesLength = destBytes.length;
        int signLength = sign.length;
        // The signature goes first, then the body; for example a 64-byte signature and a 100-byte
        // body give 164 bytes, with the body starting at offset 64.
        byte[] combineBytes = new byte[destBytesLength + signLength];//定义两个数组拼接以后的数组
        System.arraycopy(sign, 0, combineBytes, 0, signLength);
        System.arraycopy(destBytes, 0, combineBytes, signLength, destBytesLength);
        head = Utils.encryptByBASE64(SM4Utils.encryptData_ECB(randomKey, combineBytes));
        // randomKey is SM2-encrypted with the open public key, so only the holder of the matching
        // private key can unwrap Head.
        scrtKey = Utils.encryptByBASE64(SM2Utils.encrypt(randomKey, apiConfigBean.getKeyStoreFactory().getOpenPublicKey()));
        // The builder is returned as built, starting with "{" and carrying the three fields in
        // this order.
        JsonUtils.appendField(reqSB, "Head", head, true);
        JsonUtils.appendField(reqSB, "ScrtKey", scrtKey, true);
        JsonUtils.appendField(reqSB, "ScrtSgn", signStr, true);
        return reqSB;
    }



    /**
     * Decrypts with the session path, fills the bean from Data, copies Head's journal number,
     * date, time and response code and message into the bean's response, and returns true when the
     * code matches either token constant.
     */
    public static boolean decryService(AbstractBussinessBean abstractBussinessBean,byte[] json, byte[] randomKey, byte[] cntrKey)
            throws Exception{
        boolean dev = false;
            String respJson = decry(json, randomKey, cntrKey);
        JSONObject resMap = JsonUtils.getJSONObjectWithData(respJson);
        String headStr = resMap.getString("Head");

        // WriteMapNullValue keeps keys whose values are null, so the bean's parser still sees
        // every Data field.
        String dataStr = resMap.getJSONObject("Data").toString(SerializerFeature.WriteMapNullValue);
        abstractBussinessBean.parseReponseJson(dataStr);
        CommonResponse head = JsonUtils.jsonToObj(headStr, CommonResponse.class);
        CommonResponse resp = abstractBussinessBean.getResp();
        String ircd = head.getTxn_Rsp_Cd_Dsc();
        // On success or near-invalid token, the displayed code and message are replaced by the
        // system response code and description from the same header.
        if (Constants.SUCC_CODE.equals(ircd) || Constants.TOKEN_NEAR_INVALID_ER_CODE.equals(ircd)) {
            head.setTxn_Rsp_Cd_Dsc(head.getSYS_RESP_CODE());
            head.setTxn_Rsp_Inf(head.getSYS_RESP_DESC());
            if (Constants.TOKEN_NEAR_INVALID_ER_CODE.equals(ircd)) {
                dev = true;
            }
        } else if (Constants.TOKEN_INVALID_ER_CODE.equals(ircd)) {
            dev = true;
        }
        // The bean's existing response object is updated and then set back on the bean, so other
        // fields it already holds are kept.
        resp.setRqs_Jrnl_No(head.getRqs_Jrnl_No());
        resp.setRsp_Dt(head.getRsp_Dt());
        resp.setRsp_Tm(head.getRsp_Tm());
        resp.setTxn_Rsp_Cd_Dsc(head.getTxn_Rsp_Cd_Dsc());
        resp.setTxn_Rsp_Inf(head.getTxn_Rsp_Inf());
        abstractBussinessBean.setResp(resp);

        return dev;
    }

    /**
     * The bytes are decoded as UTF-8 before the string overload, which bypasses the RET_MSG check,
     * runs.
     */
    public static Map<String, Object> decryService(byte[] json, byte[] randomKey, byte[] cntrKey)
            throws Exception {

        return decryService(new String(json, "UTF-8"), randomKey, cntrKey);
    }

    public static Map<String, Object> decryServiceWithStr(byte[] json, byte[] randomKey, byte[] cntrKey)
            throws Exception {

        return decryServiceWithStr(new String(json, "UTF-8"), randomKey, cntrKey);
    }

    /**
     * Returns only the rebuilt {"Head","Data"} JSON; the dev flag is dropped, and an empty string
     * is returned if no map comes back.
     */
    public static String decryServiceString(String json, byte[] randomKey, byte[] cntrKey) throws Exception {

        String respJson = "";
        Map<String, Object> resultMap = decryService(json, randomKey, cntrKey);
        if (null != resultMap) {
            respJson = (String) resultMap.get("respValue");
        }
        return respJson;
    }

    /**
     * Pure-Java variant: verifies with decryStringWithStr and returns a map with "respValue"
     * (rebuilt JSON) and "dev" (Boolean).
     */
    public static Map<String, Object> decryServiceWithStr(String json, byte[] randomKey, byte[] cntrKey)
            throws Exception {

        boolean dev = false;
        Map<String, Object> result = new HashMap<String, Object>();
        String respJson = decryStringWithStr(json, randomKey, cntrKey);
        JSONObject resMap = JsonUtils.getJSONObjectWithData(respJson);
        String headStr = resMap.getString("Head");
        String dataStr = resMap.getJSONObject("Data").toString(SerializerFeature.WriteMapNullValue);

        // The header is reparsed as a map so its codes can be rewritten and keys removed before it
        // is serialized again.
        JSONObject headMap = JsonUtils.getJSONObjectWithData(headStr);
        String ircd = headMap.getString("Txn_Rsp_Cd_Dsc");
        if((Constants.SUCC_CODE.equals(ircd))||(Constants.TOKEN_NEAR_INVALID_ER_CODE.equals(ircd))) {
            headMap.put("Txn_Rsp_Cd_Dsc", headMap.get("SYS_RESP_CODE"));
            headMap.put("Txn_Rsp_Inf", headMap.get("SYS_RESP_DESC"));
            if(Constants.TOKEN_NEAR_INVALID_ER_CODE.equals(ircd)) {
                dev = true;
            }
        }else if(Constants.TOKEN_INVALID_ER_CODE.equals(ircd)) {
            dev = true;
        }
        // The system fields are removed after their values have been copied, so the rebuilt header
        // does not carry them twice.
        headMap.remove("SYS_RESP_CODE");
        headMap.remove("SYS_RESP_DESC");
        String header = JsonUtils.objToJSON(headMap);
        StringBuilder sb = new StringBuilder("{");
        JsonUtils.appendStruct(sb, "Head", header, true);
        JsonUtils.appendStruct(sb, "Data", dataStr, false);
        result.put("respValue", sb.toString());
        result.put("dev", dev);
        return result;
    }

    /**
     * 解密响应报文并校验签名
     */
    public static String decryStringWithStr(String respJson, byte[] randomKey, byte[] cntrKey) throws Exception{
        // A reply whose header already carries the token-invalid code is plain JSON, so it is
        // returned as-is with no decryption or signature check.
        if (isTokenInval(respJson)) {
            return respJson;
        }

        JSONObject map = JsonUtils.getJSONObjectWithData(respJson);
        String scrtData = map.getString("ScrtData");
        String sgn = map.getString("ScrtSgn");
        // ScrtData is Base64-decoded and then SM4-ECB-decrypted with the same randomKey that
        // encrypted the request.
        byte[] respByte = SM4Utils.decryptData_ECB(randomKey, Utils.decryptByBASE64(scrtData));
        String respMsg = new String(respByte, "UTF-8");
        if (LoggerManager.debugLogger.isDebugEnabled()){
            LoggerManager.debugLogger.debug("解密后的响应报文=[" + respMsg + "]");
        }

        // The request-side ScrtSgn is recomputed over the decrypted bytes; any change to the
        // ciphertext, randomKey or cntrKey alters it.
        byte[] sm3Value = SM3Utils.hash(respByte);
        byte[] signValueBytes = SM4Utils.encryptData_ECB(cntrKey, sm3Value);

        String sgnStr = Utils.encryptByBASE64(signValueBytes);

        // The values are compared as Base64 strings, so both sides must use the same Base64
        // encoder; on a mismatch CHERSA_ERROR is thrown instead of the message being returned.
        boolean checkSignValue = sgnStr.equals(sgn);
        if (!checkSignValue)
            throw new SDKException(SDKExceptionEnums.CHERSA_ERROR);
        return respMsg;
    }

    /**
     * Session-based counterpart of decryServiceWithStr, returning the same "respValue" and "dev"
     * keys.
     */
    public static Map<String, Object> decryService(String json, byte[] randomKey, byte[] cntrKey)
            throws Exception {
        boolean dev = false;
        Map<String, Object> result = new HashMap<String, Object>();
        // A body containing RET_MSG anywhere is returned untouched with dev false, without
        // decryption or verification.
        if(json.contains("RET_MSG")){
            result.put("respValue", json);
            result.put("dev", false);
            return result;
        }
        String respJson = decryString(json, randomKey, cntrKey);
        if (LoggerManager.debugLogger.isDebugEnabled()) {
            LoggerManager.debugLogger.debug("解密后的报文:{}", respJson);
        }
        JSONObject resMap = JsonUtils.getJSONObjectWithData(respJson);
        String headStr = resMap.getString("Head");
        String dataStr = resMap.getJSONObject("Data").toString(SerializerFeature.WriteMapNullValue);

        if (LoggerManager.debugLogger.isDebugEnabled()) {
            LoggerManager.debugLogger.debug("Map转换后的报文headStr:{}", headStr);
            LoggerManager.debugLogger.debug("Map转换后的报文dataStr:{}", dataStr);
        }

        // A JSONObject is a Map, so the header can be read and edited through the Map interface
        // here.
        Map<String, Object> headMap = JsonUtils.getJSONObjectWithData(headStr);
        String ircd = (String)headMap.get("Txn_Rsp_Cd_Dsc");
        if((Constants.SUCC_CODE.equals(ircd))||(Constants.TOKEN_NEAR_INVALID_ER_CODE.equals(ircd))) {
            headMap.put("Txn_Rsp_Cd_Dsc", headMap.get("SYS_RESP_CODE"));
            headMap.put("Txn_Rsp_Inf", headMap.get("SYS_RESP_DESC"));
            if(Constants.TOKEN_NEAR_INVALID_ER_CODE.equals(ircd)) {
                dev = true;
            }
        }else if(Constants.TOKEN_INVALID_ER_CODE.equals(ircd)) {
            dev = true;
        }
        // The system fields are dropped after being copied into the display fields, as in the
        // other map variants.
        headMap.remove("SYS_RESP_CODE");
        headMap.remove("SYS_RESP_DESC");
        String header = JsonUtils.objToJSON(headMap);


        if (LoggerManager.debugLogger.isDebugEnabled()) {
            LoggerManager.debugLogger.debug("header: {}", header);
            LoggerManager.debugLogger.debug("data: {}", dataStr);
        }
        // The rebuilt response keeps the Head-then-Data order of the request built by
        // encryService.
        StringBuilder sb = new StringBuilder("{");
        JsonUtils.appendStruct(sb, "Head", header, true);
        JsonUtils.appendStruct(sb, "Data", dataStr, false);

        if (LoggerManager.debugLogger.isDebugEnabled()) {
            LoggerManager.debugLogger.debug("respValue: {}", sb.toString());
        }
        result.put("respValue", sb.toString());
        result.put("dev", dev);
        return result;
    }

    /**
     * 解密
     */
    private static String decry(byte[] respJsonByte, byte[] randomKey, byte[] cntrKey)
            throws Exception {
        // Decodes the bytes as UTF-8 and verifies them along the session path.
        return decryString(new String(respJsonByte, "UTF-8"), randomKey, cntrKey);
    }

    /**
     * Session-based verifier paired with encryString: it decrypts ScrtData, recomputes ScrtSgn
     * from the plaintext and throws CHERSA_ERROR on a mismatch.
     */
    public static String decryString(String respJson, byte[] randomKey, byte[] cntrKey) throws Exception{
        if (isTokenInval(respJson)) {
            return respJson;
        }

        JSONObject map = JsonUtils.getJSONObjectWithData(respJson);
        String scrtData = map.getString("ScrtData");
        String sgn = map.getString("ScrtSgn");
        // The Base64 decoder here must match CFCAEncryptByBASE64 used on the sending side.
        byte[] respByte = EncryptUtil.decrypt(new Mechanism(Mechanism.SM4_ECB), new SecretKeySpec(randomKey, "SM4"), Utils.CFCADecryptByBASE64(scrtData), session);
        String respMsg = new String(respByte, "UTF-8");
        if (LoggerManager.debugLogger.isDebugEnabled()){
            LoggerManager.debugLogger.debug("解密后的响应报文=[" + respMsg + "]");
        }

        // The same SM3-then-SM4 derivation as encryString, so matching keys and plaintext give an
        // identical ScrtSgn.
        byte[] sm3Value = HashUtil.SM3HashDataWithoutZValue(respByte, session);
        byte[] signValueBytes = EncryptUtil.encrypt(new Mechanism(Mechanism.SM4_ECB), new SecretKeySpec(cntrKey, "SM4"), sm3Value, session);

        String sgnStr = Utils.CFCAEncryptByBASE64(signValueBytes);

        // A token-invalid reply skips this check because it returns earlier.
        boolean checkSignValue = sgnStr.equals(sgn);
        if (!checkSignValue)
            throw new SDKException(SDKExceptionEnums.CHERSA_ERROR);
        return respMsg;
    }

    // 响应头的交易响应码为OPN0100003时视为令牌失效
    private static boolean isTokenInval(String json)
    {
        // Returns true only when Head is present, non-empty and its Txn_Rsp_Cd_Dsc equals the
        // token-invalid constant; any parsing exception yields false.
        try {
            JSONObject resMap = JsonUtils.getJSONObjectWithData(json);
            String headStr = resMap.getString("Head");
            // Encrypted envelopes have no Head field, so they take this branch and go on to
            // decryption.
            if ((null == headStr) || ("".equals(headStr))) {
                return false;
            }

            JSONObject headMap = JsonUtils.getJSONObjectWithData(headStr);
            String ircd = headMap.getString("Txn_Rsp_Cd_Dsc");
            // A missing code makes ircd null, and the NullPointerException it causes is caught
            // below, so the result is false.
            if (!ircd.equals(Constants.TOKEN_INVALID_ER_CODE)) {
                return false;
            }

            return true;
        } catch (Exception e) {
            // Only a fixed message is logged; the exception itself is not recorded.
            LoggerManager.exceptionLogger.error("token inval error");
        }
        return false;
    }


    /**
     * Takes the same path as encryServiceWithStr: pure-Java SM3/SM4 sealing, with any failure
     * reported as SECURITY_ERROR.
     */
    public static byte[] encryService(String appkey, String reqJson, byte[] randomKey, byte[] cntrKey, byte[] syncKey) throws SDKException {
        byte[] value = null;
        try {
            byte[] reqByte = reqJson.getBytes("UTF-8");
            value = encry(appkey, reqByte, randomKey, cntrKey, syncKey);
        } catch (Exception e) {
            if (LoggerManager.exceptionLogger.isErrorEnabled())
                LoggerManager.exceptionLogger.error("执行安全策略异常", e);
            throw new SDKException(SDKExceptionEnums.SECURITY_ERROR);
        }
        return value;
    }


    private static byte[] encry(String appkey, byte[] reqByte, byte[] randomKey, byte[] cntrKey, byte[] syncKey)
            throws Exception {
        String reqStr = encryString(appkey, reqByte, randomKey, cntrKey, syncKey);
        return reqStr.getBytes("UTF-8");
    }


    /**
     * Produces the same three-field envelope as encryStringWithStr from the same key roles.
     */
    private static String encryString(String appkey, byte[] reqByte, byte[] randomKey, byte[] cntrKey, byte[] syncKey) throws Exception {
        if (LoggerManager.debugLogger.isDebugEnabled())
            LoggerManager.debugLogger.debug("加密前的请求报文=[" + new String(reqByte, "UTF-8") + "]");

        StringBuilder reqSB = new StringBuilder("{");
        // 数据摘要，再用密钥加密摘要
        byte[] sm3Value = SM3Utils.hash(reqByte);
        byte[] signValueBytes = SM4Utils.encryptData_ECB(cntrKey, sm3Value);
        JsonUtils.appendField(reqSB, "ScrtSgn", Utils.encryptByBASE64(signValueBytes), true);
        // 对称密钥加密数据
        byte[] reqBySM4 =  SM4Utils.encryptData_ECB(randomKey, reqByte);
        JsonUtils.appendField(reqSB, "ScrtData", Utils.encryptByBASE64(reqBySM4), true);
        // 用同步密钥加密对称密钥
        byte[] randomKeyBySM4 = SM4Utils.encryptData_ECB(syncKey, randomKey);
        JsonUtils.appendField(reqSB, "ScrtKey", Utils.encryptByBASE64(randomKeyBySM4), false);

        return reqSB.toString();
    }


    /**
     * Decodes the bytes as UTF-8 and passes them to the string overload with the appkey.
     */
    public static Map<String, Object> decryService(String appkey, byte[] json, byte[] randomKey, byte[] cntrKey)
            throws Exception {

        return decryService(appkey, new String(json, "UTF-8"), randomKey, cntrKey);
    }


    /**
     * This overload verifies through the three-argument, session-based decryString, not the appkey
     * overload below.
     */
    public static Map<String, Object> decryService(String appkey, String json, byte[] randomKey, byte[] cntrKey)
            throws Exception {
        boolean dev = false;
        Map<String, Object> result = new HashMap<String, Object>();
        String respJson = decryString(json, randomKey, cntrKey);
        JSONObject resMap = JsonUtils.getJSONObjectWithData(respJson);
        // Head is read as a JSON object and reserialized with null values kept, whereas the other
        // variants read it with getString.
        String headStr = resMap.getJSONObject("Head").toString(SerializerFeature.WriteMapNullValue);
        String dataStr = resMap.getJSONObject("Data").toString(SerializerFeature.WriteMapNullValue);
        JSONObject headMap = JsonUtils.getJSONObjectWithData(headStr);
        String ircd = headMap.getString("Txn_Rsp_Cd_Dsc");
        if((Constants.SUCC_CODE.equals(ircd))||(Constants.TOKEN_NEAR_INVALID_ER_CODE.equals(ircd))) {
            headMap.put("Txn_Rsp_Cd_Dsc", headMap.get("SYS_RESP_CODE"));
            headMap.put("Txn_Rsp_Inf", headMap.get("SYS_RESP_DESC"));
            if(Constants.TOKEN_NEAR_INVALID_ER_CODE.equals(ircd)) {
                dev = true;
            }
        }else if(Constants.TOKEN_INVALID_ER_CODE.equals(ircd)) {
            dev = true;
        }
        headMap.remove("SYS_RESP_CODE");
        headMap.remove("SYS_RESP_DESC");
        String header = JsonUtils.objToJSON(headMap);
        StringBuilder sb = new StringBuilder("{");
        JsonUtils.appendStruct(sb, "Head", header, true);
        JsonUtils.appendStruct(sb, "Data", dataStr, false);
        result.put("respValue", sb.toString());
        result.put("dev", dev);
        return result;
    }

    /**
     * Pure-Java verifier with the same steps as decryStringWithStr: token-invalid replies pass
     * through, and otherwise it decrypts, recomputes the SM3/SM4 sign value and throws
     * CHERSA_ERROR on a mismatch.
     */
    private static String decryString(String appkey, String respJson, byte[] randomKey, byte[] cntrKey) throws Exception{
        if (isTokenInval(respJson)) {
            return respJson;
        }

        JSONObject map = JsonUtils.getJSONObjectWithData(respJson);
        String scrtData = map.getString("ScrtData");
        String sgn = map.getString("ScrtSgn");
        byte[] respByte = SM4Utils.decryptData_ECB(randomKey, Utils.decryptByBASE64(scrtData));
        String respMsg = new String(respByte, "UTF-8");
        if (LoggerManager.debugLogger.isDebugEnabled()){
            LoggerManager.debugLogger.debug("解密后的响应报文=[" + respMsg + "]");
        }
        byte[] sm3Value = SM3Utils.hash(respByte);
        byte[] signValueBytes = SM4Utils.encryptData_ECB(cntrKey,sm3Value);
        String sgnStr = Utils.encryptByBASE64(signValueBytes);

        boolean checkSignValue = sgnStr.equals(sgn);
        if (!checkSignValue)
            throw new SDKException(SDKExceptionEnums.CHERSA_ERROR);
        return respMsg;
    }

}
