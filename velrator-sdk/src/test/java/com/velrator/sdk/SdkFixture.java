/*
 * Builds shared test material once per JVM: two SM2 key pairs, a temporary PEM key file, and a DER
 * certificate for the platform key. The PEM key file holds the merchant's password-encrypted
 * private key followed by a self-signed certificate. Tests register API settings through apiEntry,
 * conf and load, which point either at those files (cert mode) or at Base64 key encodings. The
 * tests then play the gateway with openSm2, openSym, symReply and approveReply, which rebuild the
 * wire envelopes with SM2, SM3 and SM4. Static fields initialize in order before the static block,
 * so MER and PLAT exist when the files are written. PayReq, PayResp and PayBean make up a minimal
 * business bean for the request services.
 */
package com.velrator.sdk;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringWriter;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PKCS8Generator;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.openssl.jcajce.JcaPKCS8Generator;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8EncryptorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.velrator.sdk.aes.param.ApiConfigBean;
import com.velrator.sdk.aes.param.ConfigFile;
import com.velrator.sdk.aes.verify.CheckValue;
import com.velrator.sdk.gm.SM2Utils;
import com.velrator.sdk.gm.SM3Utils;
import com.velrator.sdk.gm.Utils;
import com.velrator.sdk.gm.gmnew.SM4Utils;

import lombok.Getter;
import lombok.Setter;

/**
 * Run-time keys, key files and certificates, API settings, and the gateway side of the exchanges.
 */
public class SdkFixture {

	/**
	 * Declared before MER and PLAT because sm2() reads it while they are initialized; placed below
	 * them it would still be null at that point.
	 */
	static final BouncyCastleProvider BC = new BouncyCastleProvider();
	public static final String PWD = "merchant-pwd";
	/**
	 * Serial of the merchant certificate; the tests expect the configured merchant serial number
	 * to be the MD5 digest string of its hex form, SERIAL.toString(16).
	 */
	public static final BigInteger SERIAL = new BigInteger("1a2b3c4d", 16);
	/**
	 * MER is the pair whose private key the SDK signs with; PLAT is the pair whose public key the
	 * SDK encrypts to, and tests keep PLAT's private key to open requests and sign replies as the
	 * gateway.
	 */
	public static final KeyPair MER = sm2(), PLAT = sm2();
	/**
	 * Blank finals assigned only in the static block; a failure there is rethrown as
	 * IllegalStateException, so the class fails to initialize instead of leaving them unset.
	 */
	public static final Path KEY_FILE, CER_FILE;

	static {
		try {
			Path dir = Files.createTempDirectory("sdk-keys");
			KEY_FILE = dir.resolve("merchant.sm2");
			CER_FILE = dir.resolve("platform.cer");
			StringWriter sw = new StringWriter();
			try (JcaPEMWriter w = new JcaPEMWriter(sw)) {
				// The key file is PEM text: first the merchant private key as an
				// AES-256-CBC-encrypted PKCS#8 block under PWD, then the merchant certificate
				// carrying SERIAL, which cert-mode loading reads the serial from.
				w.writeObject(new JcaPKCS8Generator(MER.getPrivate(), new JceOpenSSLPKCS8EncryptorBuilder(PKCS8Generator.AES_256_CBC)
						.setProvider(BC).setPassword(PWD.toCharArray()).build()));
				w.writeObject(cert(MER, SERIAL));
			}
			Files.writeString(KEY_FILE, sw.toString());
			// The platform certificate is written as raw DER bytes rather than PEM, with serial
			// ten so it differs from the merchant's.
			Files.write(CER_FILE, cert(PLAT, BigInteger.TEN).getEncoded());
			// deleteOnExit deletes in reverse order of registration, so both files go before their
			// directory, which must be empty to be removed.
			KEY_FILE.toFile().deleteOnExit();
			CER_FILE.toFile().deleteOnExit();
			dir.toFile().deleteOnExit();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Each call generates a fresh EC pair on the named SM2 curve through the Bouncy Castle
	 * provider, so keys differ on every run.
	 */
	static KeyPair sm2() {
		try {
			KeyPairGenerator g = KeyPairGenerator.getInstance("EC", BC);
			g.initialize(new ECGenParameterSpec("sm2p256v1"));
			return g.generateKeyPair();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Self-signed: subject and issuer are the same name and the pair's own private key signs with
	 * SM3withSM2. Validity runs from one hour (3600000 ms) before now to one day (86400000 ms)
	 * after, so a small clock difference can't make it not yet valid.
	 */
	static X509Certificate cert(KeyPair kp, BigInteger serial) throws Exception {
		X500Name name = new X500Name("CN=test-" + serial);
		long now = System.currentTimeMillis();
		return new JcaX509CertificateConverter().setProvider(BC).getCertificate(new JcaX509v3CertificateBuilder(name, serial,
				new Date(now - 3600_000), new Date(now + 86400_000), name, kp.getPublic())
				.build(new JcaContentSignerBuilder("SM3withSM2").setProvider(BC).build(kp.getPrivate())));
	}

	/** one "api" entry in either mode */
	public static JSONObject apiEntry(String appKey, boolean certed) {
		JSONObject e = new JSONObject();
		e.put("appKey", appKey);
		e.put("certed", certed);
		// In cert mode the entry holds the two file paths plus the key password; otherwise the
		// same key names carry Base64 of the encoded keys themselves, PKCS#8 for the private key
		// and X.509 for the public key.
		if (certed) {
			e.put("merchantPrivateKeyPath", KEY_FILE.toString());
			e.put("merchantPrivateKeyPwd", PWD);
			e.put("platfromPublicKeyPath", CER_FILE.toString());
		} else {
			e.put("merchantPrivateKeyPath", Utils.encryptByBASE64(MER.getPrivate().getEncoded()));
			e.put("platfromPublicKeyPath", Utils.encryptByBASE64(PLAT.getPublic().getEncoded()));
		}
		return e;
	}

	/**
	 * Wraps one entry in a single-element array under the given name, e.g. conf("api", e) gives
	 * {"api":[e]}.
	 */
	public static JSONObject conf(String name, JSONObject entry) {
		JSONArray arr = new JSONArray();
		arr.add(entry);
		JSONObject conf = new JSONObject();
		conf.put(name, arr);
		return conf;
	}

	/** loads the settings through ConfigFile and returns the registered bean */
	public static ApiConfigBean load(String appKey, boolean certed) throws Exception {
		// Registers into the static ConfigFile.apiConfigBeanMap shared by all tests; callers must
		// pass the appKey to ConfigFile.recyleConfig when done so later tests don't find it.
		assertTrue(ConfigFile.readAPIConf(conf("api", apiEntry(appKey, certed))));
		return ConfigFile.apiConfigBeanMap.get(appKey);
	}

	static String b64(byte[] b) {
		return Utils.encryptByBASE64(b);
	}

	static byte[] unb64(String s) {
		return Utils.decryptByBASE64(s);
	}

	/** gateway: opens {"ScrtData","ScrtKey"} whose random key is SM2-encrypted to the platform */
	public static String openSm2(String msg, PrivateKey priv) throws Exception {
		JSONObject m = JSONObject.parseObject(msg);
		// Reverses the SM2 envelope: SM2-decrypt the Base64 ScrtKey with the platform key to get
		// the random SM4 key, then SM4-ECB-decrypt ScrtData with it and read the result as UTF-8.
		byte[] rk = SM2Utils.decrypt(unb64(m.getString("ScrtKey")), priv);
		return new String(SM4Utils.decryptData_ECB(rk, unb64(m.getString("ScrtData"))), StandardCharsets.UTF_8);
	}

	/** gateway: opens {"ScrtSgn","ScrtData","ScrtKey"} of the symmetric scheme, checking the signature */
	public static String openSym(String msg, byte[] cntrKey, byte[] syncKey) throws Exception {
		JSONObject m = JSONObject.parseObject(msg);
		// Two layers: the random key is itself SM4-encrypted under syncKey and the data under the
		// random key. The signature check recomputes SM4-ECB(cntrKey, SM3(plain)) and compares its
		// Base64 text with ScrtSgn.
		byte[] rk = SM4Utils.decryptData_ECB(syncKey, unb64(m.getString("ScrtKey")));
		byte[] data = SM4Utils.decryptData_ECB(rk, unb64(m.getString("ScrtData")));
		assertTrue(b64(SM4Utils.encryptData_ECB(cntrKey, SM3Utils.hash(data))).equals(m.getString("ScrtSgn")), "ScrtSgn");
		return new String(data, StandardCharsets.UTF_8);
	}

	/** gateway: symmetric reply, signed with cntrKey */
	public static byte[] symReply(String json, byte[] randomKey, byte[] cntrKey) throws Exception {
		byte[] b = json.getBytes(StandardCharsets.UTF_8);
		// The reply JSON is built by concatenation, which holds together because Base64 text has
		// no quote or backslash; ScrtData is under randomKey and ScrtSgn has the same form openSym
		// checks.
		return ("{\"ScrtData\":\"" + b64(SM4Utils.encryptData_ECB(randomKey, b)) + "\",\"ScrtSgn\":\""
				+ b64(SM4Utils.encryptData_ECB(cntrKey, SM3Utils.hash(b))) + "\"}").getBytes(StandardCharsets.UTF_8);
	}

	/** gateway: device-approval reply, SM3withSM2-signed with the given key */
	public static byte[] approveReply(String json, byte[] randomKey, PrivateKey signKey) throws Exception {
		byte[] b = json.getBytes(StandardCharsets.UTF_8);
		// The signature is Base64-encoded first, and those ASCII bytes rather than the raw
		// signature are SM4-encrypted under randomKey. Passing a key other than PLAT's gives a
		// reply the SDK must refuse.
		byte[] sgn = b64(SM2Utils.signByPrivateKey(b, signKey)).getBytes(StandardCharsets.UTF_8);
		return ("{\"ScrtData\":\"" + b64(SM4Utils.encryptData_ECB(randomKey, b)) + "\",\"ScrtSgn\":\""
				+ b64(SM4Utils.encryptData_ECB(randomKey, sgn)) + "\"}").getBytes(StandardCharsets.UTF_8);
	}

	@Getter @Setter
	public static class PayReq extends CommonRequest {
		@CheckValue(maxLength = 8)
		private String amount;
		@CheckValue(notNull = false, maxLength = 4)
		private String memo;
	}

	@Getter @Setter
	public static class PayResp extends CommonResponse {
		private String result;
	}

	/**
	 * getUrl gives the path suffix appended to the configured base URL, and the head is kept on
	 * req. resp starts as a PayResp, the type tests cast to after a reply is parsed into the bean.
	 */
	public static class PayBean extends AbstractBussinessBean {
		public PayReq req = new PayReq();
		public CommonResponse resp = new PayResp();
		public CommonRequest getReq() { return req; }
		public CommonResponse getResp() { return resp; }
		public void setResp(CommonResponse resp) { this.resp = resp; }
		public String getUrl() { return "pay"; }
		public SDKRequestHead getRequestHead() { return req.getRequestHead(); }
	}

}
