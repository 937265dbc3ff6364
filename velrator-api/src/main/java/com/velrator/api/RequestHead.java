package com.velrator.api;

import java.io.Serializable;

import lombok.Data;

/**
 * 请求头
 *
 */
@Data
public class RequestHead implements Serializable {
    /**
     * 请求流水号
     */
    private String rqsJrnlNo;
}
