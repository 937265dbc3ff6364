package com.velrator.file.utils;

import java.io.Closeable;
import java.io.IOException;

/**
 * IO 工具
 */
public class IOUtil {

	/** 依次关闭, 忽略 null 及关闭异常 */
	public static void closeQuietly(Closeable... closeables) {
		// Null elements are skipped, but a null array itself throws NullPointerException here.
		for (Closeable c : closeables) {
			if (c != null) {
				try {
					c.close();
				} catch (IOException e) {
					// ignore
				}
			}
		}
	}

}
