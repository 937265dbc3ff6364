package com.velrator.file.common.chunk;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 分片帧头标志, 接收方从 DTO 的 isLastChunk()/isEnd() 取回
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ChunkConfig {

	/** 最后一个分片 */
	private boolean lastChunk;

	/** 传输结束 */
	private boolean end;

}
