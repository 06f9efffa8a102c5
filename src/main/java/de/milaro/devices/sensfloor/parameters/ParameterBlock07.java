/*
 * Reads and writes parameter block 7, whose eight bytes pack three kinds of field. Bytes 0 to 3
 * hold eight 4-bit plate sequence entries. Bytes 4 and 5 hold single-bit flags that are read
 * through extractBit and changed through setBit. Bytes 6 and 7 hold RF transmission power and RF
 * channel as whole bytes. Every setter edits the stored array in place, which changes getData,
 * hashCode and equals.
 */
package de.milaro.devices.sensfloor.parameters;

import de.milaro.core.base.annotation.NoProperty;
import de.milaro.core.base.annotation.P;
import de.milaro.core.base.annotation.TypeName;
import de.milaro.core.base.annotation.serialization.DeserializationConstructor;
import de.milaro.devices.sensfloor.SensFloorTools;

import java.util.Arrays;

/**
 * This class represents the parameter block 7.
 * 
 * @skeleton ordered
 * @mutable
 * 
 * @property sensorPlateSequence
 * @property sendRF
 * @property sendUART
 * @property cap
 * @property receiveRF
 * @property receiveUART
 * @property repeatedOff
 * @property randomOffset
 * @property sendStateIfRecalibrated
 * @property autoSendOnlyWhenActive
 * @property watchdogEnabled
 * @property temperaturAlarmEnabled
 * @property RFTransmissionPower
 * @property RFChannel
 */
@TypeName("sensfloor-parameter-block07")
public class ParameterBlock07 extends ParameterBlock {
	
	/**
	 * Creates a parameter block 7 from its raw data.
	 * @param data The raw data.
	 */
	@DeserializationConstructor
	public ParameterBlock07(@P("Data") byte[] data) {
		super(data, 7);
	}

	@NoProperty
	public int[] getSensorPlateSequence() {
		// Each byte carries two entries with the high nibble first; for example data[0] = 0xA3
		// gives result[0] = 10 and result[1] = 3.
		int[] result = new int[8];
		for (int i = 0; i < 4; i++) {
			// Masking with 0xff before the shift is needed because a byte is sign-extended to int:
			// 0xA3 is -93, and -93 >>> 4 would give 268435450 instead of 10.
			result[2 * i] = (data[i] & 0xff) >>> 4;
			result[2 * i + 1] = data[i] & 0xf;
		}
		return result;
	}
	
	/**
	 * Eight entries fill exactly four bytes; any other length throws before a single byte is
	 * written, so a rejected call leaves data unchanged.
	 */
	protected void setSensorPlateSequence(int[] sequence) {
		if (sequence.length != 8) {
			throw new IllegalArgumentException("Plate sequence must be of length 8");
		}
		for (int i = 0; i < 4; i++) {
			// Entry 2i goes into the high nibble and entry 2i+1 into the low one. Entries are not
			// masked, so each must lie in 0 to 15 or its bits spill into the other nibble: {1, 18}
			// ORs 0x10 with 0x12 to give 0x12, which reads back as {1, 2}.
			data[i] = SensFloorTools.intToByte(sequence[2 * i] << 4 | sequence[2 * i + 1]);
		}
	}
	
	private static boolean extractBit(byte b, int pos) {
		// b is sign-extended when promoted to int, but positions 0 to 7 still see the original
		// byte's bits, so a negative byte such as 0x80 reports bit 7 correctly.
		return ((b >>> pos) & 1) == 1;
	}
	
	private static byte setBit(byte b, int pos, boolean value) {
		// Sets or clears one bit and keeps all others, including those that no accessor reads. For
		// example, b = 0x05 with pos 1 and true gives 0x07, and with pos 0 and false gives 0x04.
		return (byte)(value ? (b | (1 << pos)) : (b & ~(1 << pos)));
	}
	
	@NoProperty
	public boolean getSendRF() {
		return extractBit(data[4], 0);
	}
	
	protected void setSendRF(boolean value) {
		data[4] = setBit(data[4], 0, value);
	}
	
	@NoProperty
	public boolean getSendUART() {
		return extractBit(data[4], 1);
	}
	
	protected void setSendUART(boolean value) {
		data[4] = setBit(data[4], 1, value);
	}
	
	@NoProperty
	public boolean getCap() {
		return extractBit(data[4], 3);
	}
	
	protected void setCap(boolean value) {
		data[4] = setBit(data[4], 3, value);
	}
	
	@NoProperty
	public boolean getReceiveRF() {
		return extractBit(data[4], 4);
	}
	
	protected void setReceiveRF(boolean value) {
		data[4] = setBit(data[4], 4, value);
	}
	
	@NoProperty
	public boolean getReceiveUART() {
		return extractBit(data[4], 5);
	}
	
	protected void setReceiveUART(boolean value) {
		data[4] = setBit(data[4], 5, value);
	}
	
	@NoProperty
	public boolean getRepeatedOff() {
		return extractBit(data[4], 7);
	}
	
	protected void setRepeatedOff(boolean value) {
		data[4] = setBit(data[4], 7, value);
	}
	
	@NoProperty
	public boolean getRandomOffset() {
		return extractBit(data[5], 0);
	}
	
	protected void setRandomOffset(boolean value) {
		data[5] = setBit(data[5], 0, value);
	}
	
	@NoProperty
	public boolean getSendStateIfRecalibrated() {
		return extractBit(data[5], 1);
	}
	
	protected void setSendStateIfRecalibrated(boolean value) {
		data[5] = setBit(data[5], 1, value);
	}
	
	@NoProperty
	public boolean getAutoSendOnlyWhenActive() {
		return extractBit(data[5], 2);
	}
	
	protected void setAutoSendOnlyWhenActive(boolean value) {
		data[5] = setBit(data[5], 2, value);
	}
	
	@NoProperty
	public boolean getWatchdogEnabled() {
		return extractBit(data[5], 3);
	}
	
	protected void setWatchdogEnabled(boolean value) {
		data[5] = setBit(data[5], 3, value);
	}
	
	@NoProperty
	public boolean getTemperaturAlarmEnabled() {
		return extractBit(data[5], 5);
	}
	
	protected void setTemperaturAlarmEnabled(boolean value) {
		data[5] = setBit(data[5], 5, value);
	}
	
	@NoProperty
	public int getRFTransmissionPower() {
		// Bytes 6 and 7 are whole-byte values rather than flags, so they go through SensFloorTools
		// instead of the bit helpers.
		return SensFloorTools.byteToInt(data[6]);
	}
	
	protected void setRFTransmissionPower(int RFPower) {
		data[6] = SensFloorTools.intToByte(RFPower);
	}
	
	@NoProperty
	public int getRFChannel() {
		return SensFloorTools.byteToInt(data[7]);
	}
	
	protected void setRFTChannel(int channel) {
		data[7] = SensFloorTools.intToByte(channel);
	}
	
	@Override
	public String toString() {
		return super.toString() +
				" SensorPlateSequence="       + Arrays.toString(getSensorPlateSequence()) +
				", SendRF="                   + getSendRF() +
				", SendUART="                 + getSendUART() +
				", Cap="                      + getCap() +
				", ReceiveRF="                + getReceiveRF() +
				", ReceiveUART="              + getReceiveUART() +
				", RepeatedOff="              + getRepeatedOff() +
				", RandomOffset="             + getRandomOffset() +
				", SendStateIfRecalibrated="  + getSendStateIfRecalibrated() +
				", AutoSendOnlyWhenActive="   + getAutoSendOnlyWhenActive() +
				", WatchdogEnabled="          + getWatchdogEnabled() +
				", TemperaturAlarmEnabled="   + getTemperaturAlarmEnabled() +
				", RFTransmissionPower="      + getRFTransmissionPower() +
				", RFChannel="                + getRFChannel();
	}
	
}
