/*
 * Stand-in for the CFCA SADK (relocated as nbcb.cfca.sadk), which cannot be had: only the members the SDK
 * calls, backed by BouncyCastle. Every method takes and returns raw bytes (cipher text, DER signatures);
 * the SDK does all Base64 itself.
 */
package nbcb.cfca.sadk.lib.crypto;

import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import nbcb.cfca.sadk.algorithm.common.PKIException;

/**
 * 密码设备入口: only the software device "JSOFT_LIB" exists; initialize is idempotent.
 */
public class JCrypto {

	public static final String JSOFT_LIB = "JSOFT_LIB";

	private static final JCrypto INSTANCE = new JCrypto();

	private volatile boolean initialized;

	private JCrypto() {
	}

	public static JCrypto getInstance() {
		return INSTANCE;
	}

	public synchronized boolean initialize(String deviceName, Object param) throws PKIException {
		checkDevice(deviceName);
		if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
			Security.addProvider(new BouncyCastleProvider());
		}
		initialized = true;
		return true;
	}

	public Session openSession(String deviceName) throws PKIException {
		checkDevice(deviceName);
		if (!initialized) {
			throw new PKIException("device not initialized: " + deviceName);
		}
		return new SoftSession();
	}

	private static void checkDevice(String deviceName) throws PKIException {
		if (!JSOFT_LIB.equals(deviceName)) {
			throw new PKIException("unsupported device: " + deviceName);
		}
	}

	private static class SoftSession implements Session {
	}

}
