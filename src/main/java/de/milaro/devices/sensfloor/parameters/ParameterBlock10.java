/*
 * Interprets parameter block 10 as named fields over the inherited data array. Bytes 0 and 3 each
 * pack two 4-bit fields, and bytes 2 and 4 to 7 each hold one whole-byte value. Public getters
 * decode straight from the array. Protected setters rewrite only their own byte or nibble, so
 * neighbouring fields keep their values.
 */
package de.milaro.devices.sensfloor.parameters;

import de.milaro.core.base.annotation.NoProperty;
import de.milaro.core.base.annotation.P;
import de.milaro.core.base.annotation.TypeName;
import de.milaro.core.base.annotation.serialization.DeserializationConstructor;
import de.milaro.devices.sensfloor.SensFloorTools;

@TypeName("sensfloor-parameter-block10")
public class ParameterBlock10 extends ParameterBlock {

	@DeserializationConstructor
	public ParameterBlock10(@P("Data") byte[] data) {
		// Hands the raw bytes and block number 10 to ParameterBlock, which supplies the data field
		// that every accessor below reads and writes.
		super(data, 10);
	}

	// lower nibble of byte 0
	@NoProperty
	public int getRepeatCounterStart() {
		// Masking with 15 drops the upper nibble and keeps the result in 0..15; for example, a
		// stored 0x3A yields 10.
		return SensFloorTools.byteToInt(data[0]) & 15;
	}

	protected void setRepeatCounterStart(int start) {
		// The & 0xF0 keeps the stored upper nibble, and & 15 keeps only the low four bits of the
		// new value. With 0x3A in byte 0, a start of 5 gives 0x35, and values above 15 are cut to
		// their low nibble.
		data[0] = (byte) ((data[0] & 0xF0) | (SensFloorTools.intToByte(start) & 15));
	}

	// upper nibble of byte 0
	@NoProperty
	public int getRepeatCounterValue() {
		// The shift binds tighter than &, so the byte is shifted right four places before masking.
		// The mask keeps the result in 0..15 even if the converted value carries higher bits; for
		// example, 0x3A yields 3.
		return SensFloorTools.byteToInt(data[0]) >> 4 & 15;
	}

	protected void setRepeatCounterValue(int value) {
		// Clears the upper nibble, then shifts the low four bits of the new value into it. A value
		// of 7 over 0x3A gives 0x7A, and the start count in the lower nibble survives.
		data[0] = (byte) ((data[0] & 0x0F) | ((SensFloorTools.intToByte(value) & 15) << 4));
	}

	@NoProperty
	public int getSubSampleScale() {
		return SensFloorTools.byteToInt(data[2]);
	}

	protected void setSubSampleScale(int value) {
		data[2] = SensFloorTools.intToByte(value);
	}

	// lower nibble of byte 3
	@NoProperty
	public int getID() {
		return SensFloorTools.byteToInt(data[3]) & 15;
	}

	protected void setID(int id) {
		// Uses the same read-modify-write as setRepeatCounterStart, here on byte 3, so the
		// function type in the upper nibble is preserved.
		data[3] = (byte) ((data[3] & 0xF0) | (SensFloorTools.intToByte(id) & 15));
	}

	// upper nibble of byte 3
	@NoProperty
	public int getFunctionType() {
		return SensFloorTools.byteToInt(data[3]) >> 4 & 15;
	}

	protected void setFunctionType(int value) {
		// Touches only the upper nibble of byte 3, so setID and setFunctionType can be called in
		// either order.
		data[3] = (byte) ((data[3] & 0x0F) | ((SensFloorTools.intToByte(value) & 15) << 4));
	}

	@NoProperty
	public int getMasterMessagePeriod() {
		return SensFloorTools.byteToInt(data[4]);
	}

	protected void setMasterMessagePeriod(int value) {
		data[4] = SensFloorTools.intToByte(value);
	}

	@NoProperty
	public int getParaValue() {
		return SensFloorTools.byteToInt(data[5]);
	}

	protected void setParaValue(int value) {
		data[5] = SensFloorTools.intToByte(value);
	}

	@NoProperty
	public int getSyncTimeStep3() {
		return SensFloorTools.byteToInt(data[6]);
	}

	protected void setSyncTimeStep3(int value) {
		data[6] = SensFloorTools.intToByte(value);
	}

	@NoProperty
	public int getRelativeCapacityLevels() {
		// Byte 7 is the highest index this class reads, so this getter and toString need a held
		// array of at least eight bytes or they throw ArrayIndexOutOfBoundsException.
		return SensFloorTools.byteToInt(data[7]);
	}

	protected void setRelativeCapacityLevels(int value) {
		data[7] = SensFloorTools.intToByte(value);
	}

	@Override
	public String toString() {
		// Calls every getter each time, so it reflects the current bytes, including any setter
		// changes.
		return super.toString() + " RepeatCounterStart=" + getRepeatCounterStart() + ", RepeatCounterValue=" + getRepeatCounterValue() + ", SubSampleScale=" + getSubSampleScale() + ", ID=" + getID() + ", FunctionType=" + getFunctionType() + ", MasterMessagePeriod=" + getMasterMessagePeriod() + ", ParaValue=" + getParaValue()
				+ ", SyncTimeStep3=" + getSyncTimeStep3() + ", RelativeCapacityLevels=" + getRelativeCapacityLevels();
	}
}
