package de.milaro.devices.sensfloor.parameters;

import de.milaro.core.base.annotation.NoProperty;
import de.milaro.core.base.annotation.P;
import de.milaro.core.base.annotation.TypeName;
import de.milaro.core.base.annotation.serialization.DeserializationConstructor;
import de.milaro.devices.sensfloor.SensFloorTools;

import java.util.Arrays;

/**
 * This class represents the parameter block 3.
 * 
 * @skeleton ordered
 */
@TypeName("sensfloor-parameter-block03")
public class ParameterBlock03 extends ParameterBlock {
	
	/**
	 * Creates a parameter block 3 from its raw data.
	 * @param data The raw data.
	 */
	@DeserializationConstructor
	public ParameterBlock03(@P("Data") byte[] data) {
		super(data, 3);
	}
	
	@NoProperty
	public int getOnTime() {
		// Bytes 0 to 3 hold the on-time. copyOfRange pads a short payload with zeros rather than
		// throwing.
		return SensFloorTools.bytesToInt(Arrays.copyOfRange(data,0, 4));
	}

	@NoProperty
	public int getStateChangeCounter() {
		// Bytes 4 to 7 hold the counter. An array shorter than 4 bytes makes copyOfRange throw.
		return SensFloorTools.bytesToInt(Arrays.copyOfRange(data, 4, 8));
	}

	@Override
	public String toString() {
		return super.toString() + 
				" OnTime="                + getOnTime() +
				", getStateChangeCounter=" + getStateChangeCounter();
	}
	
}
