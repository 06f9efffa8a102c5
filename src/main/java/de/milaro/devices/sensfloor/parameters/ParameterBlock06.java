package de.milaro.devices.sensfloor.parameters;

import de.milaro.core.base.annotation.NoProperty;
import de.milaro.core.base.annotation.P;
import de.milaro.core.base.annotation.TypeName;
import de.milaro.core.base.annotation.serialization.DeserializationConstructor;
import de.milaro.devices.sensfloor.SensFloorTools;

import java.util.Arrays;

/**
 * This class represents the parameter block 6.
 * 
 * @skeleton ordered
 * @mutable yes
 * 
 * @property sensorID
 * @property modIDR
 * @property groupID
 * @property modIDS
 */
@TypeName("sensfloor-parameter-block06")
public class ParameterBlock06 extends ParameterBlock {

	/**
	 * Creates a parameter block 6 from its raw data.
	 * @param data The raw data.
	 */
	@DeserializationConstructor
	public ParameterBlock06(@P("Data") byte[] data) {
		super(data, 6);
	}
	
	@NoProperty
	public int getSensorID() {
		// Bytes 0 and 1 form the sensor ID, ModIDR follows in bytes 2 and 3.
		return SensFloorTools.bytesToInt(Arrays.copyOfRange(data,0, 2));
	}
	
	protected void setSensorID(int id) {
		// Encodes into a two-byte buffer and copies it over bytes 0 and 1.
		byte[] bs = new byte[2];
		SensFloorTools.intToBytes(id, bs);
		System.arraycopy(bs, 0, data, 0, 2);
	}
	
	@NoProperty
	public int getModIDR() {
		return SensFloorTools.bytesToInt(Arrays.copyOfRange(data, 2, 4));
	}
	
	protected void setModIDR(int idr) {
		// Only bytes 2 and 3 are overwritten, so the neighbouring fields keep their values.
		byte[] bs = new byte[2];
		SensFloorTools.intToBytes(idr, bs);
		System.arraycopy(bs, 0, data, 2, 2);
	}
	
	@NoProperty
	public int getGroupID() {
		return SensFloorTools.bytesToInt(Arrays.copyOfRange(data, 4, 6));
	}
	
	protected void setGroupID(int groupID) {
		// Only bytes 4 and 5 are overwritten, so the neighbouring fields keep their values.
		byte[] bs = new byte[2];
		SensFloorTools.intToBytes(groupID, bs);
		System.arraycopy(bs, 0, data, 4, 2);
	}
	
	@NoProperty
	public int getModIDS() {
		return SensFloorTools.bytesToInt(Arrays.copyOfRange(data, 6, 8));
	}
	
	protected void setModIDS(int ids) {
		byte[] bs = new byte[2];
		SensFloorTools.intToBytes(ids, bs);
		System.arraycopy(bs, 0, data, 6, 2);
	}
	
	@Override
	public String toString() {
		return super.toString() + 
				" SensorID=" + getSensorID() +
				", ModIDR="  + getModIDR() +
				", GroupID=" + getGroupID() +
				", ModIDS="  + getModIDS();
	}
	
}
