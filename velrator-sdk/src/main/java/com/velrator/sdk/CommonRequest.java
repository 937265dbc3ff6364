package com.velrator.sdk;

/**
 * Request body base whose head is created eagerly, so it is non-null until replaced.
 */
public class CommonRequest {

	public SDKRequestHead requestHead=new SDKRequestHead();

	public SDKRequestHead getRequestHead() {
		return requestHead;
	}

	public void setRequestHead(SDKRequestHead requestHead) {
		this.requestHead = requestHead;
	}
	
	
}
