package com.velrator.file.common.dto;

import lombok.Data;

/**
 * 节点列表应答: nodesData 为 {系统名:[节点]} 的JSON, vsysmap 为 {虚拟系统名:系统名} 的JSON
 */
@Data
public class NodeListRspDto extends BaseDto {

	private boolean auth;
	private String errCode;
	private String errMsg;
	/**
	 * Both JSON fields stay raw strings here; parsing them is left to the caller.
	 */
	private String nodesData;
	private String serverNodelistVersion;
	private String vsysmap;

}
