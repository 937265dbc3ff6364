/*
 * Drives ApproveDevService.encry and decry with the test acting as the gateway, holding PLAT's
 * private key. The request is opened with openSm2, and its head signature and key fields are
 * checked. A reply signed by PLAT is then fed back, and the registered KeyStoreFactory's token map
 * must hold the new keys and token; a reply signed by MER is refused. checkTokenVaild is tested
 * separately against expiry times relative to now.
 */
package com.velrator.sdk.aes.service;

import static com.velrator.sdk.SdkFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;
import com.velrator.sdk.SDKRequestHead;
import com.velrator.sdk.aes.exception.SDKException;
import com.velrator.sdk.aes.exception.SDKExceptionEnums;
import com.velrator.sdk.aes.param.ApiConfigBean;
import com.velrator.sdk.aes.param.ConfigFile;
import com.velrator.sdk.aes.param.KeyStoreFactory;
import com.velrator.sdk.aes.utils.RandomKey;
import com.velrator.sdk.gm.SM2Utils;
import com.velrator.sdk.gm.SM3Utils;
import com.velrator.sdk.gm.Utils;

/** Device approval, the test playing the gateway with the platform's private key */
class ApproveDevServiceTest {

	@Test
	void approvalRequestAndReplyInBothModes() throws Exception {
		for (boolean certed : new boolean[] { false, true }) {
			String appKey = "adv-" + certed;
			ApiConfigBean bean = load(appKey, certed);
			try {
				// rk is the per-exchange random key used in both directions; ck and sk are the
				// current CntrKey and SyncKey, which the request must carry to the gateway
				// unchanged.
				byte[] rk = RandomKey.getKey(16), ck = RandomKey.getKey(16), sk = RandomKey.getKey(16);
				SDKRequestHead head = PackHeadService.packReqHeadByBean(1L, bean, null);
				// gateway opens the request and checks the merchant's signature over the head
				JSONObject req = JSONObject.parseObject(openSm2(new String(ApproveDevService.encry(bean, head, rk, ck, sk), StandardCharsets.UTF_8), PLAT.getPrivate()));
				JSONObject h = req.getJSONObject("Head");
				// The signed value is the SM3 hash of appKey, Rndm_Num, MAC_Adr and IP_Adr joined
				// in that order with no separator; verifying it with MER's public key shows the
				// merchant key signed it.
				byte[] signed = SM3Utils.hash((appKey + h.getString("Rndm_Num") + h.getString("MAC_Adr") + h.getString("IP_Adr")).getBytes(StandardCharsets.UTF_8));
				assertTrue(SM2Utils.verifyByPublicKey(signed, MER.getPublic(), Utils.decryptByBASE64(h.getString("Sgn"))));
				assertArrayEquals(ck, Utils.decryptByBASE64(req.getJSONObject("Data").getString("CntrKey")));
				assertArrayEquals(sk, Utils.decryptByBASE64(req.getJSONObject("Data").getString("SyncKey")));
				// gateway replies with new working keys and a token
				String reply = "{\"Head\":{\"Txn_Rsp_Cd_Dsc\":\"000000\"},\"Data\":{\"CntrKey\":\"" + Utils.encryptByBASE64("C".repeat(16).getBytes())
						+ "\",\"SyncKey\":\"" + Utils.encryptByBASE64("S".repeat(16).getBytes())
						+ "\",\"APP_Token\":\"tok-1\",\"expirein\":\"7200\",\"expires\":\"99\",\"startTime\":\"1\",\"updatetime\":\"300\"}}";
				// decry gets the same rk, ck and sk that encry used. The new working keys are 16
				// ASCII bytes each and differ from ck and sk, so the map checks below show they
				// were stored.
				ApproveDevService.decry(bean, approveReply(reply, rk, PLAT.getPrivate()), rk, ck, sk);
				// Read back from the bean registered in apiConfigBeanMap, where decry is expected
				// to leave the token state.
				Map<String, Object> token = ConfigFile.apiConfigBeanMap.get(appKey).getKeyStoreFactory().getTokenMap();
				assertArrayEquals("C".repeat(16).getBytes(), (byte[]) token.get("CntrKey"));
				assertArrayEquals("S".repeat(16).getBytes(), (byte[]) token.get("SyncKey"));
				assertEquals("tok-1", token.get("APP_Token"));
				assertEquals("7200", token.get("expirein"));
				assertEquals("300", token.get("updatetime"));
				// a reply not signed by the platform is refused
				byte[] forged = approveReply(reply, rk, MER.getPrivate());
				// A reply signed with MER's key still decrypts under rk but must fail with
				// CHERSA_ERROR.
				SDKException e = assertThrows(SDKException.class, () -> ApproveDevService.decry(bean, forged, rk, ck, sk));
				assertEquals(SDKExceptionEnums.CHERSA_ERROR, e.getExceptionEnums());
			} finally {
				ConfigFile.recyleConfig(appKey);
			}
		}
	}

	@Test
	void checkTokenVaildJudgesExpiry() throws Exception {
		KeyStoreFactory ksf = new KeyStoreFactory(false, null, null, null);
		long now = System.currentTimeMillis();
		// checkTokenVaild takes the expiry as epoch milliseconds in a string and a margin in
		// milliseconds. With a 300000 ms margin, one hour ahead is valid, 100 s ahead falls inside
		// the margin and is invalid, and a past time is invalid. A non-numeric expiry counts as
		// valid.
		assertTrue(ksf.checkTokenVaild(String.valueOf(now + 3_600_000), "300000"));
		assertFalse(ksf.checkTokenVaild(String.valueOf(now + 100_000), "300000"));
		assertFalse(ksf.checkTokenVaild(String.valueOf(now - 1000), "300000"));
		assertTrue(ksf.checkTokenVaild("n/a", "300000"));
	}

}
