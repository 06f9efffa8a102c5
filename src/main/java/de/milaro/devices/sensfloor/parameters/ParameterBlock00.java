package de.milaro.devices.sensfloor.parameters;

import de.milaro.core.base.annotation.NoProperty;
import de.milaro.core.base.annotation.P;
import de.milaro.core.base.annotation.TypeName;
import de.milaro.core.base.annotation.serialization.DeserializationConstructor;
import de.milaro.devices.sensfloor.SensFloorTools;

import java.util.Arrays;

/**
 * This class represents the parameter block 0.
 * 
 * @skeleton ordered
 */
@TypeName("sensfloor-parameter-block00")
public class ParameterBlock00 extends ParameterBlock {

	/**
	 * Creates a parameter block 0 from its raw data.
	 * @param data The raw data.
	 */
	@DeserializationConstructor
	public ParameterBlock00(@P("Data") byte[] data) {
		// Block number 0 matches the class suffix the factory looks the class up by.
		super(data, 0);
	}
	
	/**
	 * Returns the relative capacities of the sensor fields.
	 */
	@NoProperty
	public int[] getRelativeCapacity() {
		// The whole payload is handed over, so no fixed number of fields is assumed here.
		return SensFloorTools.bytesToInts(data);
	}
	
	@Override
	public String toString() {
		return super.toString() + " relative capacities: " + Arrays.toString(getRelativeCapacity());
	}

}
