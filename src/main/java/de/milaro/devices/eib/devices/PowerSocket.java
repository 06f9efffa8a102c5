package de.milaro.devices.eib.devices;

import de.milaro.core.base.annotation.Attributes;
import de.milaro.core.base.annotation.P;
import de.milaro.core.base.annotation.TypeName;
import de.milaro.core.base.annotation.serialization.DeserializationConstructor;
import de.milaro.core.base.event.AbstractTypedEvent;
import de.milaro.core.base.event.Observable;
import de.milaro.devices.eib.EIB;

import javax.naming.TimeLimitExceededException;

/**
 * This interface models all actuators and sensors of a socket in an EIB-network.
 */
public interface PowerSocket extends Observable<PowerSocket.Event> {
	/**
	 * Returns the power state of the socket.
	 *
	 * @return if the socket is on
	 */
	public boolean getPowerStatus();

	/**
	 * With blocking true, a read is sent to the bus and the answer is awaited; otherwise the
	 * cached value is returned.
	 */
	public boolean getPowerStatus(boolean blocking) throws InterruptedException,
			EIB.EIBException;

	/**
	 * Throws TimeLimitExceededException when the read gets no answer within maxWaitTimeMillis.
	 */
	public boolean getPowerStatus(long maxWaitTimeMillis)
			throws TimeLimitExceededException, InterruptedException,
			EIB.EIBException;

	/**
	 * Returns the current drawn through the socket.
	 *
	 * @return The current in milliamperes.
	 */
	public int getMilliAmperes();

	/**
	 * Same blocking rule as getPowerStatus(boolean).
	 */
	public int getMilliAmperes(boolean blocking) throws InterruptedException,
			EIB.EIBException;

	/**
	 * Same timeout rule as getPowerStatus(long). The value is the raw bus value in milliamperes.
	 */
	public int getMilliAmperes(long maxWaitTimeMillis)
			throws TimeLimitExceededException, InterruptedException,
			EIB.EIBException;

	/**
	 * Updates the status of the socket by sending a read telegram on the status
	 * read address.
	 */
	public boolean refreshStatus();

	/**
	 * Changes the on/off state of the Socket.
	 *
	 * @param status
	 *            desired status of the socket
	 * @return true if the command was submitted, possibly used for blocking the
	 *         device temporally or similar - this do NOT says anything about if
	 *         the power plug is even set - if at all.
	 */
	@Attributes("human-invocable=1")
	public boolean setPowerStatus(boolean status);

	public void cleanup();

	/**
	 * The Event keeps information about the EIBus telegram, which caused this
	 * event.
	 */
	@TypeName("power-socket-event")
	public static class Event extends AbstractTypedEvent<Event.Type> {
		/**
		 * The type of the event.
		 *
		 */
		public static enum Type {
			/**
			 * One type per read address: on/off status or current.
			 */
			SocketOnOffStatusChanged, SocketCurrentChanged
		}

		private boolean powerStatus;
		private int milliAmperes;

		/**
		 * Both values are carried whatever the type, so a listener gets a full snapshot. The type
		 * only tells which one changed.
		 */
		@DeserializationConstructor
		public Event(@P("EventType") Type eventtype,
				@P("PowerStatus") boolean powerStatus,
				@P("MilliAmperes") int milliAmperes) {
			super(eventtype);

			this.powerStatus = powerStatus;
			this.milliAmperes = milliAmperes;
		}

		public boolean getPowerStatus() {
			return powerStatus;
		}
		
		public int getMilliAmperes() {
			return milliAmperes;
		}
		
	}
}
