/*
 * Holds the logger name prefix, default log pattern, size, path and retention values, and the
 * nbsdk.sdk.log.* property key names for history, path, pattern, file size and total size cap.
 */
package com.velrator.sdk.aes.param;

public class LogConstants {
	
	/**琥珀产品日志*/
	public static final String LOGGER_COM_VELRATOR = "com.velrator";
	
	/**nbsdk日志常量*/
	public static String NBSDK_LOG_DEFAULT_PATTERN = "%-80(%-47(%date %-16([%X{flowNo}]) --- %5.5level) [%F:%L]) %.-5120msg%n";
	/**
	 * These defaults are public and non-final, so any code can reassign them at runtime.
	 */
	public static int NBSDK_LOG_DEFAULT_FILESIZE = 50;
	public static String NBSDK_LOG_DEFAULT_LOGPATH = "./nbsdk/logs";
	public static int NBSDK_LOG_DEFAULT_MAXHISTORY = 7;
	public static int NBSDK_LOG_DEFAULT_TOTALSIZECAP = 5;
	
	public final static String NBSDK_LOG_HISTORY = "nbsdk.sdk.log.history";
	public final static String NBSDK_LOG_PATH = "nbsdk.sdk.log.path";
	public final static String NBSDK_LOG_PATTERN = "nbsdk.sdk.log.pattern";
	public final static String NBSDK_LOG_FILESIZE = "nbsdk.sdk.log.fileSize";
	public final static String NBSDK_LOG_TOTALSIZECAP = "nbsdk.sdk.log.totalSizeCap";
	
}
