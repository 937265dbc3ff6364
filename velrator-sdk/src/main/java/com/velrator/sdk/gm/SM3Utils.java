/*
 * Computes the 32-byte SM3 digest of a byte array with BouncyCastle, without any signer identity
 * prefix.
 */
package com.velrator.sdk.gm;

import org.bouncycastle.crypto.digests.SM3Digest;

/**
 * SM3摘要 (32字节, 不含Z值)
 */
public class SM3Utils {

	public static byte[] hash(byte[] data) {
		SM3Digest digest = new SM3Digest();
		digest.update(data, 0, data.length);
		byte[] out = new byte[digest.getDigestSize()];
		digest.doFinal(out, 0);
		return out;
	}

}
