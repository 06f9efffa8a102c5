/*
 * Decodes parameter block 14 as four two-byte values from bytes 0 to 7 of the inherited data
 * array. It returns them in a newly allocated int array, which toString prints.
 */
package de.milaro.devices.sensfloor.parameters;

import de.milaro.core.base.annotation.NoProperty;
import de.milaro.core.base.annotation.P;
import de.milaro.core.base.annotation.TypeName;
import de.milaro.core.base.annotation.serialization.DeserializationConstructor;
import de.milaro.devices.sensfloor.SensFloorTools;

import java.util.Arrays;

@TypeName("sensfloor-parameter-block14")
public class ParameterBlock14 extends ParameterBlock {

	@DeserializationConstructor
	public ParameterBlock14(@P("Data") byte[] data) {
		super(data, 14);
	}

	// each of the four values occupies two consecutive bytes
	@NoProperty
	public int[] getReferenceCapacity1234() {
		byte[] d = data;
		byte[] b = new byte[2];
		int[] result = new int[4];
		// Pass i reads bytes 2i and 2i+1, so i=1 takes d[2] and d[3] and the last pass reaches
		// index 7. The buffer b is refilled before each bytesToInt call.
		for (int i = 0; i < result.length; i++) {
			b[0] = d[2 * i];
			b[1] = d[2 * i + 1];
			result[i] = SensFloorTools.bytesToInt(b);
		}
		// A new array is built on each call, so callers may modify it without affecting data.
		return result;
	}

	@Override
	public String toString() {
		return super.toString() + " reference capacities 1-4: " + Arrays.toString(getReferenceCapacity1234());
	}
}
