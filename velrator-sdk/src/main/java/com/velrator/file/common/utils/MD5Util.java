/*
 * Computes lowercase hex MD5 digests of a string, a whole file, or a leading byte range of a file
 * or stream. Every file and stream overload ends in the stream version, which reads in 8 KiB
 * chunks.
 */
package com.velrator.file.common.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import com.velrator.file.common.scrt.Md5Alg;

/**
 * MD5, 小写十六进制; 长度为0时返回空串(表示没有可比较的内容)
 */
public class MD5Util {

	public static String md5(String text) {
		byte[] b = text.getBytes(StandardCharsets.UTF_8);
		Md5Alg alg = new Md5Alg();
		alg.update(b, 0, b.length);
		return alg.digestAndString();
	}

	/** 整个文件 */
	public static String md5(File file) throws IOException {
		// The file is opened before the length check, so a missing file throws, while an existing
		// empty file yields the empty string.
		return md5(file, file.length());
	}

	/** 文件的前 length 字节 */
	public static String md5(File file, long length) throws IOException {
		try (InputStream in = new FileInputStream(file)) {
			return md5(in, length);
		}
	}

	/** 流的前 length 字节 */
	public static String md5(InputStream in, long length) throws IOException {
		if (length <= 0) {
			return "";
		}
		Md5Alg alg = new Md5Alg();
		byte[] buf = new byte[8192];
		long left = length;
		int n;
		// The loop ends after length bytes or at end of stream. A length of 10000 reads 8192 then
		// 1808 bytes, and a shorter stream is hashed over what it had.
		while (left > 0 && (n = in.read(buf, 0, (int) Math.min(buf.length, left))) >= 0) {
			alg.update(buf, 0, n);
			left -= n;
		}
		return alg.digestAndString();
	}

}
