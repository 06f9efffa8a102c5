package de.milaro.devices.sensfloor.message;

import de.milaro.core.base.annotation.P;
import de.milaro.core.base.annotation.TypeName;
import de.milaro.core.base.annotation.serialization.DeserializationConstructor;
import de.milaro.devices.sensfloor.SensFloorTools;

import java.util.Arrays;

/**
 * A generic message holding the raw data without further interpretation.
 * 
 */
@TypeName("sensfloor-generic-message")
public class GenericMessage extends SensFloorMessage {

	/**
	 * Creates an empty message with the correct start flag but with no content.
	 */
	private static byte[] createDefaultMessage() {
		// Seventeen bytes with only the start flag set, so it passes the base constructor's length
		// and start-flag checks; all other fields are zero.
		byte[] message = new byte[17];
		Arrays.fill(message, (byte) 0);
		message[0] = START_FLAG;
		return message;
	}

	/**
	 * Creates an empty message with the correct start flag but with no content.
	 */
	public GenericMessage() {
		this(createDefaultMessage());
	}

	/**
	 * The message with the raw byte data of the message.
	 * 
	 * @param rawMessage
	 *            the message
	 */
	@DeserializationConstructor
	public GenericMessage(@P("RawMessage") byte[] rawMessage) {
		super(rawMessage, Type.GENERIC);
	}

	@Override
	public String toString() {
		// Format: the base summary, then DEF with PARA in parentheses, then the eight DATA bytes
		// in hex.
		StringBuilder s = new StringBuilder();
		s.append(super.toString());
		s.append(" DEF: ");
		s.append(SensFloorTools.byteToHexString(getDEF()));
		s.append('(').append(SensFloorTools.byteToHexString(getPARA())).append(')');
		s.append(": ");
		s.append(SensFloorTools.bytesToHexString(getDATA()));
		return s.toString();
	}

}
