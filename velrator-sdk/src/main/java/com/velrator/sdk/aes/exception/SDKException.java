package com.velrator.sdk.aes.exception;

/**
 * SDK异常
 */
public class SDKException extends Exception {

	private static final long serialVersionUID = 1L;

	private final SDKExceptionEnums exceptionEnums;

	public SDKException(SDKExceptionEnums exceptionEnums) {
		// A null enum throws here before the field is assigned, so neither constructor leaves the
		// field null.
		super(exceptionEnums.getMessage());
		this.exceptionEnums = exceptionEnums;
	}

	/**
	 * 仅有描述时归为加密加签失败 (both callers wrap a security failure), so getExceptionEnums is never null
	 */
	public SDKException(String message) {
		super(message);
		this.exceptionEnums = SDKExceptionEnums.SECURITY_ERROR;
	}

	public SDKExceptionEnums getExceptionEnums() {
		return exceptionEnums;
	}

}
