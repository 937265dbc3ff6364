/*
 * Validates an object's CheckValue-annotated fields by reflection, walking from its class up
 * through each superclass short of Object. It throws IllegalArgumentException on the first field
 * that fails.
 */
package com.velrator.sdk.aes.verify;

import java.lang.reflect.Field;

/**
 * 按 CheckValue 校验对象(含父类)的字段
 */
public class CheckValueUtil {

	public static void check(Class<CheckValue> annotation, Object obj) throws Exception {
		for (Class<?> c = obj.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				CheckValue cv = field.getAnnotation(annotation);
				if (cv == null) {
					continue;
				}
				// Needed so that private fields can be read.
				field.setAccessible(true);
				Object value = field.get(obj);
				// Values are checked as their String.valueOf text, so a primitive 0 counts as "0"
				// and is never empty, and maxLength 4 rejects 12345.
				String str = value == null ? null : String.valueOf(value);
				if (cv.notNull() && (str == null || str.isEmpty())) {
					throw new IllegalArgumentException(field.getName() + "不能为空");
				}
				if (str != null && str.length() > cv.maxLength()) {
					throw new IllegalArgumentException(field.getName() + "长度超过" + cv.maxLength());
				}
			}
		}
	}

}
