/*
 * Groups the transfer enums: the URL schemes accepted for the HTTP service and the content
 * encryption modes.
 */
package com.velrator.file.common.cons;

/**
 * 文件传输常量
 */
public class Constants {

	/**
	 * HTTP传输协议, key 为URL协议名
	 */
	public enum Protocol {
		HTTP("http"), HTTPS("https");

		private final String key;

		Protocol(String key) {
			this.key = key;
		}

		public String getKey() {
			return key;
		}

		/**
		 * Matches key against each value ignoring case; a null key gives false.
		 */
		public static boolean isInclude(String key) {
			for (Protocol p : values()) {
				if (p.key.equalsIgnoreCase(key)) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * 文件内容加密方式(未送时为DES)
	 */
	public enum EncryptionMode {
		SM4("SM4");

		private final String key;

		EncryptionMode(String key) {
			this.key = key;
		}

		public String getKey() {
			return key;
		}
	}

}
