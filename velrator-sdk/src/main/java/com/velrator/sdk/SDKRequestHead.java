package com.velrator.sdk;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.Data;

/**
 * 请求头; each JSONField keeps the JSON key identical to the wire name (as in CommonResponse).
 */
@Data
public class SDKRequestHead {

	/**应用key*/
	@JSONField(name = "APP_Key")
	private String APP_Key;

	/**商户证书序列号*/
	@JSONField(name = "Serial_No")
	private String Serial_No;

	/**随机数*/
	@JSONField(name = "Rndm_Num")
	private String Rndm_Num;

	/**令牌*/
	@JSONField(name = "APP_Token")
	private String APP_Token;

	/**MAC地址*/
	@JSONField(name = "MAC_Adr")
	private String MAC_Adr;

	/**IP地址*/
	@JSONField(name = "IP_Adr")
	private String IP_Adr;

	/**交易渠道*/
	@JSONField(name = "Txn_ModDsc")
	private String Txn_ModDsc;

	/**SDK版本号*/
	@JSONField(name = "SDK_VNo")
	private String SDK_VNo;

	/**SDK签名*/
	@JSONField(name = "SDK_Sgn")
	private String SDK_Sgn;

	/**请求日期*/
	@JSONField(name = "Rqs_Dt")
	private String Rqs_Dt;

	/**请求时间*/
	@JSONField(name = "Rqs_Tm")
	private String Rqs_Tm;

	/**请求流水号*/
	@JSONField(name = "Rqs_Jrnl_No")
	private String Rqs_Jrnl_No;

	/**商户名称*/
	@JSONField(name = "Mer_Name")
	private String Mer_Name;

	/**二级商户名称*/
	@JSONField(name = "Sub_Mer_Name")
	private String Sub_Mer_Name;

	/**二级商户编号*/
	@JSONField(name = "Sub_Mer_ID")
	private String Sub_Mer_ID;

	/**签名*/
	@JSONField(name = "Sgn")
	private String Sgn;

}
