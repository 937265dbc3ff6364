/*
 * Download authentication reply with the auth flag or an error, piece and sleep values, file size,
 * version and temporary MD5. It also carries the target node and node-list data.
 */
package com.velrator.file.common.dto;

import lombok.Data;

/**
 * 下载认证应答
 */
@Data
public class FileDownloadAuthRspDto extends BaseDto {

	private boolean auth;
	private String errCode;
	private String errMsg;
	private int pieceNum;
	private int sleepTime;
	private boolean pack;
	private long fileSize;
	private long fileVersion;
	private String tmpMd5;
	private String targetNodeAddr;
	private boolean fileExists;
	private String nodeList;
	private String serverNodelistVersion;
	private String vsysmap;

}
