/*
 * Node-table entry, parsed from the server's JSON, giving a name, host and port.
 */
package com.velrator.file.common.model;

import java.io.Serializable;

import lombok.Data;

/**
 * 数据节点: 名称及文件服务地址
 */
@Data
public class Node implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;

	private String ip;

	private int ftpServPort;

}
