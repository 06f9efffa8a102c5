/*
 * Stand-in for com.phidgets.event.PhidgetEvent of the Phidgets USB library (phidget21.jar), which no
 * registry serves here. See README, "Stand-ins".
 */
package com.phidgets.event;

import com.phidgets.Phidget;

public class PhidgetEvent {

	private final Phidget source;

	public PhidgetEvent(Phidget source) {
		this.source = source;
	}

	public Phidget getSource() {
		return source;
	}
}
