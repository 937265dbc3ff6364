/*
 * Builds SDKResponse objects whose head carries the request journal number (or an empty string), a
 * response code and a message. The three builders cover SDK exceptions, file-transfer exceptions
 * and normal results. Only buildResp sets the Data body.
 */
package com.velrator.sdk.aes.service;

import com.alibaba.fastjson.JSONObject;
import com.velrator.api.ResponseHead;
import com.velrator.api.SDKRequest;
import com.velrator.api.SDKResponse;
import com.velrator.file.common.error.FtpException;
import com.velrator.sdk.aes.exception.SDKException;

import org.apache.commons.lang3.StringUtils;

/**
 * 生成响应报文
 */
public class BuildRespService {


	public static SDKResponse buildErrorResp(SDKRequest sdkRequest, SDKException exception) {
		SDKResponse sdkResponse = new SDKResponse();
		ResponseHead responseHead = new ResponseHead();
		// The nested conditional gives an empty journal number when either the request or its head
		// is null.
		responseHead.setRqsJrnlNo(sdkRequest == null ? "" : sdkRequest.getHead() == null ? "" : sdkRequest.getHead().getRqsJrnlNo());

		responseHead.setRspCode(exception.getExceptionEnums().getCode());
		responseHead.setRspMsg(exception.getExceptionEnums().getMessage());
		sdkResponse.setHead(responseHead);
		return sdkResponse;
	}

	/**
	 * 构建文件传输异常响应报文
	 */
	public static SDKResponse buildFileErrorResp(SDKRequest sdkRequest, Exception exception) {
		SDKResponse resp;
		if(exception instanceof FtpException){
			FtpException ftpException = (FtpException)exception;
			resp = new SDKResponse();
			ResponseHead responseHead = new ResponseHead();
			// Only the head is null-checked here; the request itself is not, unlike in
			// buildErrorResp.
			responseHead.setRqsJrnlNo(sdkRequest.getHead() == null ? "" : sdkRequest.getHead().getRqsJrnlNo());
			responseHead.setRspCode(ftpException.getCode());
			responseHead.setRspMsg(ftpException.getMessage());
			resp.setHead(responseHead);
		}else{
			// A message of the form code-text is split at the first hyphen only. For example,
			// E001-bad-path gives code E001 and message bad-path.
			if(StringUtils.contains(exception.getMessage(), "-")){
				String [] msg=exception.getMessage().split("-", 2);
				resp = new SDKResponse();
				ResponseHead responseHead = new ResponseHead();
				responseHead.setRqsJrnlNo(sdkRequest.getHead() == null ? "" : sdkRequest.getHead().getRqsJrnlNo());
				responseHead.setRspCode(msg[0]);
				responseHead.setRspMsg(msg[1]);
				resp.setHead(responseHead);
			}else{
				resp = new SDKResponse();
				ResponseHead responseHead = new ResponseHead();
				responseHead.setRqsJrnlNo(sdkRequest.getHead() == null ? "" : sdkRequest.getHead().getRqsJrnlNo());
				// A message with no hyphen gets this fixed code. A null message also lands here,
				// because StringUtils.contains returns false for null.
				responseHead.setRspCode("OPEN-F-999999");
				responseHead.setRspMsg(exception.getMessage());
				resp.setHead(responseHead);
			}
		}
		return resp;
	}


	/**
	 * 构建响应报文
	 */
	public static SDKResponse buildResp(SDKRequest commonRequest, String errorCode, String errorMsg, JSONObject data) {
		SDKResponse sdkResponse = new SDKResponse();
		ResponseHead responseHead = new ResponseHead();
		responseHead.setRqsJrnlNo(commonRequest == null ? "" : commonRequest.getHead() == null ? "" : commonRequest.getHead().getRqsJrnlNo());
		responseHead.setRspCode(errorCode);
		responseHead.setRspMsg(errorMsg);
		sdkResponse.setHead(responseHead);
		sdkResponse.setData(data);
		return sdkResponse;
	}
	
}
