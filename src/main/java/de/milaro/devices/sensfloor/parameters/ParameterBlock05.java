/*
 * Maps parameter block 5 onto an eight-byte array. Single bytes 0 to 3 hold sampling rate, filter
 * time scale, sensor field count and jitter range, and byte 5 holds auto recalibration. Bytes 6
 * and 7 together hold the auto-send value. Each setter writes into the very array passed to the
 * constructor, so a change shows up at once in getData, hashCode and equals.
 */
package de.milaro.devices.sensfloor.parameters;

import de.milaro.core.base.annotation.NoProperty;
import de.milaro.core.base.annotation.P;
import de.milaro.core.base.annotation.TypeName;
import de.milaro.core.base.annotation.serialization.DeserializationConstructor;
import de.milaro.devices.sensfloor.SensFloorTools;

import java.util.Arrays;

/**
 * This class represents the parameter block 5.
 * 
 * @skeleton ordered
 * @mutable yes
 * 
 * @property samplingRate
 * @property temporalCapacityFilterTimeScale
 * @property sensorFieldCount
 * @property messageSendJitterRange
 * @property autoRecalibration
 * @property autoSend
 */
@TypeName("sensfloor-parameter-block05")
public class ParameterBlock05 extends ParameterBlock {

	/**
	 * Creates a parameter block 5 from its raw data.
	 * @param data The raw data.
	 */
	@DeserializationConstructor
	public ParameterBlock05(@P("Data") byte[] data) {
		super(data, 5);
	}
	
	@NoProperty
	public int getSamplingRate() {
		return SensFloorTools.byteToInt(data[0]);
	}
	
	protected void setSamplingRate(int samplingRate) {
		data[0] = SensFloorTools.intToByte(samplingRate);
	}
	
	@NoProperty
	public int getTemporalCapacityFilterTimeScale() {
		return SensFloorTools.byteToInt(data[1]);
	}
	
	protected void setTemporalCapacityFilterTimeScale(int scale) {
		data[1] = SensFloorTools.intToByte(scale);
	}
	
	@NoProperty
	public int getSensorFieldCount() {
		return SensFloorTools.byteToInt(data[2]);
	}
	
	protected void setSensorFieldCount(int count) {
		data[2] = SensFloorTools.intToByte(count);
	}
	
	@NoProperty
	public int getMessageSendJitterRange() {
		return SensFloorTools.byteToInt(data[3]);
	}
	
	protected void setMessageSendJitterRange(int jitterRange) {
		data[3] = SensFloorTools.intToByte(jitterRange);
	}
	
	@NoProperty
	public int getAutoRecalibration() {
		return SensFloorTools.byteToInt(data[5]);
	}
	
	protected void setAutoRecalibration(int autoRecalibration) {
		data[5] = SensFloorTools.intToByte(autoRecalibration);
	}
	
	@NoProperty
	public int getAutoSend() {
		// Arrays.copyOfRange pads with zeros past the end of the array, so an array of six or
		// seven bytes reads here as a value built partly from zeros instead of throwing.
		return SensFloorTools.bytesToInt(Arrays.copyOfRange(data, 6, 8));
	}
	
	protected void setAutoSend(int autoSend) {
		// The value is encoded into a separate two-byte buffer first so that only bytes 6 and 7
		// are replaced and bytes 0 to 5 keep their values; System.arraycopy throws if the array
		// holds fewer than eight bytes.
		byte[] bs = new byte[2];
		SensFloorTools.intToBytes(autoSend, bs);
		System.arraycopy(bs, 0, data, 6, 2);
	}
	
	@Override
	public String toString() {
		return super.toString() + 
				" SamplingRate="                    + getSamplingRate() +
				", TemporalCapacityFilterTimeScale=" + getTemporalCapacityFilterTimeScale() +
				", SensorFieldCount="                + getSensorFieldCount() +
				", MessageSendJitterRange="          + getMessageSendJitterRange() +
				", AutoRecalibration="               + getAutoRecalibration() +
				", AutoSend="                        + getAutoSend();
	}
	
}
