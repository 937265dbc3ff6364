package com.velrator.sdk;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * Common response fields that are read from and written to JSON through fastjson.
 */
public class CommonResponse{

	private String Txn_Rsp_Cd_Dsc;
	private String Txn_Rsp_Inf;
	private String Sgn;
	private String Rqs_Jrnl_No;
	private String Rsp_Dt;
	private String Rsp_Tm;

	private String SYS_TX_STATUS;
	private String SYS_RESP_CODE;
	private String SYS_RESP_DESC;
	
	@JSONField(name = "Txn_Rsp_Cd_Dsc")
	public String getTxn_Rsp_Cd_Dsc() {
		return Txn_Rsp_Cd_Dsc;
	}
	/**
	 * Setters carry no annotation; their parameters are lower-cased only in the first letter,
	 * while the field keeps its original case.
	 */
	public void setTxn_Rsp_Cd_Dsc(String txn_Rsp_Cd_Dsc) {
		Txn_Rsp_Cd_Dsc = txn_Rsp_Cd_Dsc;
	}
	
	@JSONField(name = "Txn_Rsp_Inf")
	public String getTxn_Rsp_Inf() {
		return Txn_Rsp_Inf;
	}
	public void setTxn_Rsp_Inf(String txn_Rsp_Inf) {
		Txn_Rsp_Inf = txn_Rsp_Inf;
	}
	
	@JSONField(name = "Sgn")
	public String getSgn() {
		return Sgn;
	}
	public void setSgn(String sgn) {
		Sgn = sgn;
	}
	
	@JSONField(name = "Rsp_Dt")
	public String getRsp_Dt() {
		return Rsp_Dt;
	}
	public void setRsp_Dt(String rsp_Dt) {
		Rsp_Dt = rsp_Dt;
	}
	
	@JSONField(name = "Rsp_Tm")
	public String getRsp_Tm() {
		return Rsp_Tm;
	}
	public void setRsp_Tm(String rsp_Tm) {
		Rsp_Tm = rsp_Tm;
	}
	
	@JSONField(name = "SYS_RESP_CODE")
	public String getSYS_RESP_CODE() {
		return SYS_RESP_CODE;
	}
	public void setSYS_RESP_CODE(String sYS_RESP_CODE) {
		SYS_RESP_CODE = sYS_RESP_CODE;
	}
	
	@JSONField(name = "SYS_RESP_DESC")
	public String getSYS_RESP_DESC() {
		return SYS_RESP_DESC;
	}
	public void setSYS_RESP_DESC(String sYS_RESP_DESC) {
		SYS_RESP_DESC = sYS_RESP_DESC;
	}
	
	@JSONField(name = "Rqs_Jrnl_No")
	public String getRqs_Jrnl_No() {
		return Rqs_Jrnl_No;
	}
	public void setRqs_Jrnl_No(String rqs_Jrnl_No) {
		Rqs_Jrnl_No = rqs_Jrnl_No;
	}
	
	@JSONField(name = "SYS_TX_STATUS")
	public String getSYS_TX_STATUS() {
		return SYS_TX_STATUS;
	}
	public void setSYS_TX_STATUS(String sYS_TX_STATUS) {
		SYS_TX_STATUS = sYS_TX_STATUS;
	}
	
	
}
