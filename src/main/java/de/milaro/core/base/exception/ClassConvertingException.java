package de.milaro.core.base.exception;

/**
 * Checked exception of the conversion of classes to descriptors.
 */
public class ClassConvertingException extends Exception {
	private static final long serialVersionUID = 1L;
	
	public ClassConvertingException(String message) {
		super(message);
	}
	
	public ClassConvertingException(String message, Throwable cause) {
		super(message, cause);
	}
}
