/*
 * Credentials, file names, tranCode and byClient sent to authenticate a forwarding transfer.
 */
package com.velrator.file.common.dto;

import lombok.Data;

/**
 * 文件转发认证请求
 */
@Data
public class FileTransAuthReqDto extends BaseDto {

	private String apiVersion;
	private String uid;
	private String passwd;
	private String fileName;
	private String clientFileName;
	private String tranCode;
	private boolean byClient;

}
