/*
 * Stand-in for the CFCA SADK (relocated as nbcb.cfca.sadk), which cannot be had: only the members the SDK
 * calls, backed by BouncyCastle. Every method takes and returns raw bytes (cipher text, DER signatures);
 * the SDK does all Base64 itself.
 */
package nbcb.cfca.sadk.util;

import org.bouncycastle.crypto.digests.SM3Digest;

import nbcb.cfca.sadk.lib.crypto.Session;

/**
 * 摘要
 */
public class HashUtil {

	/**
	 * Plain SM3 digest (32 bytes) without the SM2 Z value.
	 */
	public static byte[] SM3HashDataWithoutZValue(byte[] data, Session session) {
		SM3Digest digest = new SM3Digest();
		digest.update(data, 0, data.length);
		byte[] out = new byte[digest.getDigestSize()];
		digest.doFinal(out, 0);
		return out;
	}

}
