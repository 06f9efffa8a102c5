package de.milaro.core.base.annotation.util;

import de.milaro.core.base.annotation.timeout.ClassTimeout;
import de.milaro.core.base.annotation.timeout.MethodTimeout;
import de.milaro.core.base.annotation.timeout.ParameterTimeout;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A Parser for timeout annotations.
 * 
 */
public abstract class TimeoutUtil {
	private static final Logger LOGGER = LogManager.getLogger(TimeoutUtil.class);

	/**
	 * Returns the timeout in milliseconds for the specified method by considering class timeout, method timeout and
	 * parameter timeout.
	 * 
	 * If no timeout is found in the annotations, the specified default timeout will be returned instead. A resulting
	 * timeout that is not positive is replaced by {@link Long#MAX_VALUE}.
	 * 
	 * @param method
	 *            the method to call
	 * @param args
	 *            the method's arguments
	 * @param defaultTimeout
	 *            the default timeout in milliseconds
	 * @return the timeout in milliseconds
	 */
	public static long getAnnotationTimeout(Method method, Object[] args, long defaultTimeout) {
		// Precedence rises from here: the default, then the class timeout, then the method
		// timeout, then any numeric @ParameterTimeout argument.
		long timeout = defaultTimeout;

		ClassTimeout ct = method.getDeclaringClass().getAnnotation(ClassTimeout.class);
		if (ct != null) {
			timeout = ct.unit().toMillis(ct.value());
		}

		MethodTimeout mt = method.getAnnotation(MethodTimeout.class);
		if (mt != null) {
			timeout = mt.unit().toMillis(mt.value());
		}

		Annotation[][] parameterAnnotations = method.getParameterAnnotations();
		for (int i = 0; i < method.getParameterTypes().length; i++) {
			for (Annotation annotation : parameterAnnotations[i]) {
				if (annotation instanceof ParameterTimeout) {
					// A null or non-numeric argument leaves the previous timeout in place and is
					// only logged.
					if (args[i] instanceof Number) {
						// With several annotated parameters, the last numeric one wins.
						timeout = ((Number)args[i]).longValue();
						ParameterTimeout pt = (ParameterTimeout)annotation;
						timeout = pt.unit().toMillis(timeout);
						if (timeout > 0) {
							// Adds the default without overflowing. For example, an argument of 2
							// seconds with a default of 500 ms gives 2500 ms; a sum past
							// Long.MAX_VALUE is capped there. A zero or negative argument is not
							// extended.
							if (Long.MAX_VALUE - defaultTimeout >= timeout) {
								timeout += defaultTimeout;
							} else {
								timeout = Long.MAX_VALUE;
							}
						}
					} else {
						LOGGER.warn("timeout annotation found on method " + method + " parameter " + i
								+ " is no number: " + args[i]);
					}
				}
			}
		}

		// Zero or negative means no limit and becomes Long.MAX_VALUE.
		if (timeout <= 0) {
			timeout = Long.MAX_VALUE;
		}

		return timeout;
	}

}
