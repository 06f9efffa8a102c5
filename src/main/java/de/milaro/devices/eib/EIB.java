package de.milaro.devices.eib;

import de.milaro.core.base.annotation.NoProperty;
import de.milaro.core.base.annotation.P;
import de.milaro.core.base.annotation.TypeName;
import de.milaro.core.base.annotation.serialization.DeserializationConstructor;
import de.milaro.core.base.event.AbstractTypedEvent;
import de.milaro.core.base.event.Observable;

/**
 * Common interface to EIB gateway.
 */
public interface EIB extends Observable<EIB.EIBEvent> {
	/**
	 * Tell the gateway to only send every command after at least
	 * minTimeBetweenCommand milliseconds.
	 * 
	 * @param minTimeBetweenCommands
	 *            Time in milliseconds after which the next command is send.
	 */
	public void setMinTimeBetweenCommands(long minTimeBetweenCommands);

	/**
	 * Sends an EIB group write command to the Gateway.
	 * 
	 * @param groupAddress
	 *            group address, e.g. 1/2/3
	 * @param data
	 *            data <b>is</b> hex-certain, e.g. 01ab
	 * @throws EIBException
	 */
	public void sendWriteMessage(String groupAddress, String data) throws EIBException;

	/**
	 * Sends an EIB group write command to the Gateway.
	 * 
	 * @param groupAddress
	 *            group address, e.g. 1/2/3
	 * @param data
	 *            data as number
	 * @throws EIBException
	 */
	public void sendWriteMessage(String groupAddress, long data) throws EIBException;

	/**
	 * Sends an EIB read message.
	 * 
	 * @param groupAddress
	 *            group address, e.g. 1/2/3
	 * @throws EIBException
	 */
	public void sendReadMessage(String groupAddress) throws EIBException;

	public static class EIBException extends Exception {
		private static final long serialVersionUID = 5214258775227405348L;

		public EIBException(String message) {
			super(message);
		}

		public EIBException(String message, Throwable cause) {
			super(message, cause);
		}
	}

	/**
	 * Event for incoming EIB messages (received on gateway)
	 */
	@TypeName("eib-event")
	public static class EIBEvent extends AbstractTypedEvent<EIBEvent.EIBEventType> {
		@TypeName("eib-event-type")
		public static enum EIBEventType {
			Read, Write, Info
		};

		private final String senderHardwareAddress;

		private final String groupAddress;

		private final String data;

		public String getSenderHardwareAddress() {
			return senderHardwareAddress;
		}

		public String getGroupAddress() {
			return groupAddress;
		}

		public String getData() {
			return data;
		}

		/**
		 * 
		 * @return -1 if value could not be parsed
		 */
		@NoProperty
		public long getLongData() {
			try {
				// Data is read as hex, so "01ab" gives 427. An empty value (a read event) or one
				// that overflows a long also yields -1, and so does the hex text "-1".
				return Long.parseLong(data, 16);
			} catch (NumberFormatException e) {
				return -1;
			}
		}

		/**
		 * Info events carry their text in data and use the fixed addresses "0/0/0" and "0.0.0".
		 */
		public EIBEvent(String info) {
			super(EIBEventType.Info);
			data = info;
			groupAddress = "0/0/0";
			senderHardwareAddress = "0.0.0";
		}

		public EIBEvent(int senderHardwareAddress, int groupAddress, String data) {
			// Splits the hardware address 4/4/8 bits and the group address 5/3/8 bits. Example:
			// 4611 gives "1.2.3", and 2563 gives "1/2/3".
			this(Integer.toString(senderHardwareAddress / 4096) + "." + Integer.toString(senderHardwareAddress / 256 % 16) + "."
					+ Integer.toString(senderHardwareAddress % 256), Integer.toString(groupAddress / 2048) + "/"
					+ Integer.toString(groupAddress / 256 % 8) + "/" + Integer.toString(groupAddress % 256), data);
		}

		public EIBEvent(@P("SenderHardwareAddress") String senderHardwareAddress, @P("GroupAddress") String groupAddress,
				@P("Data") String data) {
			// Empty data marks a read request and any other data marks a write. Null data throws
			// here.
			super(data.length() == 0 ? EIBEventType.Read : EIBEventType.Write);
			this.senderHardwareAddress = senderHardwareAddress;
			this.groupAddress = groupAddress;
			this.data = data;
		}

		/**
		 * Keeps the event type sent along, so an Info event (e.g. "reconnect") of a published
		 * gateway stays one at its remote observers.
		 */
		@DeserializationConstructor
		public EIBEvent(@P("SenderHardwareAddress") String senderHardwareAddress, @P("GroupAddress") String groupAddress,
				@P("Data") String data, @P("EventType") EIBEventType eventType) {
			super(eventType);
			this.senderHardwareAddress = senderHardwareAddress;
			this.groupAddress = groupAddress;
			this.data = data;
		}

	}
}
