/*
 * Checked exception raised by SensFloor operations, carrying a message and optionally the cause
 * that triggered it.
 */
package de.milaro.devices.sensfloor;

/**
 * SensFloorException
 */
public class SensFloorException extends Exception {

	private static final long serialVersionUID = -780998952974853354L;

	public SensFloorException(String message) {
		super(message);
	}

	public SensFloorException(String message, Throwable cause) {
		super(message, cause);
	}

}
