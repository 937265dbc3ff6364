/*
 * First frame from the server; seq holds the per-connection seed.
 */
package com.velrator.file.common.dto;

import lombok.Data;

/**
 * 连接建立后服务端首先发送: 会话号及随机种子
 */
@Data
public class InitDto extends BaseDto {

	private String seq;

}
