/*
 * Provides a null-or-empty string test and an exact, case-sensitive test for whether a key is in a
 * string array; a null key is never found.
 */
package com.velrator.sdk.aes.utils;

/**
 * 通用工具
 */
public class CommonUtil {

	public static boolean isEmpty(String str) {
		return str == null || str.isEmpty();
	}

	public static boolean isContains(String key, String[] arr) {
		for (String s : arr) {
			if (s.equals(key)) {
				return true;
			}
		}
		return false;
	}

}
