/*
 * Checked exception for failures while evaluating a filter, with an optional cause.
 */
package de.milaro.core.base.exception;

/**
 * Checked exception of the filter evaluation.
 */
public class FilterException extends Exception {
	private static final long serialVersionUID = 1L;
	
	public FilterException(String message) {
		super(message);
	}
	
	public FilterException(String message, Throwable cause) {
		super(message, cause);
	}
}
