/*
 * Declares the contract for an EIB motion sensor whose observers receive Event objects. The motion
 * state can be read three ways: immediately, with an optional block, or with a wait capped at a
 * given number of milliseconds. refreshStatus asks the bus for a new reading, and each Event
 * carries its type and the detected-motion flag.
 */
package de.milaro.devices.eib.devices;

import de.milaro.core.base.annotation.P;
import de.milaro.core.base.annotation.TypeName;
import de.milaro.core.base.annotation.serialization.DeserializationConstructor;
import de.milaro.core.base.event.AbstractTypedEvent;
import de.milaro.core.base.event.Observable;
import de.milaro.devices.eib.EIB;

import javax.naming.TimeLimitExceededException;

/**
 * This interface models a motion sensor in an EIB-network.
 */
public interface MotionSensor
		extends Observable<MotionSensor.Event> {
	public boolean isMotionDetected();

	public boolean isMotionDetected(boolean blocking) throws InterruptedException,
			EIB.EIBException;

	public boolean isMotionDetected(long maxWaitTimeMillis)
			throws TimeLimitExceededException, InterruptedException,
			EIB.EIBException;

	public boolean refreshStatus();

	public void cleanup();

	/**
	 * The Event keeps information about the EIBus telegram, which caused this
	 * event.
	 */
	@TypeName("motion-sensor-event")
	public static class Event extends AbstractTypedEvent<Event.Type> {
		/**
		 * The type of the event.
		 *
		 */
		public static enum Type {
			MotionSensorStatusChanged
		}

		private boolean motion;

		@DeserializationConstructor
		public Event(@P("EventType") Type eventtype,
				@P("MotionDetected") boolean motionStatus) {
			super(eventtype);

			this.motion = motionStatus;
		}

		public boolean isMotionDetected() {
			return motion;
		}
	}
}
