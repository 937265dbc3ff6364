/*
 * Holds the client's API settings (app key, service URLs, key paths and password, merchant
 * identity, timeouts and proxy) in a serializable bean whose accessors come from Lombok. clean()
 * hands teardown to the attached KeyStoreFactory, and the hand-written toString is used for
 * logging.
 */
package com.velrator.sdk.aes.param;

import com.velrator.system.logging.LoggerManager;
import lombok.Data;

import java.io.Serializable;

@Data
public class ApiConfigBean implements Serializable {

    /**
     * 应用的key
     */
    public String appKey;

    /**
     * 公网域名地址
     */
    public String publicUrl;

    /**
     * 文件服务地址
     */
    public String fileUrl;

    /**
     * 平台公钥路径
     */
    public String plateformPublicKeyPath;

    /**
     * 商户私钥路径
     */
    public String merchantPrivateKeyPath;

    /**
     * 商户私钥密码
     */
    public String merchantPrivateKeyPwd;

    /**
     * 连接超时时间
     */
    public int connectTimeout;

    /**
     * 返回超时时间
     */
    public int readTimeout;

    /**
     * 商户名称
     */
    public String merchantName;
    /**
     * 子商户名称
     */
    public String subMerchantName;

    /**
     * 子商户id
     */
    public String subMerchantId;

    /**
     * 代理开关
     */
    public boolean proxy;

    /**
     * 代理服务器ip地址
     */
    public String proxyIp;

    /**
     * 代理服务器端口号
     */
    public int proxyPort;
    /**
     * 是否开启校验
     * 默认开启
     */
    public boolean certed = true;

    /**
     * Being private, this is reached only through the generated getter and setter; toString leaves
     * it out.
     */
    private String certModesc;

    public KeyStoreFactory keyStoreFactory;

    /**
     * keyStoreFactory must be set first, or this throws NullPointerException; the debug line is
     * logged only if clean() returns normally.
     */
    public void clean() {
        this.keyStoreFactory.clean();
        LoggerManager.nbsdkLogger.debug("clean keyStore info finish");
    }

    /**
     * fileUrl is also left out; with certed false the key path prints as "******", and a null
     * keyStoreFactory prints as "null".
     */
    @Override
    public String toString() {
        // The merchant private key password is left out, and so is the key path outside
        // certificate mode, where it holds the private key itself.
        return "ApiConfigBean{appKey='" + appKey + '\''
                + ", publicUrl='" + publicUrl + '\''
                + ", plateformPublicKeyPath='" + plateformPublicKeyPath + '\''
                + ", merchantPrivateKeyPath='" + (certed ? merchantPrivateKeyPath : "******") + '\''
                + ", connectTimeout=" + connectTimeout
                + ", readTimeout=" + readTimeout
                + ", merchantName='" + merchantName + '\''
                + ", subMerchantName='" + subMerchantName + '\''
                + ", subMerchantId='" + subMerchantId + '\''
                + ", proxy=" + proxy
                + ", proxyIp='" + proxyIp + '\''
                + ", proxyPort=" + proxyPort
                + ", certed=" + certed
                + ", keyStoreFactory=" + keyStoreFactory
                + '}';
    }

}
