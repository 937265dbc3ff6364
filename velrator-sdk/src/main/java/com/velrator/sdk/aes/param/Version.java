/*
 * Holds the SDK version string, an SDK identifier tag and the update notes as constants.
 */
package com.velrator.sdk.aes.param;

/**
 * 版本信息
 */
public class Version {
	
	/**
	 * 版本
	 */
	public static final String VERSION = "1.7.9.1";
	
	public static final String TXN_MODDSC = "java-CFCA"; //SDK标识

	// @format:off
	public static final String[] UPDATE_INFO = { "升级依赖版本", "已知bug优化" };
	// @format:on 
}
