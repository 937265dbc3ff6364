/*
 * Stand-in for the CFCA SADK (relocated as nbcb.cfca.sadk), which cannot be had: only the members the SDK
 * calls, backed by BouncyCastle. Every method takes and returns raw bytes (cipher text, DER signatures);
 * the SDK does all Base64 itself.
 */
package nbcb.cfca.sadk.algorithm.common;

/**
 * 密码运算异常
 */
public class PKIException extends Exception {

	private static final long serialVersionUID = 1L;

	public PKIException(String message) {
		super(message);
	}

	public PKIException(String message, Throwable cause) {
		super(message, cause);
	}

}
