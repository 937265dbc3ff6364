/*
 * Restores an MD5 state from a file prefix, reading in 8 KB steps.
 */
package com.velrator.file.common.helper;

import java.io.IOException;
import java.io.RandomAccessFile;

import com.velrator.file.common.scrt.Md5Alg;

/**
 * 续传时重算MD5: 清空 alg 后从头读入文件的前 length 字节
 */
public class FileMd5Helper {

	public static void md5(RandomAccessFile raf, long length, Md5Alg alg) throws IOException {
		alg.reset();
		raf.seek(0);
		byte[] buf = new byte[8192];
		long left = length;
		while (left > 0) {
			// Never asks for more than remains. Length 10000 reads 8192 bytes, then 1808. A
			// shorter file stops at end of file.
			int n = raf.read(buf, 0, (int) Math.min(buf.length, left));
			if (n < 0) {
				break;
			}
			alg.update(buf, 0, n);
			left -= n;
		}
	}

}
