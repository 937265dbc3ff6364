package com.velrator.file.common.helper;

import com.velrator.file.common.utils.MD5Util;

/**
 * 认证请求中的密码: MD5(密码MD5 + 随机种子), 小写十六进制; 每个会话不同, 不暴露密码MD5
 */
public class PasswordHelper {

	public static String convert(String passwdMd5, String seq) {
		// Plain concatenation: passwdMd5 "ab" with seq "12" hashes the text "ab12".
		return MD5Util.md5(passwdMd5 + seq);
	}

}
