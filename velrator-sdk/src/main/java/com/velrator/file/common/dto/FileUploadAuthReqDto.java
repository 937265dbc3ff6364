/*
 * Header fields sent to authenticate an upload. They cover credentials, source and target names,
 * rename and dontRoute flags, the client's node-list version and map, compression, scrt and pack
 * flags, and the total fileSize.
 */
package com.velrator.file.common.dto;

import lombok.Data;

/**
 * 上传认证请求
 */
@Data
public class FileUploadAuthReqDto extends BaseDto {

	private String apiVersion;
	private String uid;
	private String passwd;
	private String sysname;
	private String fileName;
	private String clientFileName;
	private boolean fileRename;
	private String tranCode;
	private String clientNodelistVersion;
	private String lastRemoteFileName;
	private String vsysmap;
	private String targetSysname;
	private String targetFileName;
	private boolean scrt;
	private String compressMode;
	private boolean pack;
	private long fileSize;
	private boolean dontRoute;
	private boolean byClient;
	private String clientIp;

}
