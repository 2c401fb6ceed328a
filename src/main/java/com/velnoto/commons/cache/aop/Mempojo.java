/*
 * Marks a method for the cache aspect. Its value is the key prefix used when no pojo argument
 * supplies a key.
 */
package com.velnoto.commons.cache.aop;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(value = { ElementType.METHOD, ElementType.TYPE })
@Retention(value = RetentionPolicy.RUNTIME)
@Inherited
@Documented
public @interface Mempojo
{
	String value() default "com.timeloit.pojo.Product";
	// When true, null results are cached as NullVelnotoPojo.
	boolean nullsave() default false;
}
