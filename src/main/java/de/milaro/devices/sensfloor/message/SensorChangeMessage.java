/*
 * Wraps a 17-byte sensor change message and reads its eight DATA bytes as sensor values. toString
 * prints these values after the base summary.
 */
package de.milaro.devices.sensfloor.message;

import de.milaro.core.base.annotation.NoProperty;
import de.milaro.core.base.annotation.P;
import de.milaro.core.base.annotation.TypeName;
import de.milaro.core.base.annotation.serialization.DeserializationConstructor;
import de.milaro.devices.sensfloor.SensFloorTools;

import java.text.DecimalFormat;

/**
 * The message that is sent when a module triggers a sensor.
 * 
 */
@TypeName("sensfloor-sensor-change-message")
public class SensorChangeMessage extends SensFloorMessage {

	public SensorChangeMessage(GenericMessage genericMessage) {
		this(genericMessage.getRawMessage());
	}

	@DeserializationConstructor
	public SensorChangeMessage(@P("RawMessage") byte[] rawMessage) {
		super(rawMessage, Type.SENSOR_CHANGE);
	}

	/**
	 * Gets the sensor values.
	 * 
	 * @return the sensor values (usually between 0-255)
	 */
	@NoProperty
	public int[] getSensorValues() {
		// toString reads the first eight entries of this array.
		return SensFloorTools.bytesToInts(getDATA());
	}

	@Override
	public String toString() {
		// Each value is padded to three digits, so 7 prints as 007 and the whole suffix looks like
		// 007.120.000.000.000.000.000.255.
		DecimalFormat format = new DecimalFormat("000");

		int[] values = getSensorValues();
		String valuesString = "";
		for (int i = 0; i < 8; i++) {
			valuesString += format.format(values[i]);

			// A dot goes after every value except the eighth, giving seven separators.
			if (i != 7)
				valuesString += '.';
		}

		return super.toString() + ": " + valuesString;
	}

}
