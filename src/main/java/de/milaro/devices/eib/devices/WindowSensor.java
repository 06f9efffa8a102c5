package de.milaro.devices.eib.devices;

import de.milaro.core.base.annotation.P;
import de.milaro.core.base.annotation.TypeName;
import de.milaro.core.base.annotation.serialization.DeserializationConstructor;
import de.milaro.core.base.event.AbstractTypedEvent;
import de.milaro.core.base.event.Observable;
import de.milaro.devices.eib.EIB;

import javax.naming.TimeLimitExceededException;

/**
 * A window contact that is read only. The isOpen variants differ in whether they wait for a fresh
 * reading and for how long.
 */
public interface WindowSensor extends Observable<WindowSensor.Event> {

	/**
	 * Returns the current status of the window.
	 * 
	 * @return true - window is open, false - window is closed.
	 */
	public boolean isOpen();

	/**
	 * 
	 * @param forceRefresh
	 *            window position is refreshed (blocking)
	 * @return true - window is open, false - window is closed.
	 * @throws InterruptedException
	 * @throws EIB.EIBException
	 */
	public boolean isOpen(boolean forceRefresh) throws InterruptedException,
			EIB.EIBException;

	/**
	 * Returns true if the window is open and false otherwise, blocking the call
	 * until getting a reading is complete, or it timed out.
	 * 
	 * @param maxWaitTime
	 *            - maximum time to wait before timing out : -1 = forever &gt; 0
	 *            = return in less than maxWaitTime
	 */
	public boolean isOpen(long maxWaitTime) throws TimeLimitExceededException,
			InterruptedException, EIB.EIBException;

	public boolean refreshStatus();

	public void cleanup();

	/**
	 * Event of this service.
	 */
	@TypeName("window-sensor-event")
	public static class Event extends AbstractTypedEvent<Event.Type> {

		/**
		 * A single event type exists, so listeners need not switch on the type.
		 */
		public static enum Type {
			WindowSensorStatusChanged,
		}

		/**
		 * True when the window is open. In WindowSensorImpl this holds only when the raw telegram
		 * value was 1.
		 */
		private boolean open;

		@DeserializationConstructor
		public Event(@P("EventType") WindowSensor.Event.Type eventtype,
				@P("Open") boolean openStatus) {
			super(eventtype);
			this.open = openStatus;
		}

		public boolean isOpen() {
			return open;
		}
	}

}
