package de.milaro.core.base.exception;

/**
 * This exception is thrown when parameters for a method are not matching.
 *
 */
public class MethodNotMatchingException extends Exception {

    public MethodNotMatchingException(String reason, Throwable e) {
        super(reason, e);
    }
}
