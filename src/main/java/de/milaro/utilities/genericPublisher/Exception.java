package de.milaro.utilities.genericPublisher;

/**
 * The checked exception that the GenericPublisher and its option handlers throw. Within this
 * package it shadows java.lang.Exception.
 */
public class Exception extends java.lang.Exception {
	private static final long serialVersionUID = 1L;
	
	public Exception(String message) {
		super(message);
	}
	
	public Exception(String message, Throwable cause) {
		super(message, cause);
	}
	
	public Exception(Throwable cause) {
		super(cause);
	}
}
