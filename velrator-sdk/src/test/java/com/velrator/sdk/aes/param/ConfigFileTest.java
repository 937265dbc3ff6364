/*
 * Exercises ConfigFile loading API and file-service entries into its static maps, and removing
 * them with recyleConfig. Each test that registers a key removes it in finally, since the maps are
 * shared by every test in the JVM. The tests check that loaded keys really pair with the fixture's
 * key pairs and that bad entries leave nothing registered. They also check that debug output names
 * the entries without their passwords.
 */
package com.velrator.sdk.aes.param;

import static com.velrator.sdk.SdkFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;
import com.velrator.sdk.aes.exception.SDKException;
import com.velrator.sdk.aes.exception.SDKExceptionEnums;
import com.velrator.sdk.aes.utils.MD5Util;
import com.velrator.sdk.gm.SM2Utils;

/** Loading the API and file-service settings */
class ConfigFileTest {

	@Test
	void readApiConfInBothModesGivesWorkingKeysAndIsRecycled() throws Exception {
		// Both modes run in one loop under distinct appKeys, so a leftover from the first pass
		// can't satisfy the second.
		for (boolean certed : new boolean[] { false, true }) {
			String appKey = "cfg-" + certed;
			ApiConfigBean bean = load(appKey, certed);
			try {
				KeyStoreFactory ksf = bean.getKeyStoreFactory();
				assertEquals(certed ? "java-CFCA" : "java", bean.getCertModesc());
				// The entry sets no file URL, so the fixed default address is expected.
				assertEquals("https://file.openbank.example/openbank/api", bean.getFileUrl());
				assertNotNull(ksf.getSslcontext());
				byte[] msg = "hello".getBytes(StandardCharsets.UTF_8);
				// Sign-then-verify and encrypt-then-decrypt round trips prove that the loaded
				// merchant private key and platform public key match MER and PLAT, whether they
				// came from files or Base64.
				assertTrue(SM2Utils.verifyByPublicKey(msg, MER.getPublic(), SM2Utils.signByPrivateKey(msg, ksf.getmerchantPrivatekey())));
				assertArrayEquals(msg, SM2Utils.decrypt(SM2Utils.encrypt(msg, ksf.getOpenPublicKey()), PLAT.getPrivate()));
				// the merchant serial number comes from the key file's certificate (cert mode only)
				assertEquals(certed ? MD5Util.getMsgDigestStr(SERIAL.toString(16)) : null, ksf.getMerchantSerialNo());
			} finally {
				ConfigFile.recyleConfig(appKey);
			}
			assertFalse(ConfigFile.apiConfigBeanMap.containsKey(appKey));
		}
	}

	@Test
	void entryWithoutAppKeyOrWithWrongKeyPasswordIsRefused() {
		// An entry without appKey must raise IllegalArgumentException; a wrong password on the
		// encrypted key file must fail with INITIALIZE_KEYSTORE_ERROR and leave no bean under its
		// key.
		JSONObject noKey = apiEntry("cfg-none", false);
		noKey.remove("appKey");
		assertThrows(IllegalArgumentException.class, () -> ConfigFile.readAPIConf(conf("api", noKey)));
		JSONObject badPwd = apiEntry("cfg-badpwd", true);
		badPwd.put("merchantPrivateKeyPwd", "wrong");
		SDKException e = assertThrows(SDKException.class, () -> ConfigFile.readAPIConf(conf("api", badPwd)));
		assertEquals(SDKExceptionEnums.INITIALIZE_KEYSTORE_ERROR, e.getExceptionEnums());
		assertFalse(ConfigFile.apiConfigBeanMap.containsKey("cfg-badpwd"));
	}

	@Test
	void readFileConfFillsDefaultsAndRefusesEntryWithoutPasswd() {
		// Only uid, passwd and a read timeout are given; the other fields must come from defaults,
		// such as proxy off and a non-empty client IP.
		JSONObject entry = new JSONObject();
		entry.put("uid", "file-uid");
		entry.put("passwd", "p");
		entry.put("readTimeout", 5000);
		try {
			assertTrue(ConfigFile.readFileConf(conf("file", entry)));
			FileConfigBean bean = ConfigFile.fileConfigBeanMap.get("file-uid");
			assertEquals("https://file.openbank.example", bean.getPublicFileUrl());
			assertEquals("1.7.9.1", bean.getApiVersion());
			assertEquals(5000, bean.getReadTimeout());
			assertFalse(bean.isProxy());
			assertFalse(bean.getClientIp().isEmpty());
		} finally {
			ConfigFile.recyleConfig("file-uid");
		}
		assertFalse(ConfigFile.fileConfigBeanMap.containsKey("file-uid"));
		// Reusing the same entry without passwd checks that a missing password is refused and that
		// nothing is registered under the uid.
		entry.remove("passwd");
		assertThrows(IllegalArgumentException.class, () -> ConfigFile.readFileConf(conf("file", entry)));
		assertFalse(ConfigFile.fileConfigBeanMap.containsKey("file-uid"));
	}

	@Test
	void debugLogKeepsPasswordsOut() throws Exception {
		JSONObject file = new JSONObject();
		file.put("uid", "log-uid");
		file.put("passwd", "file-secret");
		// System.err is swapped for a buffer on the assumption that the logging backend writes
		// there; it is restored in finally before any assertion, so a failure can't leave stderr
		// redirected.
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
		try {
			load("cfg-log", true);
			ConfigFile.readFileConf(conf("file", file));
		} finally {
			System.setErr(err);
			ConfigFile.recyleConfig("cfg-log");
			ConfigFile.recyleConfig("log-uid");
		}
		String text = log.toString(StandardCharsets.UTF_8);
		// The names must appear, proving the log was captured at all; otherwise the absence check
		// below would pass on empty output.
		assertTrue(text.contains("cfg-log") && text.contains("log-uid"));
		assertFalse(text.contains(PWD) || text.contains("file-secret"));
	}

}
