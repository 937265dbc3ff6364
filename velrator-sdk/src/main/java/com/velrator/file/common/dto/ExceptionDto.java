/*
 * Error reply that carries the server's error code and message in the header.
 */
package com.velrator.file.common.dto;

import lombok.Data;

/**
 * 服务端异常应答(可替代任一应答)
 */
@Data
public class ExceptionDto extends BaseDto {

	private String errCode;
	private String errMsg;

}
