/*
 * Splits parameter block 9 into four two-byte fields: version at bytes 0 and 1, installation date
 * at 2 and 3, lower temperature at 4 and 5, and upper temperature at 6 and 7. Getters copy out
 * their pair and let SensFloorTools turn it into an int. Setters encode into a fresh two-byte
 * buffer and copy it over exactly that pair, so the other fields stay intact.
 */
package de.milaro.devices.sensfloor.parameters;

import de.milaro.core.base.annotation.NoProperty;
import de.milaro.core.base.annotation.P;
import de.milaro.core.base.annotation.TypeName;
import de.milaro.core.base.annotation.serialization.DeserializationConstructor;
import de.milaro.devices.sensfloor.SensFloorTools;

import java.util.Arrays;

/**
 * This class represents the parameter block 9.
 * 
 * @skeleton ordered
 * @mutable yes
 */
@TypeName("sensfloor-parameter-block09")
public class ParameterBlock09 extends ParameterBlock {

	/**
	 * Creates a parameter block 9 from its raw data.
	 * @param data The raw data.
	 */
	@DeserializationConstructor
	public ParameterBlock09(@P("Data") byte[] data) {
		super(data, 9);
	}
	
	@NoProperty
	public int getVersion() {
		// Arrays.copyOfRange fills positions past the array's end with zeros, so a short array
		// reads partly as zero here, while the matching setter's System.arraycopy throws for the
		// same array.
		return SensFloorTools.bytesToInt(Arrays.copyOfRange(data, 0, 2));
	}
	
	protected void setVersion(int version) {
		byte[] bs = new byte[2];
		// The buffer is sized to two bytes, matching the pair it replaces, so the copy never
		// reaches the neighbouring field.
		SensFloorTools.intToBytes(version, bs);
		System.arraycopy(bs, 0, data, 0, 2);
	}
	
	@NoProperty
	public int getInstallationDate() {
		return SensFloorTools.bytesToInt(Arrays.copyOfRange(data, 2,4));
	}
	
	protected void setInstallationDate(int date) {
		byte[] bs = new byte[2];
		SensFloorTools.intToBytes(date, bs);
		System.arraycopy(bs, 0, data, 2, 2);
	}
	
	@NoProperty
	public int getLowerTemperature() {
		return SensFloorTools.bytesToInt(Arrays.copyOfRange(data, 4, 6));
	}
	
	protected void setLowerTemperature(int temperature) {
		byte[] bs = new byte[2];
		SensFloorTools.intToBytes(temperature, bs);
		System.arraycopy(bs, 0, data, 4, 2);
	}
	
	@NoProperty
	public int getUpperTemperature() {
		return SensFloorTools.bytesToInt(Arrays.copyOfRange(data, 6, 8));
	}
	
	protected void setUpperTemperature(int temperature) {
		byte[] bs = new byte[2];
		SensFloorTools.intToBytes(temperature, bs);
		System.arraycopy(bs, 0, data, 6, 2);
	}
	
	@Override
	public String toString() {
		return super.toString() + 
			   " Version=" + getVersion() +
			   ", InstallationDate=" + getInstallationDate() +
			   ", LowerTemperature=" + getLowerTemperature() +
			   ", UpperTemperature=" + getUpperTemperature();
	}
	
}
