/*
 * Turns a JSON configuration object into settings beans held in two static maps. readAPIConf walks
 * the "api" array: it checks the required fields, fills defaults, builds a KeyStoreFactory for
 * each ApiConfigBean and stores the bean under its appKey. readFileConf walks the "file" array the
 * same way into FileConfigBean entries keyed by uid. Neither reader clears its map, so repeated
 * calls add to or replace earlier entries, and recyleConfig removes one key from both maps.
 * Whenever a config object is logged, the shared hideSecret filter masks the secret fields.
 */
package com.velrator.sdk.aes.param;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.ValueFilter;
import com.velrator.sdk.aes.exception.SDKException;
import com.velrator.sdk.aes.utils.CommonUtil;
import com.velrator.sdk.aes.utils.LocalAddressUtil;
import com.velrator.system.logging.LoggerManager;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;

/**
 * 解析配置文件，加载配置信息
 *
 */

public class ConfigFile {
    public static boolean LOGENABLE = true;
    private static final String defaultPublicFileUrl = "https://file.openbank.example/openbank/api";  //https接口
    private static final String defaultPublicUrl = "https://api.openbank.example/openbank/api";  //https接口
    private static final int defaultConnectTimeout = 10000; //10000ms--10s
    private static final int defaultReadTimeout = 30000; //30000ms--30s
    private static final String defaultMerchantName = "";    //商户名称
    private static final String defaultSubMerchantName = "";    //二级商户名称
    private static final String defaultSubMerchantId = "";      //二级商户在聚合平台的唯一标识
    private static final boolean defaultIsProxy = false; //默认不使用代理
    private static final String defaultProxyIp = "";
    private static final int defaultProxyPort = 80;
    private static final String fileDefaultPublicFileUrl = "https://file.openbank.example";
    private static final int fileDefaultConnectTimeout = 8;
    /**
     * This is evaluated once, when the class is initialised, so it holds the address found at load
     * time; readFileConf looks the address up again for each entry instead of reusing this value.
     */
    private static final String fileDefaultClientIp = LocalAddressUtil.getIpAddress();
    private static final String fileDefaultApiVersion = "1.7.9.1";
    // 日志中不输出密码与私钥内容（非证书模式下 merchantPrivateKeyPath 即私钥内容）
    private static final ValueFilter hideSecret = (object, name, value) ->
            "merchantPrivateKeyPwd".equals(name) || "passwd".equals(name) || "merchantPrivateKeyPath".equals(name) ? "******" : value;


    /**
     * 初始化 Map<String,ApiConfigBean>   key为appkey
     */
    public static volatile Map<String, ApiConfigBean> apiConfigBeanMap = new TreeMap<String, ApiConfigBean>();

    /**
     * 初始化 Map<String,FileConfigBean>   key为file上送标志，专用于文件服务地址接口
     */
    public static volatile Map<String, FileConfigBean> fileConfigBeanMap = new TreeMap<String, FileConfigBean>();


    /**
     * 初始化配置文件
     * @param config    配置文件信息
     * @return   是否读取成功
     * @throws SDKException
     */
    public static boolean readAPIConf(JSONObject config) throws SDKException, KeyManagementException, NoSuchAlgorithmException {
        // A null config returns false rather than throwing. Only problems inside the array entries
        // escape as exceptions.
        if (config == null) {
            LoggerManager.nbsdkLogger.error("读取API配置信息异常,配置为null");
            return false;
        }
        // Logged through hideSecret, so merchantPrivateKeyPwd, passwd and merchantPrivateKeyPath
        // print as ****** and every other value prints as given.
        LoggerManager.nbsdkLogger.debug("解析配置信息:{}", JSON.toJSONString(config, hideSecret));
        // An absent "api" key and an explicit null value both fall to the else branch and return
        // false.
        if (config.containsKey("api") && null != config.get("api")) {
            Object api = config.get("api");
            if (!(api instanceof JSONArray)) {
                LoggerManager.nbsdkLogger.error("读取基础配置信息异常,API配置格式异常,非jsonArray");
                return false;
            }

            // Any exception from one entry stops the loop and is logged and rethrown. Entries
            // already put into apiConfigBeanMap, by this call or earlier ones, remain there.
            try {
                JSONArray apiConf = (JSONArray) api;
                Iterator<Object> iterator = apiConf.stream().iterator();
                while (iterator.hasNext()) {
                    // Each array element must be a JSON object. Any other element makes this cast
                    // fail with ClassCastException, which goes through the catch below.
                    JSONObject dataConf = (JSONObject) iterator.next();
                    LoggerManager.nbsdkLogger.debug("读取配置:{}", JSON.toJSONString(dataConf, hideSecret));
                    //appKey
                    String appKey = dataConf.getString("appKey");
                    LoggerManager.nbsdkLogger.debug("读取配置appKey:{}", appKey);
                    if (CommonUtil.isEmpty(appKey)) {
                        LoggerManager.nbsdkLogger.debug("缺少唯一标志appKey，跳过读取");
                        // This throws rather than skipping, so one entry without an appKey ends
                        // the whole read.
                        throw new IllegalArgumentException("缺少唯一标志appKey");
                    }
                    ApiConfigBean apiConfigBean = new ApiConfigBean();
                    apiConfigBean.setAppKey(appKey);
                    //platfromPublicKeyPath
                    String platfromPublicKeyPath = dataConf.getString("platfromPublicKeyPath");
                    if (CommonUtil.isEmpty(platfromPublicKeyPath)) {
                        LoggerManager.nbsdkLogger.debug("缺少关键配置platfromPublicKeyPath，跳过读取");
                        throw new IllegalArgumentException("缺少关键配置platfromPublicKeyPath");
                    }
                    apiConfigBean.setPlateformPublicKeyPath(platfromPublicKeyPath);
                    //merchantPrivateKeyPath
                    String merchantPrivateKeyPath = dataConf.getString("merchantPrivateKeyPath");
                    if (CommonUtil.isEmpty(merchantPrivateKeyPath)) {
                        LoggerManager.nbsdkLogger.debug("缺少关键配置merchantPrivateKeyPath，跳过读取");
                        throw new IllegalArgumentException("缺少关键配置merchantPrivateKeyPath");
                    }
                    apiConfigBean.setMerchantPrivateKeyPath(merchantPrivateKeyPath);
                    //isProxy
                    if (dataConf.containsKey("isProxy")) {
                        // getBooleanValue yields false for a null value, so "isProxy": null means
                        // no proxy.
                        boolean isProxy = dataConf.getBooleanValue("isProxy");
                        LoggerManager.nbsdkLogger.debug("读取配置isProxy:{}", isProxy);
                        apiConfigBean.setProxy(isProxy);
                    } else {
                        apiConfigBean.setProxy(defaultIsProxy);
                    }
                    //proxyIp
                    if (apiConfigBean.isProxy()) {
                        String proxyIp = dataConf.getString("proxyIp");
                        if (CommonUtil.isEmpty(proxyIp)) {
                            LoggerManager.nbsdkLogger.debug("代理模式开关为true，缺少关键配置proxyIp，跳过读取");
                            throw new IllegalArgumentException("代理模式开关为true，缺少关键配置proxyIp");
                        }
                        apiConfigBean.setProxyIp(proxyIp);
                        //proxyPort
                        if (dataConf.containsKey("proxyPort")) {
                            int proxyPort = dataConf.getIntValue("proxyPort");
                            apiConfigBean.setProxyPort(proxyPort);
                        } else {
                            LoggerManager.nbsdkLogger.debug("代理模式开关为true，缺少关键配置proxyIp，跳过读取");
                            throw new IllegalArgumentException("代理模式开关为true，缺少关键配置proxyIp");
                        }
                    }

                    //publicUrl
                    String publicUrl = dataConf.getString("publicUrl");
                    apiConfigBean.setPublicUrl(CommonUtil.isEmpty(publicUrl) ? defaultPublicUrl : publicUrl);
                    //publicFileUrl
                    String publicFileUrl = dataConf.getString("publicFileUrl");
                    apiConfigBean.setFileUrl(CommonUtil.isEmpty(publicFileUrl) ? defaultPublicFileUrl : publicFileUrl);
                    //connectTimeout
                    int connectTimeout = dataConf.getIntValue("connectTimeout");
                    apiConfigBean.setConnectTimeout(CommonUtil.isEmpty(dataConf.getString("connectTimeout")) ? defaultConnectTimeout : connectTimeout);
                    //readTimeout
                    int readTimeout = dataConf.getIntValue("readTimeout");
                    // Same rule as connectTimeout: an absent readTimeout gives 30000 ms.
                    apiConfigBean.setReadTimeout(CommonUtil.isEmpty(dataConf.getString("readTimeout")) ? defaultReadTimeout : readTimeout);
                    String merchantName = dataConf.getString("merchantName");
                    apiConfigBean.setMerchantName(CommonUtil.isEmpty(merchantName) ? defaultMerchantName : merchantName);
                    String subMerchantName = dataConf.getString("subMerchantName");
                    apiConfigBean.setSubMerchantName(CommonUtil.isEmpty(subMerchantName) ? defaultSubMerchantName : subMerchantName);
                    String subMerchantId = dataConf.getString("subMerchantId");
                    apiConfigBean.setSubMerchantId(CommonUtil.isEmpty(subMerchantId) ? defaultSubMerchantId : subMerchantId);
                    //certed
                    if (dataConf.containsKey("certed")) {
                        boolean certed = dataConf.getBoolean("certed");
                        apiConfigBean.setCerted(certed);
                    }
                    //CertModeSc
                    apiConfigBean.setCertModesc(apiConfigBean.isCerted() ? Version.TXN_MODDSC : "java");
                    //是否采用CFCA方式，读取商户私钥密钥
                    if (apiConfigBean.isCerted()) {
                        // Certificate mode requires a non-empty private-key password; without one
                        // the read throws.
                        String merchantPrivateKeyPwd = dataConf.getString("merchantPrivateKeyPwd"); //商户私钥密码
                        if (CommonUtil.isEmpty(merchantPrivateKeyPwd)) {
                            {
                                LoggerManager.nbsdkLogger.debug("缺少关键配置merchantPrivateKeyPath，跳过读取");
                                throw new IllegalArgumentException("缺少关键配置merchantPrivateKeyPath");
                            }
                        }
                        apiConfigBean.setMerchantPrivateKeyPwd(merchantPrivateKeyPwd);
                    }
                    //keyStoreFactory
                    KeyStoreFactory keyStoreFactory = new KeyStoreFactory(apiConfigBean.isCerted(),apiConfigBean.getMerchantPrivateKeyPath()
                            ,apiConfigBean.getMerchantPrivateKeyPwd(),apiConfigBean.getPlateformPublicKeyPath());
                    // The factory is built from fields checked above, so this step must come after
                    // the certed and password steps. Outside certificate mode, the password passed
                    // is whatever the bean already holds, because it is not set here.
                    apiConfigBean.setKeyStoreFactory(keyStoreFactory);
                    LoggerManager.nbsdkLogger.debug("单条配置读取成功appKey:{}  config:{}", appKey, apiConfigBean.toString());
                    // The bean is stored only after every check has passed, so a failing entry is
                    // never put in the map. A repeated appKey replaces the earlier bean.
                    apiConfigBeanMap.put(apiConfigBean.getAppKey(), apiConfigBean);
                    LoggerManager.nbsdkLogger.debug("当前容器渠道信息个数为: {}", apiConfigBeanMap.size());
                }
                //判断是否至少读取到一条用户配置
                if (apiConfigBeanMap.size() < 1) {
                    LoggerManager.nbsdkLogger.debug("无用户配置读取成功，请检查配置文件信息");
                    return false;
                }
                LoggerManager.nbsdkLogger.debug("用户api配置读取成功...");
                return true;
            } catch (Exception e) {
                LoggerManager.nbsdkLogger.error("解析配置失败,迭代数组异常", e);
                // Rethrowing the caught Exception compiles because Java's precise rethrow limits
                // it to the exceptions the try block can actually throw.
                throw e;
            }
        } else {
            LoggerManager.nbsdkLogger.error("读取API配置信息异常,配置信息API为null");
            return false;
        }
    }

    /**
     * 初始化配置文件 专用于文件服务
     *
     * @param config    配置文件信息
     * @return   是否读取成功
     */
    public static boolean readFileConf(JSONObject config) {
        if (config == null) {
            LoggerManager.nbsdkLogger.error("读取file配置信息异常,配置为null");
            return false;
        }
        LoggerManager.nbsdkLogger.debug("解析配置信息:{}", JSON.toJSONString(config, hideSecret));
        if (config.containsKey("file") && null != config.get("file")) {
            Object file = config.get("file");
            if (!(file instanceof JSONArray)) {
                LoggerManager.nbsdkLogger.error("读取基础配置信息异常,file配置格式异常,非jsonArray");
                return false;
            }

            // As in readAPIConf, one bad entry aborts the read. The try body throws only unchecked
            // exceptions, which lets the rethrow below stand without a throws clause.
            try {
                JSONArray fileConf = (JSONArray) file;
                Iterator<Object> iterator = fileConf.stream().iterator();
                while (iterator.hasNext()) {
                    JSONObject dataConf = (JSONObject) iterator.next();
                    //uid
                    String uid = dataConf.getString("uid");
                    if (StringUtils.isEmpty(uid)) {
                        LoggerManager.nbsdkLogger.debug("缺少唯一标志uid，跳过读取");
                        throw new IllegalArgumentException("缺少唯一标志uid");
                    }
                    FileConfigBean fileConfigBean = new FileConfigBean();
                    fileConfigBean.setUid(uid);
                    //passwd
                    String passwd = dataConf.getString("passwd");
                    // Both uid and passwd are required; an empty value throws and ends the read.
                    if (StringUtils.isEmpty(passwd)) {
                        LoggerManager.nbsdkLogger.debug("缺少唯一标志passwd，跳过读取");
                        throw new IllegalArgumentException("缺少唯一标志passwd");
                    }
                    fileConfigBean.setPasswd(passwd);
                    //publicFileUrl
                    String publicFileUrl = dataConf.getString("publicFileUrl");
                    fileConfigBean.setPublicFileUrl(StringUtils.isEmpty(publicFileUrl) ? fileDefaultPublicFileUrl : publicFileUrl);
                    //isProxy
                    if (dataConf.containsKey("isProxy") && dataConf.getBoolean("isProxy")) {
                        fileConfigBean.setProxy(dataConf.getBoolean("isProxy"));
                        fileConfigBean.setProxyIp(dataConf.getString("proxyIp"));
                        fileConfigBean.setProxyPort(dataConf.getIntValue("proxyPort"));
                    }
                    //connectTimeout
                    if (dataConf.containsKey("connectTimeout")) {
                        fileConfigBean.setConnectTimeout(dataConf.getIntValue("connectTimeout"));
                    }
                    //readTimeout
                    if (dataConf.containsKey("readTimeout")) {
                        fileConfigBean.setReadTimeout(dataConf.getIntValue("readTimeout"));
                    }
                    //clientIp
                    String clientIp = dataConf.getString("clientIp");
                    clientIp = StringUtils.isEmpty(clientIp) || "127.0.0.1".equalsIgnoreCase(clientIp) ?
                            LocalAddressUtil.getIpAddress() : clientIp;
                    fileConfigBean.setClientIp(clientIp);
                    //apiVersion
                    String apiVersion = dataConf.getString("apiVersion");
                    fileConfigBean.setApiVersion(StringUtils.isEmpty(apiVersion) ? fileDefaultApiVersion : apiVersion);
                    // Logged with hideSecret, so passwd prints as ******.
                    LoggerManager.nbsdkLogger.debug("单条配置读取成功appKey:{}  config:{}", uid, JSON.toJSONString(fileConfigBean, hideSecret));
                    // Keyed by uid, so a repeated uid replaces the earlier bean. The map is shared
                    // by all calls.
                    fileConfigBeanMap.put(fileConfigBean.getUid(), fileConfigBean);
                    LoggerManager.nbsdkLogger.debug("当前容器渠道信息个数为: {}", fileConfigBeanMap.size());
                }
                //判断是否至少读取到一条用户配置
                if (fileConfigBeanMap.size() < 1) {
                    LoggerManager.nbsdkLogger.debug("无用户配置读取成功，请检查配置文件信息");
                    return false;
                }
                LoggerManager.nbsdkLogger.debug("用户file配置读取成功...");
                return true;
            } catch (Exception e) {
                LoggerManager.nbsdkLogger.error("解析配置失败,迭代数组异常", e);
                throw e;
            }
        } else {
            LoggerManager.nbsdkLogger.error("读取file配置信息异常,配置信息file为null");
            return false;
        }
    }

    /**
     * 删除读取的配置信息
     *
     * @param appKeyOrUid  appKey或uid
     */
    public static void recyleConfig(String appKeyOrUid) {
        // The API bean is cleaned before it is dropped from its map. The file map is cleared of
        // the same key unconditionally, since remove on an absent key does nothing, so one
        // identifier used as both an appKey and a uid is removed from both maps.
        if (apiConfigBeanMap.containsKey(appKeyOrUid)) {
            ApiConfigBean apiConfigBean = apiConfigBeanMap.get(appKeyOrUid);
            apiConfigBean.clean();
            apiConfigBeanMap.remove(appKeyOrUid);
        }
        fileConfigBeanMap.remove(appKeyOrUid);
        LoggerManager.nbsdkLogger.debug("已删除配置信息: {}", appKeyOrUid);
    }
}
