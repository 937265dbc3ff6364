/*
 * Writes a received DTO to the debug log as its simple class name and its fastjson serialization.
 */
package com.velrator.file.helper;

import com.alibaba.fastjson.JSON;
import com.velrator.file.common.dto.BaseDto;
import com.velrator.system.logging.LoggerManager;

/**
 * 调试日志中打印收到的报文(不含文件内容)
 */
public class DtoPrintHelper {

	public static void print(BaseDto dto) {
		// The check skips the cost of serialization entirely when debug logging is off.
		if (LoggerManager.debugLogger.isDebugEnabled()) {
			LoggerManager.debugLogger.debug("{}:{}", dto.getClass().getSimpleName(), JSON.toJSONString(dto));
		}
	}

}
