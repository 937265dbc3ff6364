package com.velrator.api;

import java.io.Serializable;
import java.util.HashMap;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 请求载体:表单文件体的POST POJO
 *
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class RequestFileData implements Serializable {
    /**
     * 待上传文件本地路径，与localFileArray至少得填一个
     */
    private String localFilePath;
    
    /**
     * 待上传文件的byte数组，与localFilePath至少得填一个
     */
    private byte[] localFileArray;
    
    /**
     * 上传后文件的远程名称，可不填，默认不变
     */
    private String remoteFileName;
    
    /**
     * 接口服务码
     */
    private String tranCode;
    
    /**
     * 接口调用唯一号（交易代码不同可为空）
     */
    private String uid;
    
    /**
     * 自定义报文头
     */
    private HashMap<String, String> customHeaders;
}
