package de.milaro.core.base.annotation.timeout;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.concurrent.TimeUnit;

/**
 * This annotation marks a numeric parameter whose value, given in {@link #unit()}, is used as timeout of the method
 * call. A positive value is extended by the default timeout.
 * 
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
@Inherited
public @interface ParameterTimeout {
	/**
	 * Returns the unit of timeout.
	 * @return the unit of timeout
	 */
	public TimeUnit unit() default TimeUnit.MILLISECONDS;
}
