/*
 * Tests DataApi's two message paths, in non-certed and certed mode. The first test round-trips a
 * text through encrypt and decrypt, then replaces the signature or the data field and expects
 * DECRY_ERROR. The second loads a configuration for each mode and checks that encryptForBack
 * output opens with PLAT's private key and carries the expected digest. It then builds a
 * platform-style message for decryptForBack and recycles the configuration in finally.
 */
package com.velrator.security;

import static com.velrator.sdk.SdkFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;
import com.velrator.sdk.aes.exception.SDKException;
import com.velrator.sdk.aes.exception.SDKExceptionEnums;
import com.velrator.sdk.aes.param.ApiConfigBean;
import com.velrator.sdk.aes.param.ConfigFile;
import com.velrator.sdk.aes.utils.RandomKey;
import com.velrator.sdk.gm.SM2Utils;
import com.velrator.sdk.gm.SM3Utils;
import com.velrator.sdk.gm.Utils;
import com.velrator.sdk.gm.gmnew.SM4Utils;

/** Data encryption through DataApi, both modes */
class DataApiTest {

	static final String TEXT = "{\"card\":\"6222 0000\",\"name\":\"张三\"}";
	final DataApi api = new DataApi();

	/**
	 * Overwrites only the named field with Base64 of 48 zero bytes and reserializes, so the
	 * message stays valid JSON and just that field's check can fail.
	 */
	static String tamper(String msg, String field) {
		JSONObject m = JSONObject.parseObject(msg);
		m.put(field, Utils.encryptByBASE64(new byte[48]));
		return m.toJSONString();
	}

	@Test
	void encryptDecryptRoundTripAndTamperedDataRefused() throws Exception {
		// Keys are made once, outside the loop, so both modes use the same three 16-byte keys.
		byte[] rk = RandomKey.getKey(16), sk = RandomKey.getKey(16), cntrKey = RandomKey.getKey(16);
		for (boolean certed : new boolean[] { false, true }) {
			ApiConfigBean bean = new ApiConfigBean();
			bean.setCerted(certed);
			String enc = api.encrypt(bean, TEXT, rk, sk, cntrKey);
			assertEquals(TEXT, api.decrypt(bean, enc, rk, cntrKey));
			for (String field : new String[] { "ScrtSgn", "ScrtData" }) {
				SDKException e = assertThrows(SDKException.class, () -> api.decrypt(bean, tamper(enc, field), rk, cntrKey));
				assertEquals(SDKExceptionEnums.DECRY_ERROR, e.getExceptionEnums());
			}
		}
	}

	@Test
	void forBackExchangeWithThePlatformAndTamperedDataRefused() throws Exception {
		for (boolean certed : new boolean[] { false, true }) {
			ApiConfigBean bean = load("data-" + certed, certed);
			try {
				byte[] rk = RandomKey.getKey(16);
				// platform opens what the merchant sends back and checks its digest
				String enc = api.encryptForBack(bean, TEXT, rk);
				assertEquals(TEXT, openSm2(enc, PLAT.getPrivate()));
				// The 8-byte key is shorter than the 16-byte keys used elsewhere, and the call
				// must throw.
				assertThrows(SDKException.class, () -> api.encryptForBack(bean, TEXT, new byte[8])); // no half-built message
				// Expected ScrtSgn is the SM3 hash of the UTF-8 text, SM4-ECB encrypted under rk,
				// then Base64.
				assertEquals(Utils.encryptByBASE64(SM4Utils.encryptData_ECB(rk, SM3Utils.hash(TEXT.getBytes(StandardCharsets.UTF_8)))),
						JSONObject.parseObject(enc).getString("ScrtSgn"));
				// platform sends data for the merchant
				byte[] b = TEXT.getBytes(StandardCharsets.UTF_8);
				// ScrtKey carries rk encrypted to MER's public key, so decryptForBack gets the key
				// from the message, not as an argument.
				String msg = "{\"ScrtSgn\":\"" + Utils.encryptByBASE64(SM4Utils.encryptData_ECB(rk, SM3Utils.hash(b)))
						+ "\",\"ScrtData\":\"" + Utils.encryptByBASE64(SM4Utils.encryptData_ECB(rk, b))
						+ "\",\"ScrtKey\":\"" + Utils.encryptByBASE64(SM2Utils.encrypt(rk, MER.getPublic())) + "\"}";
				assertEquals(TEXT, api.decryptForBack(bean, msg));
				SDKException e = assertThrows(SDKException.class, () -> api.decryptForBack(bean, tamper(msg, "ScrtSgn")));
				assertEquals(SDKExceptionEnums.DECRY_ERROR, e.getExceptionEnums());
			} finally {
				// Runs in finally so a failed assertion still releases this mode's configuration
				// before the next mode loads.
				ConfigFile.recyleConfig("data-" + certed);
			}
		}
	}

}
