/*
 * Builds random keys from a 62-character alphanumeric alphabet using one shared SecureRandom.
 */
package com.velrator.sdk.aes.utils;

import java.security.SecureRandom;

/**
 * 随机密钥
 */
public class RandomKey {

	private static final byte[] CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz".getBytes();

	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * len个随机的可打印字符(字母数字), 可直接作SM4密钥或转为字符串
	 */
	public static byte[] getKey(int len) {
		byte[] key = new byte[len];
		for (int i = 0; i < len; i++) {
			// Each byte is an ASCII letter or digit chosen uniformly. A len of 16 gives an
			// SM4-sized key, and 0 gives an empty array.
			key[i] = CHARS[RANDOM.nextInt(CHARS.length)];
		}
		return key;
	}

}
