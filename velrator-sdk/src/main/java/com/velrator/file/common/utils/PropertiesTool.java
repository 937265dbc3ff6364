/*
 * Loads a Properties object from a file, optionally skipping absent files, and sets or removes a
 * key depending on whether the value is null.
 */
package com.velrator.file.common.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Properties 读写
 */
public class PropertiesTool {

	public static void load(Properties props, File file) throws IOException {
		try (InputStream in = new FileInputStream(file)) {
			// Properties.load(InputStream) reads the bytes as ISO-8859-1 and merges them into
			// existing entries, overwriting keys that repeat.
			props.load(in);
		}
	}

	/** 文件为 null 或不存在时不加载 */
	public static void loadByNullSafe(Properties props, File file) throws IOException {
		// isFile is false for directories too, so a directory is skipped like a missing file.
		if (file != null && file.isFile()) {
			load(props, file);
		}
	}

	/** 值为 null 时删除该键 */
	public static void setByNullSafe(Properties props, String key, String value) {
		if (value == null) {
			props.remove(key);
		} else {
			props.setProperty(key, value);
		}
	}

}
