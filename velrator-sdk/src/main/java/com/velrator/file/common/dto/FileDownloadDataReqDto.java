/*
 * Chunk request for a download from a byte position. The one-argument constructor sets only
 * position and leaves every other field at its default.
 */
package com.velrator.file.common.dto;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 下载数据请求(空请求为下载完成后的报告帧)
 */
@Data
@NoArgsConstructor
public class FileDownloadDataReqDto extends BaseDto {

	private long position;
	private boolean byClient;
	private boolean scrt;
	private String compressMode;
	private int pieceNum;
	private String encryptionMode;

	public FileDownloadDataReqDto(long position) {
		this.position = position;
	}

}
