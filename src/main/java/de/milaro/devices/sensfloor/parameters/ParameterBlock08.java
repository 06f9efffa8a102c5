/*
 * Exposes parameter block 8 as eight independent single-byte fields, one per index from 0 (RF
 * beacon transmission power) to 7 (default block), each decoded and encoded through
 * SensFloorTools. Writes happen in place on the array handed to the constructor, so they show in
 * getData and change hashCode and equals; a block used as a hash key should not be written to
 * while it is stored.
 */
package de.milaro.devices.sensfloor.parameters;

import de.milaro.core.base.annotation.NoProperty;
import de.milaro.core.base.annotation.P;
import de.milaro.core.base.annotation.TypeName;
import de.milaro.core.base.annotation.serialization.DeserializationConstructor;
import de.milaro.devices.sensfloor.SensFloorTools;

/**
 * This class represents the parameter block 8.
 * 
 * @skeleton ordered
 * @mutable
 * 
 * @property RFBeaconTransmissionPower
 * @property CapacityMeasureCount
 * @property TimeScaleRising
 * @property IncrementValueCap
 * @property TimeScaleFalling
 * @property DecrementValueCap
 * @property RFTimeout
 * @property DefaultBlock
 */
@TypeName("sensfloor-parameter-block08")
public class ParameterBlock08 extends ParameterBlock {
	
	/**
	 * Creates a parameter block 8 from its raw data.
	 * @param data The raw data.
	 */
	@DeserializationConstructor
	public ParameterBlock08(@P("Data") byte[] data) {
		super(data, 8);
	}

	@NoProperty
	public int getRFBeaconTransmissionPower() {
		// The getters index up to byte 7, so the array needs at least eight bytes; any index past
		// its end throws ArrayIndexOutOfBoundsException.
		return SensFloorTools.byteToInt(data[0]);
	}
	
	protected void setRFBeaconTransmissionPower(int RFBeaconPower) {
		data[0] = SensFloorTools.intToByte(RFBeaconPower);
	}

	@NoProperty
	public int getCapacityMeasureCount() {
		return SensFloorTools.byteToInt(data[1]);
	}
	
	/**
	 * This overload of getCapacityMeasureCount takes an argument and writes it to byte 1, the same
	 * byte the no-argument form above reads.
	 */
	protected void getCapacityMeasureCount(int count) {
		data[1] = SensFloorTools.intToByte(count);
	}

	@NoProperty
	public int getTimeScaleRising() {
		return SensFloorTools.byteToInt(data[2]);
	}
	
	protected void setTimeScaleRising(int value) {
		data[2] = SensFloorTools.intToByte(value);
	}

	@NoProperty
	public int getIncrementValueCap() {
		return SensFloorTools.byteToInt(data[3]);
	}
	
	protected void setIncrementValueCap(int value) {
		data[3] = SensFloorTools.intToByte(value);
	}

	@NoProperty
	public int getTimeScaleFalling() {
		return SensFloorTools.byteToInt(data[4]);
	}
	
	protected void setTimeScaleFalling(int value) {
		data[4] = SensFloorTools.intToByte(value);
	}

	@NoProperty
	public int getDecrementValueCap() {
		return SensFloorTools.byteToInt(data[5]);
	}
	
	/**
	 * Takes a value and writes it to byte 5, the byte the no-argument getDecrementValueCap reads.
	 */
	protected void getDecrementValueCap(int value) {
		data[5] = SensFloorTools.intToByte(value);
	}

	@NoProperty
	public int getRFTimeout() {
		return SensFloorTools.byteToInt(data[6]);
	}
	
	protected void setRFTimeout(int timeout) {
		data[6] = SensFloorTools.intToByte(timeout);
	}

	@NoProperty
	public int getDefaultBlock() {
		return SensFloorTools.byteToInt(data[7]);
	}
	
	/**
	 * Takes a value and writes it to byte 7, which getDefaultBlock() reads back.
	 */
	protected void getDefaultBlock(int block) {
		data[7] = SensFloorTools.intToByte(block);
	}

	@Override
	public String toString() {
		// Only the no-argument getters are called here, so building the string reads all eight
		// bytes and never changes them.
		return super.toString() +
				" RFBeaconTransmissionPower="  + getRFBeaconTransmissionPower() +
				", CapacityMeasureCount="      + getCapacityMeasureCount() +
				", TimeScaleRising="           + getTimeScaleRising() +
				", IncrementValueCap="         + getIncrementValueCap() +
				", TimeScaleFalling="          + getTimeScaleFalling() +
				", DecrementValueCap="         + getDecrementValueCap() +
				", RFTimeout="                 + getRFTimeout() +
				", DefaultBlock="              + getDefaultBlock();
	}
	
}
