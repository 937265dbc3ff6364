package com.velrator.system.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.velrator.sdk.aes.param.LogConstants;

/**
 * SDK日志
 */
public class LoggerManager {

	/**SDK运行日志*/
	public static final Logger nbsdkLogger = LoggerFactory.getLogger(LogConstants.LOGGER_COM_VELRATOR + ".nbsdk");

	/**调试日志*/
	public static final Logger debugLogger = LoggerFactory.getLogger(LogConstants.LOGGER_COM_VELRATOR + ".debug");

	/**异常日志*/
	public static final Logger exceptionLogger = LoggerFactory.getLogger(LogConstants.LOGGER_COM_VELRATOR + ".exception");

}
