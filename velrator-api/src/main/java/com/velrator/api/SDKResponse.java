package com.velrator.api;

import java.io.Serializable;
import java.util.Map;

import lombok.Data;

/**
 * 响应报文
 *
 */
@Data
public class SDKResponse implements Serializable {
    /**
     * 响应头
     */
    private ResponseHead head;

    /**
     * 响应数据
     */
    private Map<String, Object> data;
}
