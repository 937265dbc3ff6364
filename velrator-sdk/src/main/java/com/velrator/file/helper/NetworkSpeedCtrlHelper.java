/*
 * Exposes two throttling settings that are read once from system properties when the class loads.
 */
package com.velrator.file.helper;

/**
 * 客户端限速: 分片上限(字节)及每片前的最短休眠(毫秒),
 * 可由系统属性 velrator.ftp.pieceNum / velrator.ftp.sleepTime 调整
 */
public class NetworkSpeedCtrlHelper {

	/**
	 * Integer.getInteger falls back to the default (1048576 bytes here, 0 ms below) when the
	 * property is unset or not a number. Later changes to the property are not seen.
	 */
	private static final int PIECE_NUM = Integer.getInteger("velrator.ftp.pieceNum", 1024 * 1024);

	private static final int SLEEP_TIME = Integer.getInteger("velrator.ftp.sleepTime", 0);

	public static int getPieceNum() {
		return PIECE_NUM;
	}

	public static int getSleepTime() {
		return SLEEP_TIME;
	}

}
