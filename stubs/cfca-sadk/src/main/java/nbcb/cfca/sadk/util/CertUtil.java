/*
 * Stand-in for the CFCA SADK (relocated as nbcb.cfca.sadk), which cannot be had: only the members the SDK
 * calls, backed by BouncyCastle. Every method takes and returns raw bytes (cipher text, DER signatures);
 * the SDK does all Base64 itself.
 */
package nbcb.cfca.sadk.util;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.openssl.PEMParser;

import nbcb.cfca.sadk.algorithm.common.PKIException;
import nbcb.cfca.sadk.x509.certificate.X509Cert;

/**
 * Reads the certificate held in the merchant SM2 key file (format: see KeyUtil).
 */
public class CertUtil {

	public static X509Cert getCertFromSM2(InputStream in) throws PKIException {
		try (PEMParser parser = new PEMParser(new InputStreamReader(in, StandardCharsets.US_ASCII))) {
			for (Object o = parser.readObject(); o != null; o = parser.readObject()) {
				if (o instanceof X509CertificateHolder) {
					return new X509Cert(new ByteArrayInputStream(((X509CertificateHolder) o).getEncoded()));
				}
			}
		} catch (Exception e) {
			throw new PKIException("read SM2 key file failed", e);
		}
		throw new PKIException("no certificate in SM2 key file");
	}

}
