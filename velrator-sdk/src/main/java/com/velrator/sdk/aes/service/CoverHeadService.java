/*
 * Wraps a client request JSON in an envelope whose "Head" is the serialized SDK head and whose
 * "Data" is the client payload.
 */
package com.velrator.sdk.aes.service;

import com.alibaba.fastjson.JSONObject;
import com.velrator.sdk.SDKRequestHead;
import com.velrator.sdk.aes.utils.JsonUtils;

public class CoverHeadService {
	
	/**
	 * 
	 * @param head			SDK生成的请求头
	 * @param json			客户端配置的请求json
	 * @return
	 * @throws Exception
	 */
	public static String cover(SDKRequestHead head,String json) throws Exception{
		String headJson = JsonUtils.objToJSON(head);
		JSONObject map = JsonUtils.getJSONObjectWithData(json);
		String dataStr = map.getString("Data");
		// A non-empty "Data" field is used on its own; otherwise the whole input becomes Data, so
		// {"a":1} yields Data {"a":1}.
		dataStr = (null!=dataStr && !"".equals(dataStr))?dataStr:json;
		StringBuilder sb = new StringBuilder("{");
    	JsonUtils.appendStruct(sb, "Head", headJson,true);
    	JsonUtils.appendStruct(sb, "Data", dataStr,false);
		return sb.toString();
	}
	
}
