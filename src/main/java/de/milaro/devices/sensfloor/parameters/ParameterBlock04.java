package de.milaro.devices.sensfloor.parameters;

import de.milaro.core.base.annotation.NoProperty;
import de.milaro.core.base.annotation.P;
import de.milaro.core.base.annotation.TypeName;
import de.milaro.core.base.annotation.serialization.DeserializationConstructor;
import de.milaro.devices.sensfloor.SensFloorTools;

import java.util.Arrays;

/**
 * This class represents the parameter block 4.
 * 
 * @skeleton ordered
 * @mutable yes
 */
@TypeName("sensfloor-parameter-block04")
public class ParameterBlock04 extends ParameterBlock {

	/**
	 * Creates a parameter block 4 from its raw data.
	 * @param data The raw data.
	 */
	@DeserializationConstructor
	public ParameterBlock04(@P("Data") byte[] data) {
		super(data, 4);
	}
	
	/**
	 * Returns the activation thresholds of the sensor fields.
	 */
	@NoProperty
	public int[] getActivationThreshold() {
		// The whole payload is handed over, so no fixed number of thresholds is assumed here.
		return SensFloorTools.bytesToInts(data);
	}
	
	public void setActivationThreshold(int[] thresholds) {
		// Replaces the array instead of writing into it, so the array passed to the constructor no
		// longer changes. The payload length now follows the length of thresholds.
		data = SensFloorTools.intsToBytes(thresholds);
	}

	@Override
	public String toString() {
		return super.toString() + " activation thresholds: " + Arrays.toString(getActivationThreshold());
	}
	
}
