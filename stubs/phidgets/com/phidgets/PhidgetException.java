/*
 * Stand-in for com.phidgets.PhidgetException of the Phidgets USB library (phidget21.jar), which no
 * registry serves here. Only the members that PhidgetVGASensor uses. See README, "Stand-ins".
 */
package com.phidgets;

public class PhidgetException extends Exception {

	private static final long serialVersionUID = 1L;

	public static final int EPHIDGET_NOTATTACHED = 5;

	public static final int EPHIDGET_TIMEOUT = 13;

	public static final int EPHIDGET_OUTOFBOUNDS = 14;

	private final int errorNumber;

	public PhidgetException(int errorNumber, String description) {
		super(description);
		this.errorNumber = errorNumber;
	}

	public int getErrorNumber() {
		return errorNumber;
	}

	public String getDescription() {
		return getMessage();
	}
}
