package de.milaro.devices.sensfloor.message;

import de.milaro.core.base.annotation.NoProperty;
import de.milaro.devices.sensfloor.SensFloorException;
import de.milaro.devices.sensfloor.SensFloorTools;

import java.util.Arrays;

/**
 * Representation of the SensFloor messages.
 * 
 * 
 */
public abstract class SensFloorMessage {

	/**
	 * Every valid message begins with this byte; the constructor rejects any other first byte.
	 */
	public final static byte START_FLAG = (byte) 0xfd;

	/**
	 * Each DEF constant is a single bit. createSpecificMessage also accepts 0x03, which combines
	 * the sensor-change and beacon bits.
	 */
	public final static byte DEF_SENSOR_CHANGE = 0x01;

	public final static byte DEF_BEACON_SIGNAL = 0x02;

	public final static byte DEF_STATUS_REQUEST = 0x04;

	public final static byte DEF_STATUS_ANSWER = 0x08;

	public final static byte DEF_LED_SWITCH = 0x10;

	public final static byte DEF_PARAMETER_SET = 0x20;

	public final static byte DEF_SENSOR_RECALIBRATION = 0x40;

	public final static byte DEF_RFID_SIGNAL = (byte) 0x80;

	// parameter blocks

	public final static byte BLOCK_0 = (byte) 0x00;

	public final static byte BLOCK_1 = (byte) 0x01;

	public final static byte BLOCK_2 = (byte) 0x02;

	public final static byte BLOCK_3 = (byte) 0x03;

	public final static byte BLOCK_4 = (byte) 0x04;

	public final static byte BLOCK_5 = (byte) 0x05;

	public final static byte BLOCK_6 = (byte) 0x06;

	public final static byte BLOCK_7 = (byte) 0x07;

	public final static byte BLOCK_8 = (byte) 0x08;

	public final static byte BLOCK_9 = (byte) 0x09;

	// special functions

	public final static byte SPECIAL_RESET = (byte) 0x00;

	public final static byte SPECIAL_FACTORY = (byte) 0x01;

	public final static byte SPECIAL_STORE = (byte) 0x02;

	public final static byte SPECIAL_OPEN_LOCK = (byte) 0x03;

	/**
	 * The possible message types; they indicate the message type.
	 * 
	 */
	public enum Type {
		GENERIC, SENSOR_CHANGE, BEACON_SIGNAL, STATUS_REQUEST, STATUS_ANSWER, LED_SWITCH, PARAMETER_SET, SENSOR_RECALIBRATION, RFID_SIGNAL, OPEN_LOCK
	}

	/**
	 * The raw message as a byte array.
	 */
	private byte[] rawMessage;

	/**
	 * The message type.
	 */
	private Type type;

	/**
	 * Creates a new message; the rawMessage has to represent a valid message and the {@link #getType() type} has to match the messages DEF.
	 * 
	 * @param message
	 *            the generic message providing the bytes
	 * @param type
	 *            the message type
	 */
	public SensFloorMessage(GenericMessage message, Type type) {
		this(message.getRawMessage(), type);
	}

	/**
	 * Creates a new message; the rawMessage has to represent a valid message and the {@link #getType() type} has to match the messages DEF.
	 * 
	 * @param rawMessage
	 *            the byte array
	 * @param type
	 *            the message type
	 */
	public SensFloorMessage(byte[] rawMessage, Type type) {
		// Layout of the 17 bytes: 0 start flag, 1-2 GID, 3-4 MODID, 5 SENS, 6 FTID, 7 DEF, 8 PARA,
		// 9-16 DATA.
		if (rawMessage.length != 17)
			throw new IllegalArgumentException("message length has to be 17 bytes");
		if (rawMessage[0] != START_FLAG)
			throw new IllegalArgumentException("message has to start with startflag");

		// The array is kept as given, not copied: the setters write into it and getRawMessage
		// returns it.
		this.rawMessage = rawMessage;
		this.type = type;
	}

	/**
	 * Extracts the actual message with specific handling of the message.
	 * 
	 * @param message
	 *            the generic message
	 * @return the specific message
	 */
	public static SensFloorMessage createSpecificMessage(GenericMessage message) throws SensFloorException {
		byte def = message.getDEF();

		if (def == 0x03) // treated as a sensor change
			def = DEF_SENSOR_CHANGE;

		// The LED switch, RFID and recalibration DEFs have no class of their own and stay the
		// generic message. Any DEF not listed, including status request and parameter set, throws.
		switch (def) {
		case DEF_BEACON_SIGNAL:
			return new BeaconSignalMessage(message);
		case DEF_LED_SWITCH:
			return message;
		case DEF_RFID_SIGNAL:
			return message;
		case DEF_SENSOR_CHANGE:
		// DEF 0x00, the value of SPECIAL_RESET, is also decoded as a sensor change.
		case SPECIAL_RESET:
			return new SensorChangeMessage(message);
		case DEF_SENSOR_RECALIBRATION:
			return message;
		case DEF_STATUS_ANSWER:
			return new StatusAnswerMessage(message);
		default:
			throw new SensFloorException("unknown DEF " + SensFloorTools.byteToHexString(def));
		}
	}

	/**
	 * Gets the raw message byte array.
	 * 
	 * @return the raw message byte array buffer
	 */
	public byte[] getRawMessage() {
		return rawMessage;
	}

	/**
	 * Gets the message type.
	 * 
	 * @return the message type
	 */
	@NoProperty
	public Type getType() {
		return type;
	}

	/**
	 * Gets the group ID to identify the message's sender.
	 * 
	 * @return the group ID
	 */
	@NoProperty
	public int getGroupId() {
		return SensFloorTools.bytesToInt(getGID());
	}

	protected void setGroupId(int groupId) {
		if (groupId < 0 || groupId > 65535)
			throw new IllegalArgumentException("GID must be between 0 and 65535");
		// High byte first. Example: 4660 (0x1234) gives {0x12, 0x34}. A half above 127 is kept as
		// the same bit pattern in a signed byte.
		setGID(new byte[] { (byte) (groupId / 256), (byte) (groupId % 256) });
	}

	/**
	 * Gets the module ID to identify the sender with the group id.
	 * 
	 * @return the module ID
	 */
	@NoProperty
	public int getModuleId() {
		return SensFloorTools.bytesToInt(getMODID());
	}

	protected void setModuleId(int moduleId) {
		if (moduleId < 0 || moduleId > 65535)
			throw new IllegalArgumentException("MODID must be between 0 and 65535");
		// Same high-byte-first split as the group ID.
		setMODID(new byte[] { (byte) (moduleId / 256), (byte) (moduleId % 256) });
	}

	@NoProperty
	public byte[] getGID() {
		// Returns a copy, so changing it does not alter the message.
		return Arrays.copyOfRange(rawMessage, 1, 3);
	}

	protected void setGID(byte[] gid) {
		if (gid.length != 2)
			throw new IllegalArgumentException("GID length has to be 2 bytes");
		rawMessage[1] = gid[0];
		rawMessage[2] = gid[1];
	}

	@NoProperty
	public byte[] getMODID() {
		return Arrays.copyOfRange(rawMessage, 3, 5);
	}

	protected void setMODID(byte[] modid) {
		if (modid.length != 2)
			throw new IllegalArgumentException("MODID length has to be 2 bytes");
		rawMessage[3] = modid[0];
		rawMessage[4] = modid[1];
	}

	@NoProperty
	public byte getSENS() {
		return rawMessage[5];
	}

	protected void setSENS(byte sens) {
		rawMessage[5] = sens;
	}

	@NoProperty
	public byte getFTID() {
		return rawMessage[6];
	}

	protected void setFTID(byte ftid) {
		rawMessage[6] = ftid;
	}

	/**
	 * Gets the message definition byte; indicating the {@link #getType() type} of the message.
	 * 
	 * @return the DEF
	 */
	@NoProperty
	public byte getDEF() {
		return rawMessage[7];
	}

	protected void setDEF(byte def) {
		rawMessage[7] = def;
	}

	/**
	 * Gets the PARA byte indicating the parameter block of the message.
	 * 
	 * @return the PARA
	 */
	@NoProperty
	public byte getPARA() {
		return rawMessage[8];
	}

	protected void setPARA(byte para) {
		rawMessage[8] = para;
	}

	/**
	 * Gets the DATA bytes with the content of the message.
	 * 
	 * @return the DATA
	 */
	@NoProperty
	public byte[] getDATA() {
		// Returns a copy of bytes 9 to 16.
		return Arrays.copyOfRange(rawMessage, 9, 17);
	}

	protected void setDATA(byte[] data) {
		if (data.length != 8)
			throw new IllegalArgumentException("DATA length has to be 8 bytes");
		for (int i = 0; i < 8; i++) {
			rawMessage[9 + i] = data[i];
		}
	}

	/**
	 * Splits a byte into its 8 bits, lowest bit first.
	 * 
	 * @param b
	 *            the byte with 8 boolean values
	 * @return the set of boolean values from the byte
	 */
	public static boolean[] sensorStatesByteToBoolean(byte b) {
		boolean[] sensorStates = new boolean[8];
		int compareValue = 1;
		for (int i = 0; i < 8; i++) {
			// Bit i is tested against 2^i. Example: 0x05 gives true, false, true, then five false.
			// For a negative byte, sign extension does not affect bits 0-7.
			sensorStates[i] = (b & compareValue) != 0;
			compareValue *= 2;
		}

		return sensorStates;
	}

	/**
	 * Gets the sensor states byte as a set of boolean values.
	 * 
	 * @return the set of boolean values from the byte
	 */
	@NoProperty
	public boolean[] getSensorStates() {
		return sensorStatesByteToBoolean(getSENS());
	}

	@Override
	public boolean equals(Object o) {
		// Any subclass with identical bytes is equal, whatever its type; hashCode uses the same
		// bytes, so the two stay consistent.
		if (o == null || !SensFloorMessage.class.isAssignableFrom(o.getClass()))
			return false;

		SensFloorMessage that = (SensFloorMessage) o;
		return Arrays.equals(rawMessage, that.rawMessage);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(rawMessage);
	}

	@Override
	public String toString() {
		StringBuilder s = new StringBuilder();
		// Layout is TYPE@GID-MODID-FTID followed by the eight sensor bits, lowest first.
		s.append(getType()).append('@');
		s.append(SensFloorTools.bytesToHexString(getGID())).append('-');
		s.append(SensFloorTools.bytesToHexString(getMODID())).append('-');
		s.append(SensFloorTools.byteToHexString(getFTID()));

		s.append(" (");
		boolean[] states = getSensorStates();
		for (int i = 0; i < 8; i++) {
			s.append(states[i] ? '1' : '0');
			if (i != 7)
				s.append('.');
		}
		s.append(')');

		return s.toString();
	}

}
