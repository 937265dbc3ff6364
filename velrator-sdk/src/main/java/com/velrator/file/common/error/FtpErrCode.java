/*
 * Turns error codes into readable text for FtpException messages.
 */
package com.velrator.file.common.error;

import java.util.HashMap;
import java.util.Map;

/**
 * 文件传输错误码及其说明
 */
public class FtpErrCode {

	private static final Map<String, String> CODE_MSG = new HashMap<>();

	static {
		CODE_MSG.put("FTSE0001", "客户端配置加载失败");
		CODE_MSG.put("FTSE0002", "通讯异常");
		CODE_MSG.put("FTSE0003", "连接关闭异常");
		CODE_MSG.put("FTSE0004", "报文格式错误");
		CODE_MSG.put("FTSE0502", "远程文件不存在");
	}

	public static String getCodeMsg(String code) {
		String msg = CODE_MSG.get(code);
		// An unknown code is returned alone. A known one is joined to its text with a hyphen, so
		// FTSE0002 yields the code, "-" and its message.
		return msg == null ? code : code + "-" + msg;
	}

}
