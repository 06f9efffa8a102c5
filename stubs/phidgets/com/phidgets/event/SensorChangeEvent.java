/*
 * Stand-in for com.phidgets.event.SensorChangeEvent of the Phidgets USB library (phidget21.jar),
 * which no registry serves here. See README, "Stand-ins".
 */
package com.phidgets.event;

import com.phidgets.Phidget;

public class SensorChangeEvent extends PhidgetEvent {

	private final int index;

	private final int value;

	public SensorChangeEvent(Phidget source, int index, int value) {
		super(source);
		this.index = index;
		this.value = value;
	}

	public int getIndex() {
		return index;
	}

	public int getValue() {
		return value;
	}
}
