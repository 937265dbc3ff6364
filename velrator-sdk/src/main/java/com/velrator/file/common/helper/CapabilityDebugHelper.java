/*
 * Logs a timing mark at debug level as capability#mark#epochMillis, so two marks can be paired to
 * measure elapsed time.
 */
package com.velrator.file.common.helper;

import com.velrator.system.logging.LoggerManager;

/**
 * 性能调试: 记录打点名称及当前时间(毫秒)
 */
public class CapabilityDebugHelper {

	public static void markCurrTime(String mark) {
		LoggerManager.debugLogger.debug("capability#{}#{}", mark, System.currentTimeMillis());
	}

}
