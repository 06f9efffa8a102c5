/*
 * Stand-in for com.phidgets.event.PhidgetEvent of the Phidgets USB library (phidget21.jar), which no
 * registry serves here. See README, "Stand-ins".
 */
package com.phidgets.event;

import com.phidgets.Phidget;

public class PhidgetEvent {

	public PhidgetEvent(Phidget source) {
	}
}
