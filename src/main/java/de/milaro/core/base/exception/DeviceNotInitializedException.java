package de.milaro.core.base.exception;

/**
 * The Class DeviceNotInitializedException.
 *
 * This exception is thrown when an action is called, which requires the device to be initialized first,
 * but the Device is not initialized.
 *
 */
public class DeviceNotInitializedException extends java.lang.IllegalStateException {

    /**
     * Instantiates a new device not initialized exception.
     */
    public DeviceNotInitializedException() {
    }

    /**
     * Instantiates a new device not initialized exception.
     *
     * @param message
     *          message String of the exception
     * @param cause
     *          cause Throwable causing the Exception
     */
    public DeviceNotInitializedException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Instantiates a new device not initialized exception.
     *
     * @param s
     *          message String of the exception
     */
    public DeviceNotInitializedException(String s) {
        super(s);
    }

    /**
     * Instantiates a new device not initialized exception.
     *
     * @param cause
     *          cause Throwable causing the Exception
     */
    public DeviceNotInitializedException(Throwable cause) {
        super(cause);
    }
}
