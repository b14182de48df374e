/*
 * Marks a method as a local service, kept at runtime so reflection can read name and memo.
 */
package com.zaldavan.springframework.core.service.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD })
public @interface LocalService {

	// Required; a blank value makes CssServiceInfo use the method name.
	String name();

	String memo() default "";

}
