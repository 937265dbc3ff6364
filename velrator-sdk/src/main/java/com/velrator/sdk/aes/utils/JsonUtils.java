/*
 * Thin fastjson wrappers for converting between objects and JSON, plus two appenders for building
 * a JSON object's text by hand.
 */
package com.velrator.sdk.aes.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

/**
 * JSON工具
 */
public class JsonUtils {

	public static String objToJSON(Object obj) {
		return JSON.toJSONString(obj);
	}

	public static <T> T jsonToObj(String json, Class<T> clazz) {
		return JSON.parseObject(json, clazz);
	}

	/**
	 * 解析报文为可修改的JSONObject, 保持字段顺序
	 */
	public static JSONObject getJSONObjectWithData(String json) {
		// OrderedField keeps keys in input order, so serializing the object again preserves their
		// sequence.
		return JSON.parseObject(json, Feature.OrderedField);
	}

	/**
	 * 追加 "name":"value", 后接 "," (more) 或 "}"
	 */
	public static void appendField(StringBuilder sb, String name, String value, boolean more) {
		// The caller writes the opening brace and passes more=false for the last field. For
		// example, "{" then appendField(sb,"a","x",true) and appendStruct(sb,"b","[]",false) gives
		// {"a":"x","b":[]}.
		sb.append('"').append(name).append("\":\"").append(value).append('"').append(more ? ',' : '}');
	}

	/**
	 * 追加 "name":json (json不加引号), 后接 "," (more) 或 "}"
	 */
	public static void appendStruct(StringBuilder sb, String name, String json, boolean more) {
		sb.append('"').append(name).append("\":").append(json).append(more ? ',' : '}');
	}

}
