/*
 * Covers CommonSecurityService's symmetric scheme and its SM2 form. In the symmetric scheme, data
 * goes under a random key RK, RK travels under the sync key SK, and a signature is made with the
 * counter key CK. The SM2 form encrypts RK to the platform instead. Each encrypt overload is
 * opened with openSym and each decrypt overload is fed a reply built by symReply, so both
 * directions must agree with the fixture's reading of the format. Replies signed with the wrong
 * key, and token-invalid replies, cover the error paths.
 */
package com.velrator.sdk.aes.service;

import static com.velrator.sdk.SdkFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import com.alibaba.fastjson.JSONObject;
import com.velrator.sdk.SdkFixture.PayBean;
import com.velrator.sdk.SdkFixture.PayResp;
import com.velrator.sdk.aes.exception.SDKException;
import com.velrator.sdk.aes.exception.SDKExceptionEnums;
import com.velrator.sdk.aes.param.ApiConfigBean;
import com.velrator.sdk.aes.param.ConfigFile;
import com.velrator.sdk.aes.utils.RandomKey;
import com.velrator.sdk.gm.SM2Utils;
import com.velrator.sdk.gm.Utils;
import com.velrator.sdk.gm.gmnew.SM4Utils;

/** Request encryption and reply decryption, the test playing the gateway */
class CommonSecurityServiceTest {

	/**
	 * Generated once per class load and never registered in ConfigFile; the symmetric calls run
	 * with no loaded settings.
	 */
	static final byte[] RK = RandomKey.getKey(16), CK = RandomKey.getKey(16), SK = RandomKey.getKey(16);
	/**
	 * Head carries both Txn_Rsp_* and SYS_RESP_* fields; the tests expect the SYS_RESP values to
	 * take over, so the code becomes S0 rather than 000000.
	 */
	static final String REPLY = "{\"Head\":{\"Txn_Rsp_Cd_Dsc\":\"000000\",\"Txn_Rsp_Inf\":\"ok\",\"SYS_RESP_CODE\":\"S0\",\"SYS_RESP_DESC\":\"done\",\"Rqs_Jrnl_No\":\"7\"},\"Data\":{\"result\":\"paid\"}}";

	@Test
	void beanRequestIsEncryptedAndReplyParsedIntoBean() throws Exception {
		PayBean bean = new PayBean();
		bean.req.setAmount("12.50");
		String head = "{\"APP_Key\":\"k\"}";
		String sent = openSym(new String(CommonSecurityService.encryService(bean,
				JSONObject.parseObject(head, com.velrator.sdk.SDKRequestHead.class), RK, CK, SK), StandardCharsets.UTF_8), CK, SK);
		JSONObject req = JSONObject.parseObject(sent);
		assertEquals("k", req.getJSONObject("Head").getString("APP_Key"));
		assertEquals("12.50", req.getJSONObject("Data").getString("amount"));
		// For this normal reply the bean form returns false and fills the response bean, head
		// fields such as Rqs_Jrnl_No included.
		assertFalse(CommonSecurityService.decryService(bean, symReply(REPLY, RK, CK), RK, CK));
		PayResp resp = (PayResp) bean.getResp();
		assertEquals("paid", resp.getResult());
		assertEquals("7", resp.getRqs_Jrnl_No());
		// S0 and done come from SYS_RESP_CODE and SYS_RESP_DESC, not from the reply's own Txn_Rsp
		// fields.
		assertEquals("S0", resp.getTxn_Rsp_Cd_Dsc());
		assertEquals("done", resp.getTxn_Rsp_Inf());
	}

	@Test
	void stringFormsEncryptAndDecryptTheSameScheme() throws Exception {
		// The non-ASCII value checks that every string form encodes as UTF-8.
		String json = "{\"Head\":{},\"Data\":{\"n\":\"统一\"}}";
		// Four encrypt entry points, including the one taking an appKey, must all produce the
		// envelope openSym reads and keep the plaintext unchanged.
		for (String enc : List.of(new String(CommonSecurityService.encryService(json, RK, CK, SK), StandardCharsets.UTF_8),
				new String(CommonSecurityService.encryServiceWithStr(json, RK, CK, SK), StandardCharsets.UTF_8),
				new String(CommonSecurityService.encryService("k", json, RK, CK, SK), StandardCharsets.UTF_8),
				CommonSecurityService.encryServiceString(json, RK, CK, SK))) {
			assertEquals(json, openSym(enc, CK, SK));
		}
		byte[] reply = symReply(REPLY, RK, CK);
		// Each decrypt form returns a map: respValue holds the rewritten JSON with SYS_RESP_CODE
		// removed from Head, and dev is false for a normal reply.
		List<Map<String, Object>> results = List.of(CommonSecurityService.decryService(reply, RK, CK),
				CommonSecurityService.decryServiceWithStr(reply, RK, CK), CommonSecurityService.decryService("k", reply, RK, CK));
		for (Map<String, Object> r : results) {
			JSONObject v = JSONObject.parseObject((String) r.get("respValue"));
			assertEquals("S0", v.getJSONObject("Head").getString("Txn_Rsp_Cd_Dsc"));
			assertEquals("done", v.getJSONObject("Head").getString("Txn_Rsp_Inf"));
			assertFalse(v.getJSONObject("Head").containsKey("SYS_RESP_CODE"));
			assertEquals("paid", v.getJSONObject("Data").getString("result"));
			assertEquals(false, r.get("dev"));
		}
		// decryServiceString takes the reply as text and returns only the JSON, equal to respValue
		// from the map form.
		assertEquals(results.get(0).get("respValue"), CommonSecurityService.decryServiceString(new String(reply, StandardCharsets.UTF_8), RK, CK));
	}

	@Test
	void sm2FormCarriesSignedDataForThePlatform() throws Exception {
		// Base64-mode settings give the service MER's private key and PLAT's public key.
		ApiConfigBean api = load("css-sm2", false);
		try {
			String json = "{\"a\":\"1\"}";
			StringBuilder sb = CommonSecurityService.encryService(api, json, RK);
			JSONObject m = JSONObject.parseObject(sb.substring(0, sb.length() - 1) + "}"); // the caller closes the object
			assertArrayEquals(RK, SM2Utils.decrypt(Utils.decryptByBASE64(m.getString("ScrtKey")), PLAT.getPrivate()));
			// Head holds SM4-ECB(RK, signature followed by the JSON), and ScrtSgn carries that
			// same signature, SM3withSM2 by MER; ScrtKey carries RK SM2-encrypted to PLAT.
			byte[] sign = Utils.decryptByBASE64(m.getString("ScrtSgn"));
			byte[] plain = SM4Utils.decryptData_ECB(RK, Utils.decryptByBASE64(m.getString("Head")));
			// Skipping sign.length bytes works only because the signature bytes come first inside
			// the Head plaintext.
			assertEquals(json, new String(plain, sign.length, plain.length - sign.length, StandardCharsets.UTF_8));
			assertTrue(SM2Utils.verifyByPublicKey(json.getBytes(StandardCharsets.UTF_8), MER.getPublic(), sign));
		} finally {
			ConfigFile.recyleConfig("css-sm2");
		}
	}

	@Test
	void tokenInvalidReplyIsPassedThroughAndBadSignatureRefused() throws Exception {
		// A plain, unencrypted reply whose head code marks an invalid token; both map forms must
		// return it unchanged with dev set to true.
		String inval = "{\"Head\":{\"Txn_Rsp_Cd_Dsc\":\"OPN0100003\",\"Txn_Rsp_Inf\":\"token失效\"},\"Data\":{}}";
		for (Map<String, Object> r : List.of(CommonSecurityService.decryService(inval, RK, CK), CommonSecurityService.decryServiceWithStr(inval, RK, CK))) {
			assertEquals(true, r.get("dev"));
			assertEquals("OPN0100003", JSONObject.parseObject((String) r.get("respValue")).getJSONObject("Head").getString("Txn_Rsp_Cd_Dsc"));
		}
		// Signing with SK instead of CK gives a reply whose data still decrypts under RK but whose
		// ScrtSgn doesn't match. All three forms, the bean form included, must throw CHERSA_ERROR.
		byte[] forged = symReply(REPLY, RK, SK);
		for (Executable call : List.<Executable>of(() -> CommonSecurityService.decryService(forged, RK, CK),
				() -> CommonSecurityService.decryServiceWithStr(forged, RK, CK), () -> CommonSecurityService.decryService(new PayBean(), forged, RK, CK))) {
			assertEquals(SDKExceptionEnums.CHERSA_ERROR, assertThrows(SDKException.class, call).getExceptionEnums());
		}
	}

}
