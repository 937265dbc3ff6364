/*
 * Local file helpers: one walks a directory and appends the paths of its regular files to a
 * caller-supplied list, going into subdirectories only when asked. The other moves a file over any
 * existing target and reports a failure as false after logging it.
 */
package com.velrator.file.common.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

import com.velrator.system.logging.LoggerManager;

/**
 * 本地文件工具
 */
public class FileUtil {

	/**
	 * 把目录下的文件路径(以 dir 的路径开头)加入 list, recurse 为 true 时包含子目录
	 */
	public static void getlocalFileList(List<String> list, File dir, boolean recurse) {
		// listFiles yields null when dir is not a directory or cannot be read, so such input adds
		// nothing and throws nothing.
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			if (f.isFile()) {
				// The list is only appended to, never cleared, so repeated calls accumulate paths.
				list.add(f.getPath());
			} else if (recurse && f.isDirectory()) {
				getlocalFileList(list, f, true);
			}
		}
	}

	/**
	 * 改名, 目标已存在时覆盖
	 */
	public static boolean renameTo(File from, File to) {
		try {
			Files.move(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return true;
		} catch (IOException e) {
			LoggerManager.exceptionLogger.error("文件改名失败 {} -> {}", from, to, e);
			return false;
		}
	}

}
