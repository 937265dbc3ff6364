/*
 * One upload chunk: the header carries position, length, resume, compression, encryption and scrt
 * settings plus its MD5, and the inherited fileCont carries the content.
 */
package com.velrator.file.common.dto;

import lombok.Data;

/**
 * 上传数据请求, 文件内容由 fileCont(byte[]) 设置
 */
@Data
public class FileUploadDataReqDto extends BaseDto {

	private boolean byClient;
	private boolean sync;
	private long position;
	private boolean resumeFlag;
	private int readLen;
	private boolean piece;
	private String compressMode;
	private String encryptionMode;
	private boolean scrt;
	private String md5;

	/**
	 * Fluent form of setFileCont that returns this.
	 */
	public FileUploadDataReqDto fileCont(byte[] fileCont) {
		setFileCont(fileCont);
		return this;
	}

}
