/*
 * Stand-in for the CFCA SADK (relocated as nbcb.cfca.sadk), which cannot be had: only the members the SDK
 * calls, backed by BouncyCastle. Every method takes and returns raw bytes (cipher text, DER signatures);
 * the SDK does all Base64 itself.
 */
package nbcb.cfca.sadk.util;

import java.math.BigInteger;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;

import javax.crypto.Cipher;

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

import nbcb.cfca.sadk.algorithm.common.Mechanism;
import nbcb.cfca.sadk.algorithm.common.PKIException;
import nbcb.cfca.sadk.lib.crypto.Session;

/**
 * 加解密: SM4/ECB/PKCS7 with a 16-byte "SM4" key, or SM2 to a public key with the cipher text as
 * GM/T 0009 ASN.1 SEQUENCE { INTEGER x, INTEGER y, OCTET STRING C3, OCTET STRING C2 }.
 */
public class EncryptUtil {

	private static final BouncyCastleProvider PROVIDER = new BouncyCastleProvider();

	public static byte[] encrypt(Mechanism mechanism, Key key, byte[] data, Session session) throws PKIException {
		try {
			if ("SM2".equals(mechanism.getMechanismType())) {
				SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
				engine.init(true, new ParametersWithRandom(ECUtil.generatePublicKeyParameter((PublicKey) key), new SecureRandom()));
				byte[] c = engine.processBlock(data, 0, data.length);
				ASN1EncodableVector v = new ASN1EncodableVector();
				v.add(new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(c, 1, 33))));
				v.add(new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(c, 33, 65))));
				v.add(new DEROctetString(Arrays.copyOfRange(c, 65, 97)));
				v.add(new DEROctetString(Arrays.copyOfRange(c, 97, c.length)));
				return new DERSequence(v).getEncoded();
			}
			return sm4(Cipher.ENCRYPT_MODE, mechanism, key, data);
		} catch (PKIException e) {
			throw e;
		} catch (Exception e) {
			throw new PKIException("encrypt failed", e);
		}
	}

	public static byte[] decrypt(Mechanism mechanism, Key key, byte[] data, Session session) throws PKIException {
		try {
			if ("SM2".equals(mechanism.getMechanismType())) {
				ASN1Sequence s = ASN1Sequence.getInstance(data);
				byte[] c1 = Arrays.concatenate(new byte[] { 4 },
						BigIntegers.asUnsignedByteArray(32, ASN1Integer.getInstance(s.getObjectAt(0)).getValue()),
						BigIntegers.asUnsignedByteArray(32, ASN1Integer.getInstance(s.getObjectAt(1)).getValue()));
				byte[] c = Arrays.concatenate(c1, ASN1OctetString.getInstance(s.getObjectAt(2)).getOctets(),
						ASN1OctetString.getInstance(s.getObjectAt(3)).getOctets());
				SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
				engine.init(false, ECUtil.generatePrivateKeyParameter((PrivateKey) key));
				return engine.processBlock(c, 0, c.length);
			}
			return sm4(Cipher.DECRYPT_MODE, mechanism, key, data);
		} catch (PKIException e) {
			throw e;
		} catch (Exception e) {
			throw new PKIException("decrypt failed", e);
		}
	}

	private static byte[] sm4(int mode, Mechanism mechanism, Key key, byte[] data) throws Exception {
		if (!Mechanism.SM4_ECB.equals(mechanism.getMechanismType())) {
			throw new PKIException("unsupported mechanism: " + mechanism.getMechanismType());
		}
		Cipher cipher = Cipher.getInstance(Mechanism.SM4_ECB, PROVIDER);
		cipher.init(mode, key);
		return cipher.doFinal(data);
	}

}
