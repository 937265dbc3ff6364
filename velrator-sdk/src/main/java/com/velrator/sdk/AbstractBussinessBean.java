/*
 * Base for a call in which a subclass supplies the request, the response holder, the URL and the
 * head. The request is serialized to JSON, and a reply is parsed into the class of the current
 * response object.
 */
package com.velrator.sdk;

import com.velrator.sdk.aes.utils.JsonUtils;

public abstract class AbstractBussinessBean {
	
	abstract public CommonRequest getReq();
	
	abstract public CommonResponse getResp();
	
	abstract public void setResp(CommonResponse resp );

	abstract public String getUrl();
	
	abstract public SDKRequestHead getRequestHead();
	
	public String ReqToJsonString() throws Exception{

		return JsonUtils.objToJSON(this.getReq());
	}

	
	public void parseReponseJson(String reponseJsonStr) throws Exception{

		// getResp() must return a non-null instance before parsing, because its runtime class
		// picks the target type.
		@SuppressWarnings("unchecked")
		CommonResponse resp = JsonUtils.jsonToObj(reponseJsonStr, (Class<CommonResponse>) this.getResp().getClass());
		this.setResp(resp);
	}

}
