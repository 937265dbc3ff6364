/*
 * Listing reply; callers must parse fileList themselves because it arrives as a plain string.
 */
package com.velrator.file.common.dto;

import lombok.Data;

/**
 * 目录列表应答: fileList 为远程文件路径的JSON数组
 */
@Data
public class FileListRspDto extends BaseDto {

	private String fileList;

}
