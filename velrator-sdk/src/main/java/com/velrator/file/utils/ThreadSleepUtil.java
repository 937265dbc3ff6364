/*
 * Sleeps for milliseconds or seconds without throwing InterruptedException.
 */
package com.velrator.file.utils;

/**
 * 休眠, 被中断时保留中断标志并返回
 */
public class ThreadSleepUtil {

	public static void sleepIngoreEx(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// With the flag restored, a later sleep here returns at once, so interrupted loops do
			// not stall.
			Thread.currentThread().interrupt();
		}
	}

	public static void sleepSecondIngoreEx(long seconds) {
		// The long literal keeps the seconds-to-milliseconds product in long arithmetic.
		sleepIngoreEx(seconds * 1000L);
	}

}
