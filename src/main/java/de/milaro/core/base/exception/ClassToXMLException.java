package de.milaro.core.base.exception;

/**
 * Thrown when an exception occurs during generation of a class diagram XML
 * file.
 *
 */
public class ClassToXMLException extends Exception {

	/**
	 * Instantiates a new class to xml exception.
	 */
	public ClassToXMLException() {
	}

	/**
	 * Instantiates a new class to xml exception.
	 *
	 * @param message
	 *            the message
	 */
	public ClassToXMLException(String message) {
		super(message);
	}

	/**
	 * Instantiates a new class to xml exception.
	 *
	 * @param message
	 *            the message
	 * @param cause
	 *            the cause
	 */
	public ClassToXMLException(String message, Throwable cause) {
		super(message, cause);
	}
}
