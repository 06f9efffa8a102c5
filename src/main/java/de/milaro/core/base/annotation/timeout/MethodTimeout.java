package de.milaro.core.base.annotation.timeout;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.concurrent.TimeUnit;

/**
 * This annotation sets a timeout for the annotated method, overriding a {@link ClassTimeout} of its declaring class.
 * 
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@Inherited
public @interface MethodTimeout {
	/**
	 * Returns the unit of timeout.
	 * @return the unit of timeout
	 */
	public TimeUnit unit() default TimeUnit.MILLISECONDS;

	/**
	 * Returns the timeout value in the specified {@link #unit()}.
	 * @return the timeout value in the specified {@link #unit()}
	 */
	public long value();
}
