/*
 * Stand-in for the CFCA SADK (relocated as nbcb.cfca.sadk), which cannot be had: only the members the SDK
 * calls, backed by BouncyCastle. Every method takes and returns raw bytes (cipher text, DER signatures);
 * the SDK does all Base64 itself.
 */
package nbcb.cfca.sadk.util;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;

import nbcb.cfca.sadk.algorithm.common.PKIException;

/**
 * Reads the merchant SM2 key file. The stand-in's key file format is PEM text holding
 * "-----BEGIN ENCRYPTED PRIVATE KEY-----" (password-encrypted PKCS#8 SM2 private key) and
 * "-----BEGIN CERTIFICATE-----" (the merchant's X.509 certificate, see CertUtil), in any order.
 */
public class KeyUtil {

	private static final BouncyCastleProvider PROVIDER = new BouncyCastleProvider();

	public static PrivateKey getPrivateKeyFromSM2(InputStream in, String pwd) throws PKIException {
		try (PEMParser parser = new PEMParser(new InputStreamReader(in, StandardCharsets.US_ASCII))) {
			for (Object o = parser.readObject(); o != null; o = parser.readObject()) {
				if (o instanceof PKCS8EncryptedPrivateKeyInfo) {
					PKCS8EncryptedPrivateKeyInfo info = (PKCS8EncryptedPrivateKeyInfo) o;
					return new JcaPEMKeyConverter().setProvider(PROVIDER).getPrivateKey(info.decryptPrivateKeyInfo(
							new JceOpenSSLPKCS8DecryptorProviderBuilder().setProvider(PROVIDER).build(pwd.toCharArray())));
				}
			}
		} catch (Exception e) {
			throw new PKIException("read SM2 key file failed", e);
		}
		throw new PKIException("no encrypted private key in SM2 key file");
	}

}
