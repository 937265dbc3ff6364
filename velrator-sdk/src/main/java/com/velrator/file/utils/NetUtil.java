/*
 * Tells whether an ip string belongs to a network interface on this machine.
 */
package com.velrator.file.utils;

import java.net.InetAddress;
import java.net.NetworkInterface;

/**
 * 网络工具
 */
public class NetUtil {

	/**
	 * @return ip 是否为本机网卡上的地址
	 */
	public static boolean checkLocalIp(String ip) {
		try {
			// Any failure, such as an unresolvable name, is treated as not local.
			return NetworkInterface.getByInetAddress(InetAddress.getByName(ip)) != null;
		} catch (Exception e) {
			return false;
		}
	}

}
