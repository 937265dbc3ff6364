/*
 * Finds this host's first usable IPv4 address and the MAC address of the interface carrying it.
 * Both methods swallow every exception and fall back to a fixed value.
 */
package com.velrator.sdk.aes.utils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * 本机地址; never throws (used in static initializers)
 */
public class LocalAddressUtil {

	/**
	 * 第一个启用的非回环IPv4地址, 没有时为 127.0.0.1
	 */
	public static String getIpAddress() {
		try {
			// Interfaces and their addresses are taken in enumeration order, so with several
			// network cards the result depends on that order. IPv6 addresses are passed over.
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (ni.isUp() && !ni.isLoopback()) {
					for (InetAddress a : Collections.list(ni.getInetAddresses())) {
						if (a instanceof Inet4Address) {
							return a.getHostAddress();
						}
					}
				}
			}
		} catch (Exception e) {
			// 取不到时使用回环地址
		}
		return "127.0.0.1";
	}

	/**
	 * 该地址所在网卡的MAC, 形如 AA-BB-CC-DD-EE-FF; 没有时为空串
	 */
	public static String getMacAddress() {
		try {
			// getMacAddress calls getIpAddress again, so it matches the interface that method
			// picks at call time.
			NetworkInterface ni = NetworkInterface.getByInetAddress(InetAddress.getByName(getIpAddress()));
			byte[] mac = ni == null ? null : ni.getHardwareAddress();
			StringBuilder sb = new StringBuilder();
			for (int i = 0; mac != null && i < mac.length; i++) {
				// %02X prints two uppercase digits even for negative bytes, so 0x0A and 0xFF give
				// 0A and FF. A null interface or hardware address leaves the string empty.
				sb.append(i == 0 ? "" : "-").append(String.format("%02X", mac[i]));
			}
			return sb.toString();
		} catch (Exception e) {
			return "";
		}
	}

}
