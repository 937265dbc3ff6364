/*
 * Wraps a single MessageDigest, which is not thread-safe, so each thread needs its own Md5Alg.
 */
package com.velrator.file.common.scrt;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * 增量MD5, 结果为小写十六进制
 */
public class Md5Alg {

	private final MessageDigest md;

	public Md5Alg() {
		try {
			md = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide MD5, so this path is not expected to run.
			throw new IllegalStateException(e);
		}
	}

	public void update(byte[] b, int off, int len) {
		md.update(b, off, len);
	}

	/** 清空已累计的内容 */
	public void reset() {
		md.reset();
	}

	/** 结束计算并返回结果, 之后从头开始 */
	public String digestAndString() {
		return HexFormat.of().formatHex(md.digest());
	}

}
