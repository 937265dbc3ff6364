package com.velrator.sdk.aes.service;

import com.velrator.sdk.AbstractBussinessBean;
import com.velrator.sdk.aes.verify.CheckValue;
import com.velrator.sdk.aes.verify.CheckValueUtil;

/**
 * Checks the request fields against CheckValue rules before sending.
 */
public class FieldCheckoutService {

	/**
	 * 非空以及长度校验
	 * @param bean
	 * @throws Exception 
	 */
	public static void check(AbstractBussinessBean bean) throws Exception {
		// Validates only bean.getReq(). The response and head are not checked.
		CheckValueUtil.check(CheckValue.class, bean.getReq());
	}
	
	
	
}
