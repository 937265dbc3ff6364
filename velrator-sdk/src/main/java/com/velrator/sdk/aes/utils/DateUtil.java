/*
 * Returns the current local date and time as two compact strings.
 */
package com.velrator.sdk.aes.utils;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * 日期工具
 */
public class DateUtil {

	/**
	 * 同一时刻的 {日期 yyyyMMdd, 时间 HHmmss}
	 */
	public static String[] getDateTime() {
		// One now value feeds both strings, so the pair cannot straddle midnight; for example, it
		// never pairs a new date with an old time.
		LocalDateTime now = LocalDateTime.now();
		return new String[] { now.format(DateTimeFormatter.BASIC_ISO_DATE), now.format(DateTimeFormatter.ofPattern("HHmmss")) };
	}

}
