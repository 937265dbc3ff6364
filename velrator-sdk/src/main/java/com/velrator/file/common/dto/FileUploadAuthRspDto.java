/*
 * Upload authentication reply with the auth flag or an error, piece and sleep values, and the
 * remote size and temporary file MD5 and name. It also carries routing, the target node and
 * node-list data.
 */
package com.velrator.file.common.dto;

import lombok.Data;

/**
 * 上传认证应答
 */
@Data
public class FileUploadAuthRspDto extends BaseDto {

	private boolean auth;
	private String errCode;
	private String errMsg;
	private int pieceNum;
	private int sleepTime;
	private long remoteFileSize;
	private String tmpFileMd5;
	private String routeSeq;
	private String tmpFileName;
	private String targetNodeAddr;
	private String nodeList;
	private String serverNodelistVersion;
	private String vsysmap;

}
