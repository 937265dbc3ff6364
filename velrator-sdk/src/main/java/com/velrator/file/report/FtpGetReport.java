/*
 * Lombok data holder recording one download attempt on one node: its identity, the connection and
 * authentication outcome, whether the file existed and was fetched, error details and update
 * flags.
 */
package com.velrator.file.report;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 一次下载在一个节点上的结果
 */
@Data
@NoArgsConstructor
public class FtpGetReport {

	private String nodeName;
	private String ip;
	private int port;
	private long nano;
	private boolean sussConnect;
	private boolean auth;
	private boolean fileExists;
	private boolean sussGetFile;
	private String errCode;
	private String errMsg;
	/** 需要升级客户端API版本 */
	private boolean toUpdateApiVersion;
	/** 1: 需要重新加载节点表 */
	private int updateDataNodeListResult;

	/**
	 * Sets only the node identity; every outcome flag starts false, counters start at 0 and error
	 * fields start null.
	 */
	public FtpGetReport(String nodeName, String ip, int port) {
		this.nodeName = nodeName;
		this.ip = ip;
		this.port = port;
	}

}
