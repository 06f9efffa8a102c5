package de.milaro.core.base.exception;

/**
 * The Class NotUnifiableException.
 */
public class NotUnifiableException extends Exception {

	/**
	 * Instantiates a new not unifiable exception.
	 */
	public NotUnifiableException() {
	}

	/**
	 * Instantiates a new not unifiable exception.
	 *
	 * @param message
	 *            the message
	 */
	public NotUnifiableException(String message) {
		super(message);
	}

	/**
	 * Instantiates a new not unifiable exception.
	 *
	 * @param message
	 *            the message
	 * @param cause
	 *            the cause
	 */
	public NotUnifiableException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Instantiates a new not unifiable exception.
	 *
	 * @param cause
	 *            the cause
	 */
	public NotUnifiableException(Throwable cause) {
		super(cause);
	}

}
