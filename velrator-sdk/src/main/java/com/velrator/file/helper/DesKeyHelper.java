/*
 * Derives content keys from a seed and a password MD5: the 32 hex characters of MD5(seq +
 * passwdMd5) are parsed into 16 bytes, of which DES takes the first 8 and SM4 takes all.
 */
package com.velrator.file.helper;

import java.util.Arrays;
import java.util.HexFormat;

import com.velrator.file.common.utils.MD5Util;

/**
 * 文件内容密钥: MD5(随机种子 + 密码MD5) 的16字节摘要(与认证密码的拼接顺序相反, 故不能由其推出);
 * DES 取前8字节, SM4 取全部16字节
 */
public class DesKeyHelper {

	public static byte[] convert(String passwdMd5, String seq) {
		return Arrays.copyOf(digest(passwdMd5, seq), 8);
	}

	public static byte[] sm4Key(String passwdMd5, String seq) {
		return digest(passwdMd5, seq);
	}

	private static byte[] digest(String passwdMd5, String seq) {
		// The seed comes first in the hashed string, so swapping the arguments gives a different
		// key.
		return HexFormat.of().parseHex(MD5Util.md5(seq + passwdMd5));
	}

}
