package com.velrator.sdk.aes.verify;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 请求字段校验: 非空以及长度
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface CheckValue {

	/**是否必填*/
	boolean notNull() default true;

	/**最大长度*/
	int maxLength() default Integer.MAX_VALUE;

}
