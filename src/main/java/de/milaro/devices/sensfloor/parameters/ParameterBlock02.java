/*
 * Decodes parameter block 2 into previous sensor states from bytes 0 to 3, a temperature from
 * bytes 4 and 5 and an LED mode from byte 6. The block has no setters, and every getter decodes
 * the stored array afresh on each call, so results reflect whatever that array holds at the time.
 */
package de.milaro.devices.sensfloor.parameters;

import de.milaro.core.base.annotation.NoProperty;
import de.milaro.core.base.annotation.P;
import de.milaro.core.base.annotation.TypeName;
import de.milaro.core.base.annotation.serialization.DeserializationConstructor;
import de.milaro.devices.sensfloor.SensFloorTools;
import de.milaro.devices.sensfloor.message.SensFloorMessage;

import java.util.Arrays;

/**
 * This class represents the parameter block 2.
 * 
 * @skeleton ordered
 */
@TypeName("sensfloor-parameter-block02")
public class ParameterBlock02 extends ParameterBlock {

	/**
	 * Creates a parameter block 2 from its raw data.
	 * @param data The raw data.
	 */
	@DeserializationConstructor
	public ParameterBlock02(@P("Data") byte[] data) {
		super(data, 2);
	}

	@NoProperty
	public boolean[][] getPreviousSensorStates() {
		byte[] d = data;
		// Each of the first four bytes is decoded on its own by SensFloorMessage, so the outer
		// array always has four rows; an array shorter than four bytes throws
		// ArrayIndexOutOfBoundsException here.
		boolean[][] result = new boolean[4][];
		for (int i = 0; i < result.length; i++) {
			result[i] = SensFloorMessage.sensorStatesByteToBoolean(d[i]);
		}
		return result;
	}
	
	@NoProperty
	public int getTemperature() {
		byte[] d = data;
		return SensFloorTools.bytesToInt(new byte[] {d[4],d[5]});
	}
	
	public int getLEDMode() {
		return SensFloorTools.byteToInt(data[6]);
	}

	@Override
	public String toString() {
		return super.toString() + 
				" PreviousSensorStates=" + Arrays.deepToString(getPreviousSensorStates()) + 
				", Temperature="      + getTemperature() +
				", LEDMode="          + getLEDMode();
	}
	
}
