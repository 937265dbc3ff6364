package com.velrator.sdk.gm;

import java.util.Base64;

/**
 * Base64: standard alphabet with padding and no line breaks; decoding is lenient (MIME). The plain and
 * CFCA variants are interchangeable.
 */
public class Utils {

	public static String encryptByBASE64(byte[] data) {
		// The output has no line breaks, so both the basic and MIME decoders accept it.
		return Base64.getEncoder().encodeToString(data);
	}

	public static byte[] decryptByBASE64(String data) {
		// The MIME decoder skips characters outside the Base64 alphabet, such as line breaks,
		// instead of failing on them.
		return Base64.getMimeDecoder().decode(data);
	}

	public static String CFCAEncryptByBASE64(byte[] data) {
		return encryptByBASE64(data);
	}

	public static byte[] CFCADecryptByBASE64(String data) {
		return decryptByBASE64(data);
	}

}
