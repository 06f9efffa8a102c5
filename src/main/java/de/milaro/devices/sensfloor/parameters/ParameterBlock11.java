/*
 * Exposes parameter block 11 as five whole-byte fields in bytes 0 to 4 of the inherited data
 * array. Each field has a public getter that converts its byte and a protected setter that
 * overwrites that byte alone. toString appends all five fields to the base description.
 */
package de.milaro.devices.sensfloor.parameters;

import de.milaro.core.base.annotation.NoProperty;
import de.milaro.core.base.annotation.P;
import de.milaro.core.base.annotation.TypeName;
import de.milaro.core.base.annotation.serialization.DeserializationConstructor;
import de.milaro.devices.sensfloor.SensFloorTools;

@TypeName("sensfloor-parameter-block11")
public class ParameterBlock11 extends ParameterBlock {

	@DeserializationConstructor
	public ParameterBlock11(@P("Data") byte[] data) {
		// Tags the block with number 11 for ParameterBlock, which holds the bytes used below.
		super(data, 11);
	}

	@NoProperty
	public int getMasterX() {
		return SensFloorTools.byteToInt(data[0]);
	}

	protected void setMasterX(int value) {
		// Overwrites all eight bits of byte 0, because no other field here shares a byte.
		data[0] = SensFloorTools.intToByte(value);
	}

	@NoProperty
	public int getMasterY() {
		return SensFloorTools.byteToInt(data[1]);
	}

	protected void setMasterY(int value) {
		data[1] = SensFloorTools.intToByte(value);
	}

	@NoProperty
	public int getSyncBlockID() {
		return SensFloorTools.byteToInt(data[2]);
	}

	protected void setSyncBlockID(int value) {
		data[2] = SensFloorTools.intToByte(value);
	}

	@NoProperty
	public int getSyncTimeStep1() {
		return SensFloorTools.byteToInt(data[3]);
	}

	protected void setSyncTimeStep1(int value) {
		data[3] = SensFloorTools.intToByte(value);
	}

	@NoProperty
	public int getSyncTimeStep2() {
		return SensFloorTools.byteToInt(data[4]);
	}

	protected void setSyncTimeStep2(int value) {
		data[4] = SensFloorTools.intToByte(value);
	}

	@Override
	public String toString() {
		// Reads index 4 through getSyncTimeStep2, so the held array needs at least five bytes.
		return super.toString() + " MasterX=" + getMasterX() + ", MasterY=" + getMasterY() + ", SyncBlockID=" + getSyncBlockID() + ", SyncTimeStep1=" + getSyncTimeStep1() + ", SyncTimeStep2=" + getSyncTimeStep2();
	}
}
