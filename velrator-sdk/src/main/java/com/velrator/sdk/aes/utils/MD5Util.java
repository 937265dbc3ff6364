/*
 * Hashes a string's UTF-8 bytes with the JDK MD5 digest and formats the 16 bytes as 32 lowercase
 * hex characters.
 */
package com.velrator.sdk.aes.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;

/**
 * MD5摘要
 */
public class MD5Util {

	/**
	 * 字符串(UTF-8)的MD5, 32位小写十六进制
	 */
	public static String getMsgDigestStr(String str) throws Exception {
		return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8)));
	}

}
