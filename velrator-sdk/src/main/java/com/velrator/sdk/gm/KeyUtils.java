/*
 * Turns Base64 key text into SM2 keys through the BouncyCastle EC key factory. The decoder is the
 * MIME one, so line breaks in the key text are ignored.
 */
package com.velrator.sdk.gm;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * 由密钥内容(非路径)生成SM2密钥: 私钥为Base64的PKCS#8 DER, 公钥为Base64的X.509 SubjectPublicKeyInfo DER
 */
public class KeyUtils {

	private static final BouncyCastleProvider PROVIDER = new BouncyCastleProvider();

	public static PrivateKey createPrivateKey(String key) throws Exception {
		// Bad Base64, or DER that is not PKCS#8, surfaces as an exception rather than a null key.
		return KeyFactory.getInstance("EC", PROVIDER).generatePrivate(new PKCS8EncodedKeySpec(Utils.decryptByBASE64(key)));
	}

	public static PublicKey createPublicKey(String key) throws Exception {
		return KeyFactory.getInstance("EC", PROVIDER).generatePublic(new X509EncodedKeySpec(Utils.decryptByBASE64(key)));
	}

}
