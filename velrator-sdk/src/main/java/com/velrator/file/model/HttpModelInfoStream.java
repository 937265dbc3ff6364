/*
 * Lombok data holder with getters, setters and both constructors for the four per-request
 * connection fields. An int port defaults to 0 when unset.
 */
package com.velrator.file.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 单次请求覆盖的文件服务连接参数(见 CheckParamUtil.configDtoHandler):
 * 空值/端口0表示沿用配置; password 以 "${3DES}" 开头时为密文
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class HttpModelInfoStream {

	private String serverIp;
	private int port;
	private String userName;
	private String password;

}
