/*
 * Stand-in for the CFCA SADK (relocated as nbcb.cfca.sadk), which cannot be had: only the members the SDK
 * calls, backed by BouncyCastle. Every method takes and returns raw bytes (cipher text, DER signatures);
 * the SDK does all Base64 itself.
 */
package nbcb.cfca.sadk.util;

import java.security.PrivateKey;
import java.security.PublicKey;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import nbcb.cfca.sadk.algorithm.common.PKIException;
import nbcb.cfca.sadk.lib.crypto.Session;

/**
 * PKCS#1 style raw signature: SM3withSM2 (default user ID), DER (r, s) bytes.
 */
public class Signature {

	private static final BouncyCastleProvider PROVIDER = new BouncyCastleProvider();

	public byte[] p1SignMessage(String alg, byte[] data, PrivateKey key, Session session) throws PKIException {
		try {
			java.security.Signature signature = signature(alg);
			signature.initSign(key);
			signature.update(data);
			return signature.sign();
		} catch (PKIException e) {
			throw e;
		} catch (Exception e) {
			throw new PKIException("sign failed", e);
		}
	}

	public boolean p1VerifyMessage(String alg, byte[] data, byte[] sign, PublicKey key, Session session) throws PKIException {
		try {
			java.security.Signature signature = signature(alg);
			signature.initVerify(key);
			signature.update(data);
			return signature.verify(sign);
		} catch (PKIException e) {
			throw e;
		} catch (java.security.SignatureException e) {
			return false; // 签名值格式错误即验签失败
		} catch (Exception e) {
			throw new PKIException("verify failed", e);
		}
	}

	private static java.security.Signature signature(String alg) throws Exception {
		if (!"sm3WithSM2Encryption".equalsIgnoreCase(alg) && !"SM3withSM2".equalsIgnoreCase(alg)) {
			throw new PKIException("unsupported algorithm: " + alg);
		}
		return java.security.Signature.getInstance("SM3withSM2", PROVIDER);
	}

}
