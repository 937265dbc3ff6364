/*
 * Forwarding authentication reply with the auth flag, error details and fileSavePath.
 */
package com.velrator.file.common.dto;

import lombok.Data;

/**
 * 文件转发认证应答
 */
@Data
public class FileTransAuthRspDto extends BaseDto {

	private boolean auth;
	private String errCode;
	private String errMsg;
	private String fileSavePath;

}
