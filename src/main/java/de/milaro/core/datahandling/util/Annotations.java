package de.milaro.core.datahandling.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This class provides some annotations for classes to use.
 * 
 * 
 */
public final class Annotations {

	private Annotations() {
	};

	/**
	 * This annotation annotates classes that <b>do not</b> implement
	 * {@link InputHandler} and whose instances are sources of data.
	 * 
	 * 
	 */
	@Inherited
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.TYPE)
	public static @interface FixedOutput {
	}

	/**
	 * This annotation annotates classes that <b>do not</b> implement
	 * {@link OutputHandler} and whose instances are sink of data. Note that
	 * input handlers do not have to have this annotation when they implement
	 * {@link OutputHandler}
	 * 
	 * 
	 */
	@Inherited
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.TYPE)
	public static @interface FixedInput {
	}
}
