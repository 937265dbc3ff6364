/*
 * Gzip-compresses and decompresses whole byte arrays. The mode is matched case-insensitively, and
 * anything other than gzip raises IOException before any work is done.
 */
package com.velrator.file.common.compress;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * 按压缩模式压缩/解压, 每个分片是独立的压缩流; 目前只有 gzip
 */
public class CompressFactory {

	private static final String GZIP = "gzip";

	public static byte[] compress(byte[] src, String mode) throws IOException {
		checkMode(mode);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// Closing the gzip stream writes its trailer, so the bytes are taken only after the try
		// block ends.
		try (GZIPOutputStream gos = new GZIPOutputStream(bos)) {
			gos.write(src);
		}
		return bos.toByteArray();
	}

	public static byte[] decompress(byte[] src, String mode) throws IOException {
		checkMode(mode);
		try (GZIPInputStream gis = new GZIPInputStream(new ByteArrayInputStream(src))) {
			return gis.readAllBytes();
		}
	}

	private static void checkMode(String mode) throws IOException {
		if (!GZIP.equalsIgnoreCase(mode)) {
			throw new IOException("不支持的压缩模式: " + mode);
		}
	}

}
