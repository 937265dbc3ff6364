/*
 * Checked transfer error carrying a code and a server session number, which is 0 when not given.
 * Constructors that take a Throwable, and those with no message argument, build the message from
 * FtpErrCode. Only the String-message forms use the caller's text.
 */
package com.velrator.file.common.error;

/**
 * 文件传输异常: 错误码, 服务端会话号(nano)及错误信息
 */
public class FtpException extends Exception {

	private static final long serialVersionUID = 1L;

	private final String code;

	private final long nano;

	public FtpException(String code) {
		this(code, 0L, FtpErrCode.getCodeMsg(code));
	}

	public FtpException(String code, String msg) {
		this(code, 0L, msg);
	}

	/**
	 * The message comes from the code, not from the cause.
	 */
	public FtpException(String code, Throwable cause) {
		this(code, 0L, cause);
	}

	public FtpException(String code, long nano) {
		this(code, nano, FtpErrCode.getCodeMsg(code));
	}

	public FtpException(String code, long nano, Throwable cause) {
		super(FtpErrCode.getCodeMsg(code), cause);
		this.code = code;
		this.nano = nano;
	}

	public FtpException(String code, long nano, String msg) {
		super(msg);
		this.code = code;
		this.nano = nano;
	}

	public String getCode() {
		return code;
	}

	public long getNano() {
		return nano;
	}

}
