/*
 * Request for the node table, sending credentials, sysname and the client's current node-list
 * version.
 */
package com.velrator.file.common.dto;

import lombok.Data;

/**
 * 节点列表请求
 */
@Data
public class NodeListReqDto extends BaseDto {

	private String apiVersion;
	private String uid;
	private String passwd;
	private String sysname;
	private String clientNodelistVersion;

}
