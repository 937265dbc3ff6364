/*
 * Upload chunk reply with pieceNum, sleepTime and filePath.
 */
package com.velrator.file.common.dto;

import lombok.Data;

/**
 * 上传数据应答
 */
@Data
public class FileUploadDataRspDto extends BaseDto {

	private int pieceNum;
	private int sleepTime;
	private String filePath;

}
