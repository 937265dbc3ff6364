package com.velrator.sdk.aes.param;

import lombok.Data;

import java.io.Serializable;

/**
 * 文件服务配置, key为uid
 */
@Data
public class FileConfigBean implements Serializable {

    /**
     * 唯一标志
     */
    private String uid;

    /**
     * 密码
     */
    private String passwd;

    /**
     * 文件服务地址
     */
    private String publicFileUrl;

    /**
     * 代理开关
     */
    private boolean proxy;

    /**
     * 代理服务器ip地址
     */
    private String proxyIp;

    /**
     * 代理服务器端口号
     */
    private int proxyPort;

    /**
     * 连接超时时间(ms), 未配置时与API配置默认值一致
     */
    private int connectTimeout = 10000;

    /**
     * 返回超时时间(ms), 未配置时与API配置默认值一致
     */
    private int readTimeout = 30000;

    /**
     * 客户端ip
     */
    private String clientIp;

    /**
     * 接口版本号
     */
    private String apiVersion;

}
