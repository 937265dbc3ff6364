/*
 * Credentials, client details and remoreFileDir sent to authenticate a directory listing.
 */
package com.velrator.file.common.dto;

import lombok.Data;

/**
 * 目录列表认证请求
 */
@Data
public class FileListAuthReqDto extends BaseDto {

	private String uid;
	private String passwd;
	private String tranCode;
	private String compressMode;
	private boolean byClient;
	private String clientIp;
	private String remoreFileDir;

}
