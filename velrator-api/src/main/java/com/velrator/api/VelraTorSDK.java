package com.velrator.api;

/**
 * SDK入口: 诊断信息输出
 *
 */
public class VelraTorSDK {

	/**
	 * 输出诊断信息 (类加载器每次加载类时调用, 不抛异常, 不经由其他类加载)
	 */
	public static void printMsg(String msg) {
		// Writes straight to System.out, so a caller can capture the output by swapping
		// System.out.
		System.out.println(msg);
	}

}
