package com.velrator.api;

import java.io.Serializable;

import lombok.Data;

/**
 * 响应头
 *
 */
@Data
public class ResponseHead implements Serializable {
    /**
     * 请求流水号
     */
    private String rqsJrnlNo;

    /**
     * 响应码
     */
    private String rspCode;

    /**
     * 响应信息
     */
    private String rspMsg;
}
