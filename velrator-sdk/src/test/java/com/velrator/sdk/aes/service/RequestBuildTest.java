/*
 * Checks the plain building blocks around a request: PackHeadService heads serialized under their
 * wire names, CoverHeadService wrapping a head around data, and FieldCheckoutService enforcing
 * @CheckValue limits on PayReq. It also checks BuildRespService turning results and exceptions
 * into SDKResponse heads. Only the head test loads settings, in cert mode, so it can also check
 * the serial number read from the key file.
 */
package com.velrator.sdk.aes.service;

import static com.velrator.sdk.SdkFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;
import com.velrator.api.RequestHead;
import com.velrator.api.SDKRequest;
import com.velrator.api.SDKResponse;
import com.velrator.file.common.error.FtpException;
import com.velrator.sdk.SDKRequestHead;
import com.velrator.sdk.SdkFixture.PayBean;
import com.velrator.sdk.aes.exception.SDKException;
import com.velrator.sdk.aes.exception.SDKExceptionEnums;
import com.velrator.sdk.aes.param.ApiConfigBean;
import com.velrator.sdk.aes.param.ConfigFile;
import com.velrator.sdk.aes.utils.JsonUtils;
import com.velrator.sdk.aes.utils.MD5Util;

/** Request heads, envelopes, field checks and SDKResponse building */
class RequestBuildTest {

	@Test
	void packedHeadsCarryWireNamesAndCoverWrapsHeadAndData() throws Exception {
		ApiConfigBean api = load("head-cert", true);
		try {
			// The bean form takes the journal number from the long argument and the token from the
			// last argument; APP_Key, the mode text and the serial number come from the loaded
			// settings.
			JSONObject byBean = JSONObject.parseObject(JsonUtils.objToJSON(PackHeadService.packReqHeadByBean(42L, api, "tok")));
			assertEquals("head-cert", byBean.getString("APP_Key"));
			assertEquals("42", byBean.getString("Rqs_Jrnl_No"));
			assertEquals("tok", byBean.getString("APP_Token"));
			assertEquals("java-CFCA", byBean.getString("Txn_ModDsc"));
			assertEquals("1.7.9.1", byBean.getString("SDK_VNo"));
			// Serial_No is the MD5 digest string of the merchant certificate's hex serial.
			assertEquals(MD5Util.getMsgDigestStr(SERIAL.toString(16)), byBean.getString("Serial_No"));
			// Rndm_Num is 16 alphanumeric characters; Rqs_Dt and Rqs_Tm are an 8-digit date and a
			// 6-digit time field.
			assertTrue(byBean.getString("Rndm_Num").matches("[0-9A-Za-z]{16}"));
			assertTrue(byBean.getString("Rqs_Dt").matches("\\d{8}") && byBean.getString("Rqs_Tm").matches("\\d{6}"));
			// The JSON variant leaves out Serial_No even in cert mode.
			SDKRequestHead head = PackHeadService.packReqHeadByJson(43L, api, "p1", null);
			JSONObject byJson = JSONObject.parseObject(JsonUtils.objToJSON(head));
			assertEquals("43", byJson.getString("Rqs_Jrnl_No"));
			assertFalse(byJson.containsKey("Serial_No"));
			// cover accepts data already under a Data key or bare: {"Data":{"x":1}} and {"y":2}
			// both end up with their fields inside Data, next to Head.
			JSONObject wrapped = JSONObject.parseObject(CoverHeadService.cover(head, "{\"Data\":{\"x\":1}}"));
			assertEquals("43", wrapped.getJSONObject("Head").getString("Rqs_Jrnl_No"));
			assertEquals(1, wrapped.getJSONObject("Data").getIntValue("x"));
			assertEquals(2, JSONObject.parseObject(CoverHeadService.cover(head, "{\"y\":2}")).getJSONObject("Data").getIntValue("y"));
		} finally {
			ConfigFile.recyleConfig("head-cert");
		}
	}

	@Test
	void checkValueRefusesEmptyAndTooLongFields() throws Exception {
		// The same bean is changed step by step, and each check runs on its current state.
		PayBean bean = new PayBean();
		assertThrows(IllegalArgumentException.class, () -> FieldCheckoutService.check(bean)); // amount missing
		bean.req.setAmount("123456789");
		assertThrows(IllegalArgumentException.class, () -> FieldCheckoutService.check(bean)); // longer than 8
		bean.req.setAmount("12.00");
		FieldCheckoutService.check(bean); // memo is optional
		bean.req.setMemo("12345");
		assertThrows(IllegalArgumentException.class, () -> FieldCheckoutService.check(bean));
	}

	@Test
	void buildRespServiceBuildsEnvelopes() {
		SDKRequest req = new SDKRequest();
		req.setHead(new RequestHead());
		req.getHead().setRqsJrnlNo("9");
		JSONObject data = new JSONObject();
		data.put("k", "v");
		// buildResp copies the journal number from the request head and takes the code, message
		// and data as given.
		SDKResponse ok = BuildRespService.buildResp(req, "000000", "成功", data);
		assertEquals("9", ok.getHead().getRqsJrnlNo());
		assertEquals("000000", ok.getHead().getRspCode());
		assertEquals("v", ok.getData().get("k"));
		// With a null request the journal number becomes the empty string; an SDKException
		// supplies its enum's code and message.
		SDKResponse err = BuildRespService.buildErrorResp(null, new SDKException(SDKExceptionEnums.CHERSA_ERROR));
		assertEquals("", err.getHead().getRqsJrnlNo());
		assertEquals(SDKExceptionEnums.CHERSA_ERROR.getCode(), err.getHead().getRspCode());
		assertEquals(SDKExceptionEnums.CHERSA_ERROR.getMessage(), err.getHead().getRspMsg());
		// An FtpException supplies its own code and message; a plain Exception message of the form
		// code-message is split at the hyphen, e.g. E02-timeout gives E02 and timeout.
		SDKResponse ftp = BuildRespService.buildFileErrorResp(req, new FtpException("F01", "no file"));
		assertEquals("F01", ftp.getHead().getRspCode());
		assertEquals("no file", ftp.getHead().getRspMsg());
		SDKResponse split = BuildRespService.buildFileErrorResp(req, new Exception("E02-timeout"));
		assertEquals("E02", split.getHead().getRspCode());
		assertEquals("timeout", split.getHead().getRspMsg());
		// A message with no hyphen, or no message at all, falls back to the fixed code
		// OPEN-F-999999.
		assertEquals("OPEN-F-999999", BuildRespService.buildFileErrorResp(req, new Exception("boom")).getHead().getRspCode());
		assertEquals("OPEN-F-999999", BuildRespService.buildFileErrorResp(req, new Exception()).getHead().getRspCode());
	}

}
