/*
 * Fits a motion sensor onto the generic EIB sensor base class, whose status type here is Boolean.
 * It supplies the two hooks the base class declares: eventToStatus turns a telegram into that
 * status, and generateEvent builds the event sent to observers. The three isMotionDetected
 * overloads unwrap the matching getStatus variant.
 */
package de.milaro.devices.eib.devices;

import de.milaro.devices.eib.EIB;

import javax.naming.TimeLimitExceededException;

public class MotionSensorImpl
		extends AbstractEIBSensor<MotionSensor.Event, Boolean>
		implements MotionSensor {

	@Override
	public boolean isMotionDetected() {
		return getStatus().booleanValue();
	}

	@Override
	public boolean isMotionDetected(boolean blocking) throws InterruptedException, EIB.EIBException {
		return getStatus(blocking).booleanValue();
	}

	@Override
	public boolean isMotionDetected(long maxWaitTimeMillis) throws TimeLimitExceededException, InterruptedException, EIB.EIBException {
		return getStatus(maxWaitTimeMillis).booleanValue();
	}

	public MotionSensorImpl(String sensorReadAddress,
			boolean waitForInitialization) throws InterruptedException {
		super(sensorReadAddress, waitForInitialization);
	}

	public MotionSensorImpl(String sensorReadAddress,
			boolean waitForInitialization, EIB eibClient) throws InterruptedException {
		super(sensorReadAddress, waitForInitialization, eibClient);
	}

	@Override
	protected Boolean eventToStatus(EIB.EIBEvent event) {
		// Only a data value of exactly 1 yields true; 0, 2 or any other value reads as no motion.
		return new Boolean(event.getLongData() == 1);
	}

	@Override
	protected MotionSensor.Event generateEvent() {
		// The event carries whatever isMotionDetected returns when the event is built, not the raw
		// telegram.
		return new MotionSensor.Event(MotionSensor.Event.Type.MotionSensorStatusChanged,
				isMotionDetected());
	}	
}
