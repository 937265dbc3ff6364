/*
 * Encrypts and decrypts whole byte arrays with SM4 in ECB mode with PKCS7 padding, through
 * BouncyCastle.
 */
package com.velrator.sdk.gm.gmnew;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * SM4/ECB/PKCS7 加解密, 密钥16字节
 */
public class SM4Utils {

	private static final String ALGORITHM = "SM4/ECB/PKCS7Padding";

	private static final BouncyCastleProvider PROVIDER = new BouncyCastleProvider();

	public static byte[] encryptData_ECB(byte[] key, byte[] data) throws Exception {
		// Padding always adds 1 to 16 bytes, so both 20 bytes and 16 bytes of input become 32.
		return cipher(Cipher.ENCRYPT_MODE, key).doFinal(data);
	}

	public static byte[] decryptData_ECB(byte[] key, byte[] data) throws Exception {
		return cipher(Cipher.DECRYPT_MODE, key).doFinal(data);
	}

	private static Cipher cipher(int mode, byte[] key) throws Exception {
		// A new Cipher is made per call, so no cipher state carries between calls. init rejects a
		// key that is not 16 bytes.
		Cipher cipher = Cipher.getInstance(ALGORITHM, PROVIDER);
		cipher.init(mode, new SecretKeySpec(key, "SM4"));
		return cipher;
	}

}
