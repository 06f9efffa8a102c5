/*
 * Stand-in for com.phidgets.PhidgetException of the Phidgets USB library (phidget21.jar), which no
 * registry serves here. Only the error numbers and constructor that the stand-in's classes throw it
 * with. See README, "Stand-ins".
 */
package com.phidgets;

public class PhidgetException extends Exception {

	private static final long serialVersionUID = 1L;

	public static final int EPHIDGET_NOTATTACHED = 5;

	public static final int EPHIDGET_TIMEOUT = 13;

	public static final int EPHIDGET_OUTOFBOUNDS = 14;

	public PhidgetException(int errorNumber, String description) {
		super(description);
	}
}
