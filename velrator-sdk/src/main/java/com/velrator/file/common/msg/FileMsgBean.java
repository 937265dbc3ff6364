/*
 * Message object shared by request and reply on FtpConnector. The same instance is written as a
 * header, and readHead then copies reply fields into it, so fields the reply omits keep their
 * earlier values.
 */
package com.velrator.file.common.msg;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.Data;
import lombok.ToString;

/**
 * 旧协议(FtpConnector)的消息: 报文头为除 fileCont 外的全部字段, fileCont 作为内容单独收发
 */
@Data
public class FileMsgBean {

	/** 请求 */
	private String tranCode;
	private String clientFileName;
	private String fileName;
	private String uid;
	private String passwd;
	private String fileMsgFlag;
	private String msgType;
	private String transType;
	private int opFlag;
	private String castId;
	private String clientIp;
	private String tarSysName;
	private String tarFileName;

	/** 应答 */
	private long nano;
	private String errCode;

	/** 分片 */
	private int fileIndex;
	private int pieceNum;
	private long fileSize;
	private int contLen;
	private String compressFlag;
	private boolean scrtFlag;
	private boolean lastPiece;
	private String md5;

	/**
	 * Kept out of the JSON header so the content travels only as the block read by readCont.
	 */
	@ToString.Exclude
	@JSONField(serialize = false, deserialize = false)
	private byte[] fileCont;

}
