/*
 * Parses a JSON string into an instance of the given class through one Gson instance shared by all
 * calls.
 */
package com.velrator.file.common.utils;

import com.google.gson.Gson;

/**
 * JSON 转对象
 */
public class GsonUtil {

	private static final Gson GSON = new Gson();

	public static <T> T fromJson(String json, Class<T> type) {
		return GSON.fromJson(json, type);
	}

}
