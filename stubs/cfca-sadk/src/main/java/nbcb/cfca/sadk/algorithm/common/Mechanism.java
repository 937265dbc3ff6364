/*
 * Stand-in for the CFCA SADK (relocated as nbcb.cfca.sadk), which cannot be had: only the members the SDK
 * calls, backed by BouncyCastle. Every method takes and returns raw bytes (cipher text, DER signatures);
 * the SDK does all Base64 itself.
 */
package nbcb.cfca.sadk.algorithm.common;

/**
 * 算法机制: 携带算法名称 ("SM2" 或 SM4_ECB)
 */
public class Mechanism {

	public static final String SM4_ECB = "SM4/ECB/PKCS7Padding";

	private final String mechanismType;

	public Mechanism(String mechanismType) {
		this.mechanismType = mechanismType;
	}

	public String getMechanismType() {
		return mechanismType;
	}

}
