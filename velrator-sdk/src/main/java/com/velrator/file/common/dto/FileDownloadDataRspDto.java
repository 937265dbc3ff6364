/*
 * Download chunk reply with piece and security settings, lengths and an MD5 beside the content
 * bytes.
 */
package com.velrator.file.common.dto;

import lombok.Data;

/**
 * 下载数据应答, 文件内容见 getFileCont()
 */
@Data
public class FileDownloadDataRspDto extends BaseDto {

	private int pieceNum;
	private int sleepTime;
	private boolean scrt;
	private String compressMode;
	private int readLen;
	private int contLen;
	private String md5;

}
