/*
 * Base of every frame DTO. DtoStreamChunkHelper writes its JSON fields as the frame header and
 * sends fileCont as a separate content block.
 */
package com.velrator.file.common.dto;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.Data;
import lombok.ToString;

/**
 * 传输报文基类: 会话号及分片标志; 文件内容(fileCont)不进JSON报文头, 作为二进制部分随帧传送
 */
@Data
public class BaseDto {

	/** 服务端会话号 */
	private long nano;

	/** 最后一个分片 */
	private boolean lastChunk;

	/** 传输结束 */
	private boolean end;

	@ToString.Exclude
	@JSONField(serialize = false, deserialize = false)
	private byte[] fileCont;

}
