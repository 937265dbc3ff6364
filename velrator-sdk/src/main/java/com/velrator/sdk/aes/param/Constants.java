/*
 * Defines string constants for the SDK's messages and crypto settings. They cover message field
 * names (Head, Data, Body, ScrtData, ScrtKey, ScrtSgn), request header names and values for JSON
 * content, and token and response code values. They also cover standard Java names for algorithms,
 * the AES cipher mode, keystore types and the SunX509 key manager algorithm. Every member is a
 * static final String set to a literal, so each is a compile-time constant. Classes that read one
 * get the value inlined when they are compiled and must be rebuilt if the value changes. Some
 * names share a value, such as MerchantAuthSDK_SUCCESS_CODE and SUCC_CODE, so either name gives
 * the same string.
 */
package com.velrator.sdk.aes.param;

/**
 * sdk公共参数
 *
 */
public class Constants {
    /**
     * AppKey
     */
    public static final String APP_Key = "APP_Key";
    /**
     * Token
     */
    public static final String APP_Token = "APP_Token";
    /**
     * IP地址
     */
    public static final String IP_Adr = "IP_Adr";
    /**
     * 交易渠道
     */
    public static final String Txn_ModDsc = "Txn_ModDsc";
    /**
     * URL地址
     */
    public static final String URI = "URI";
    /**
     * POST
     */

    public static final String POST = "POST";
    /**
     * MAC地址
     */
    public static final String MAC_Adr = "MAC_Adr";
    /**
     * 终端编号
     */
    public static final String Eqmt_ID_No = "Eqmt_ID_No";
    /**
     * 响应码描述
     */
    public static final String Txn_Rsp_Cd_Dsc = "Txn_Rsp_Cd_Dsc";
    /**
     * 响应信息
     */
    public static final String Txn_Rsp_Inf = "Txn_Rsp_Inf";
    /**
     * 产品版本号
     */
    public static final String PD_VNo = "PD_VNo";
    /**
     * API版本号
     */
    public static final String API_VNo = "API_VNo";
    /**
     * 收款方账号
     */
    public static final String RcvPrt_AccNo = "RcvPrt_AccNo";
    /**
     * 收款方商户号
     */
    public static final String Mrch_ID = "Mrch_ID";
    /**
     * 付款方账号
     */
    public static final String Pyr_AccNo = "Pyr_AccNo";
    /**
     * 收款金额
     */
    public static final String RcvPy_Amt = "RcvPy_Amt";
    /**
     * 产品编号
     */
    public static final String PRODUCT_ID = "productId";
    /**
     * 服务类型
     */
    public static final String SERVICE_ID = "serviceId";
    /**
     * 错误信息编号
     */
    public static final String Serial_No = "Serial_No";
    /**
     * 响应日期
     */
    public static final String Rsp_Dt = "Rsp_Dt";
    /**
     * 响应时间
     */
    public static final String Rsp_Tm = "Rsp_Tm";
    /**
     * 交易流水号
     */
    public static final String Rqs_Jrnl_No = "Rqs_Jrnl_No";

    /**
     * 默认编码
     */
    public static final String ENCODING_UTF8 = "UTF-8";

    /**
     * content-type:  用于输入类型
     */
    public static final String CONTENT_TYPE = "Content-Type";
    /**
     * CONTENT_JSON
     */
    public static final String CONTENT_JSON = "application/json";

    /**
     * 上送系统级参数json实体Head名称
     */
    public static final String TRAN_MESSAGE_HEAD_NAME = "Head";
    /**
     * 上送系统级参数json实体Data名称
     */
    public static final String TRAN_MESSAGE_DATA_NAME = "Data";
    /**
     * 上送系统级参数json实体Body名称
     */
    public static final String TRAN_MESSAGE_BODY_NAME = "Body";
    /**
     * 上送系统级参数json实体ScrtData名称
     */
    public static final String SCRT_TRAN_MESSAGE_DATA_NAME = "ScrtData";
    /**
     * 上送系统级参数json实体ScrtKey名称
     */
    public static final String SCRT_TRAN_MESSAGE_KEY_NAME = "ScrtKey";
    /**
     * 上送系统级参数json实体ScrtSgn名称
     */
    public static final String SCRT_TRAN_MESSAGE_SGN_NAME = "ScrtSgn";

    /**
     * CntrKey
     */
    public static final String CNTRSGNWRKSCRTKEY = "CntrKey";
    /**
     * SyncKey
     */
    public static final String SYNCWRKSCRTKEY = "SyncKey";
    /**
     * tokenExpirein
     */
    public static final String EXPIREIN_FIELD_NAME = "expirein";
    /**
     * tokenExpires
     */
    public static final String EXPIRES_FIELD_NAME = "expires";


    /**
     * startTime
     */
    public static final String STARTTIME_FIELD_NAME = "startTime";

    /**
     * updatetime
     */
    public static final String UPDATETIME_FIELD_NAME = "updatetime";

    /**
     * 商户sdk自动认证成功的返回码
     */
    public static final String MerchantAuthSDK_SUCCESS_CODE = "000000";

    /**
     * 商户sdk自动认证成功的返回信息
     */
    public static final String MerchantAuthSDK_SUCCESS_MSG = "商户服务端认证成功";

    /**
     * token失效
     */
    public static final String TOKEN_ERROR = "token失效";

    /**
     * 商户sdk系统错误码
     */
    public static final String SYS_RESP_CODE = "SYS_RESP_CODE";

    /**
     * 商户sdk系统错误返回信息
     */
    public static final String SYS_RESP_DESC = "SYS_RESP_DESC";

    /*------------------HttpUtil常量 -----------------------------*/
    /**
     * SSL
     */
    public static final String HTTPMANAGER_SSL = "SSL";

    /**
     * TLS
     */
    public static final String HTTPMANAGER_TLS = "TLS";

    /**
     * keystore
     */
    public static final String KEYSTORE_TYPE_PKCS12 = "PKCS12";

    /**
     * keystore JKS
     */
    public static final String KEYSTORE_TYPE_JKS = "JKS";


    /**
     * KEYSTORE_ALGORITHM_SUN
     */
    public static final String KEYSTORE_ALGORITHM_SUN = "SunX509";


    /**
     * AES加密模式
     */
    public static final String AES_MODE = "AES/CBC/PKCS5Padding";
    /**
     * SHA256WITHRSA验签摘要算法
     */
    public static final String SHA256WITHRSA = "SHA256withRSA";
    /**
     * SHA256验签摘要算法
     */
    public static final String SHA256 = "SHA-256";
    /**
     * AES加密算法
     */
    public static final String AES = "AES";
    /**
     * RSA加密算法
     */
    public static final String RSA = "RSA";

    /**
     * token无效错误码
     */
    public static final String TOKEN_INVALID_ER_CODE = "OPN0100003";
    /**
     * token即将无效错误码
     */
    public static final String TOKEN_NEAR_INVALID_ER_CODE = "OPN0100014";

    /**
     * 成功交易错误码
     */
    public static final String SUCC_CODE = "000000";

    /**
     * 用户目录系统属性名
     */
    public static final String USER_DIR_OLD = "user.dir";
    /**
     * Two system property names sit side by side here. USER_DIR_OLD is "user.dir", the standard
     * JVM property that holds the working directory. USER_DIR_DEFAULT is an SDK-specific name that
     * the JVM does not set on its own, so it has a value only when one is supplied, for example
     * with -Dnbsdk.user.dir on the command line or with System.setProperty at run time. Reading an
     * unset property through System.getProperty returns null.
     */
    public static final String USER_DIR_DEFAULT = "nbsdk.user.dir";

}
