/*
 * Listing request with remoreFileDir, maxFileNum and subFlag.
 */
package com.velrator.file.common.dto;

import lombok.Data;

/**
 * 目录列表请求
 */
@Data
public class FileListReqDto extends BaseDto {

	private String remoreFileDir;
	private int maxFileNum;
	private boolean subFlag;

}
