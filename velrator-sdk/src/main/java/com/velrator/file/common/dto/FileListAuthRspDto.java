/*
 * Listing authentication reply with the auth flag, error details and the target node address.
 */
package com.velrator.file.common.dto;

import lombok.Data;

/**
 * 目录列表认证应答
 */
@Data
public class FileListAuthRspDto extends BaseDto {

	private boolean auth;
	private String errCode;
	private String errMsg;
	private String targetNodeAddr;

}
