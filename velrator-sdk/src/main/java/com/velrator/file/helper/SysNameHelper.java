/*
 * Looks up the mapped system name for sysName in the config's virtual system map.
 */
package com.velrator.file.helper;

import com.velrator.file.FtpClientConfig;

/**
 * 虚拟系统名映射
 */
public class SysNameHelper {

	/**
	 * @return 映射后的系统名, 无映射时为 null
	 */
	public static String map(FtpClientConfig config, String sysName) {
		return config.getVsysmap().get(sysName);
	}

}
