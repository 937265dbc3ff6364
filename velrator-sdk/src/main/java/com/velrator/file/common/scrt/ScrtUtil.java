/*
 * Converts strings to and from Base64 text of their 3DES-encrypted UTF-8 bytes under one built-in
 * key. Passing encryptEsb output to decryptEsb gives back the original string.
 */
package com.velrator.file.common.scrt;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 本地敏感字段(配置文件中的MD5, "${3DES}"密码)的3DES加解密, 固定密钥, 结果为Base64
 */
public class ScrtUtil {

	private static final String ALGORITHM = "DESede/ECB/PKCS5Padding";

	/**
	 * DESede needs a 24-byte key, so this value must keep that length.
	 */
	private static final byte[] KEY = "velrator-file-esb-3des-k".getBytes(StandardCharsets.US_ASCII);

	/** null 原样返回 */
	public static String encryptEsb(String text) {
		if (text == null) {
			return null;
		}
		byte[] b = cipher(Cipher.ENCRYPT_MODE, text.getBytes(StandardCharsets.UTF_8));
		return Base64.getEncoder().encodeToString(b);
	}

	/** null 原样返回 */
	public static String decryptEsb(String text) {
		if (text == null) {
			return null;
		}
		// trim tolerates whitespace around the text. Malformed Base64 fails in the decoder, and
		// bad padding fails in cipher; both throw IllegalArgumentException.
		return new String(cipher(Cipher.DECRYPT_MODE, Base64.getDecoder().decode(text.trim())), StandardCharsets.UTF_8);
	}

	private static byte[] cipher(int mode, byte[] data) {
		try {
			Cipher cipher = Cipher.getInstance(ALGORITHM);
			cipher.init(mode, new SecretKeySpec(KEY, "DESede"));
			return cipher.doFinal(data);
		} catch (Exception e) {
			throw new IllegalArgumentException("3DES加解密失败", e);
		}
	}

}
