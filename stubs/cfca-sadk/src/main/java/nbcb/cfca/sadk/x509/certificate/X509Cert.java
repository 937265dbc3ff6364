/*
 * Stand-in for the CFCA SADK (relocated as nbcb.cfca.sadk), which cannot be had: only the members the SDK
 * calls, backed by BouncyCastle. Every method takes and returns raw bytes (cipher text, DER signatures);
 * the SDK does all Base64 itself.
 */
package nbcb.cfca.sadk.x509.certificate;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import nbcb.cfca.sadk.algorithm.common.PKIException;

/**
 * X.509 certificate read from DER, PEM or bare Base64 text; the public key is a BouncyCastle SM2 key.
 */
public class X509Cert {

	private static final BouncyCastleProvider PROVIDER = new BouncyCastleProvider();

	private final X509Certificate certificate;

	public X509Cert(InputStream in) throws PKIException {
		try {
			byte[] b = in.readAllBytes();
			if (b.length > 0 && b[0] != 0x30 && b[0] != '-') {
				b = Base64.getMimeDecoder().decode(b);
			}
			certificate = (X509Certificate) CertificateFactory.getInstance("X.509", PROVIDER)
					.generateCertificate(new ByteArrayInputStream(b));
		} catch (Exception e) {
			throw new PKIException("read certificate failed", e);
		}
		if (certificate == null) {
			throw new PKIException("no certificate");
		}
	}

	public PublicKey getPublicKey() {
		return certificate.getPublicKey();
	}

	/**
	 * 证书序列号, lower-case hex without leading zeros
	 */
	public String getStringSerialNumber() {
		return certificate.getSerialNumber().toString(16);
	}

}
