/*
 * Signs and verifies with SM3withSM2 through a BouncyCastle provider, and encrypts and decrypts
 * with the SM2 engine in C1C3C2 order. encrypt re-encodes the engine's raw output as a DER
 * sequence of x, y, C3 and C2, and decrypt rebuilds the raw form from that sequence, so the two
 * methods are inverses only through this encoding. The slicing assumes 32-byte coordinates and a
 * 32-byte C3, as on a 256-bit curve with SM3.
 */
package com.velrator.sdk.gm;

import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.jcajce.provider.asymmetric.util.ECUtil;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.BigIntegers;

/**
 * SM2签名(SM3withSM2, 默认用户ID, DER)与加解密; cipher text is the GM/T 0009 ASN.1 form
 * SEQUENCE { INTEGER x, INTEGER y, OCTET STRING C3, OCTET STRING C2 }, as the CFCA session produces.
 */
public class SM2Utils {

	private static final BouncyCastleProvider PROVIDER = new BouncyCastleProvider();

	public static byte[] signByPrivateKey(byte[] data, PrivateKey privateKey) throws Exception {
		Signature signature = Signature.getInstance("SM3withSM2", PROVIDER);
		signature.initSign(privateKey);
		signature.update(data);
		return signature.sign();
	}

	public static boolean verifyByPublicKey(byte[] data, PublicKey publicKey, byte[] sign) throws Exception {
		Signature signature = Signature.getInstance("SM3withSM2", PROVIDER);
		signature.initVerify(publicKey);
		signature.update(data);
		try {
			return signature.verify(sign);
		} catch (SignatureException e) {
			// Only a malformed signature maps to false; a key of the wrong type still throws from
			// initVerify.
			return false; // 签名值格式错误即验签失败
		}
	}

	public static byte[] encrypt(byte[] data, PublicKey publicKey) throws Exception {
		SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
		// A fresh SecureRandom supplies the ephemeral randomness, so encrypting the same data
		// twice gives different ciphertexts.
		engine.init(true, new ParametersWithRandom(ECUtil.generatePublicKeyParameter(publicKey), new SecureRandom()));
		// The raw output is 0x04, x, y, C3 then C2. A 10-byte input gives 1 + 32 + 32 + 32 + 10 =
		// 107 bytes, with C2 at offsets 97 to 106.
		byte[] c = engine.processBlock(data, 0, data.length);
		ASN1EncodableVector v = new ASN1EncodableVector();
		// BigInteger(1, ...) reads the coordinate as unsigned, so a high first bit does not make
		// it negative.
		v.add(new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(c, 1, 33))));
		v.add(new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(c, 33, 65))));
		v.add(new DEROctetString(Arrays.copyOfRange(c, 65, 97)));
		v.add(new DEROctetString(Arrays.copyOfRange(c, 97, c.length)));
		return new DERSequence(v).getEncoded();
	}

	public static byte[] decrypt(byte[] cipher, PrivateKey privateKey) throws Exception {
		ASN1Sequence s = ASN1Sequence.getInstance(cipher);
		// DER integers drop leading zero bytes, so each coordinate is padded back to 32 bytes and
		// prefixed with 0x04 before the engine sees it.
		byte[] c1 = Arrays.concatenate(new byte[] { 4 },
				BigIntegers.asUnsignedByteArray(32, ASN1Integer.getInstance(s.getObjectAt(0)).getValue()),
				BigIntegers.asUnsignedByteArray(32, ASN1Integer.getInstance(s.getObjectAt(1)).getValue()));
		byte[] c = Arrays.concatenate(c1, ASN1OctetString.getInstance(s.getObjectAt(2)).getOctets(),
				ASN1OctetString.getInstance(s.getObjectAt(3)).getOctets());
		SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
		engine.init(false, ECUtil.generatePrivateKeyParameter(privateKey));
		return engine.processBlock(c, 0, c.length);
	}

}
