/*
 * Stand-in for com.phidgets.event.SensorChangeListener of the Phidgets USB library (phidget21.jar),
 * which no registry serves here. See README, "Stand-ins".
 */
package com.phidgets.event;

public interface SensorChangeListener {

	void sensorChanged(SensorChangeEvent se);
}
