/*
 * Header fields sent to authenticate a download. They cover credentials, source and target names,
 * the client's node-list version and virtual-system map, the compression mode, and propPosition.
 */
package com.velrator.file.common.dto;

import lombok.Data;

/**
 * 下载认证请求
 */
@Data
public class FileDownloadAuthReqDto extends BaseDto {

	private String apiVersion;
	private String uid;
	private String passwd;
	private String sysname;
	private String fileName;
	private String clientFileName;
	private String tranCode;
	private String clientNodelistVersion;
	private String vsysmap;
	private String targetSysname;
	private String targetFileName;
	private String mountNodeName;
	private String compressMode;
	private boolean byClient;
	private String clientIp;
	private long propPosition;

}
