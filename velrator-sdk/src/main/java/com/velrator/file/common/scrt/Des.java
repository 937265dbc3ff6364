/*
 * Encrypts and decrypts whole byte arrays with a fresh cipher for each call.
 */
package com.velrator.file.common.scrt;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 文件内容DES加解密(DES/ECB/PKCS5Padding, 密钥8字节)
 */
public class Des {

	private static final String ALGORITHM = "DES/ECB/PKCS5Padding";

	public static byte[] encryptDES(byte[] data, byte[] key) throws Exception {
		return cipher(Cipher.ENCRYPT_MODE, key).doFinal(data);
	}

	public static byte[] decryptDES(byte[] data, byte[] key) throws Exception {
		return cipher(Cipher.DECRYPT_MODE, key).doFinal(data);
	}

	private static Cipher cipher(int mode, byte[] key) throws Exception {
		Cipher cipher = Cipher.getInstance(ALGORITHM);
		// PKCS5 padding always adds 1 to 8 bytes. So 10 input bytes encrypt to 16, and 16 encrypt
		// to 24.
		cipher.init(mode, new SecretKeySpec(key, "DES"));
		return cipher;
	}

}
