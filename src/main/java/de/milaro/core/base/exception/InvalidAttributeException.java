package de.milaro.core.base.exception;

/**
 * This Exception will be thrown when an invalid attribute was deserialized..
 *
 *
 */
public class InvalidAttributeException extends Exception {

	/**
	 * Instantiates a new invalid attribute exception.
	 */
	public InvalidAttributeException() {
	}

	/**
	 * Instantiates a new invalid attribute exception.
	 *
	 * @param message
	 *            the message
	 */
	public InvalidAttributeException(String message) {
		super(message);
	}

}
