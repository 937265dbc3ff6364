package com.velrator.api;

import java.io.Serializable;

import lombok.Data;

/**
 * 请求报文
 *
 */
@Data
public class SDKRequest implements Serializable {
    /**
     * 请求头
     */
    private RequestHead head;
}
