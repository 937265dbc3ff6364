/*
 * Error codes of the SDK, each paired with a message that SDKException uses as its exception
 * message. Non-200 replies map to HTTPCONN_ERROR and other transport failures map to POST_ERROR.
 */
package com.velrator.sdk.aes.exception;

/**
 * SDK异常码
 */
public enum SDKExceptionEnums {

	INITIALIZE_KEYSTORE_ERROR("SDK0001", "初始化密钥失败"),
	DECRY_ERROR("SDK0002", "解密失败"),
	CHERSA_ERROR("SDK0003", "验签失败"),
	HTTPCONN_ERROR("SDK0004", "HTTP响应异常"),
	POST_ERROR("SDK0005", "通讯异常"),
	SECURITY_ERROR("SDK0006", "加密加签失败");

	private final String code;

	private final String message;

	SDKExceptionEnums(String code, String message) {
		this.code = code;
		this.message = message;
	}

	public String getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}

}
