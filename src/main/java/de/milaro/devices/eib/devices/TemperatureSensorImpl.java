package de.milaro.devices.eib.devices;

import de.milaro.devices.eib.EIB;

import javax.naming.TimeLimitExceededException;

/**
 * Sensor for measuring temperature.
 * 
 */
public class TemperatureSensorImpl
		extends
		AbstractEIBSensor<TemperatureSensor.Event, Float>
		implements TemperatureSensor {

	@Override
	public float getTemperature() {
		return getStatus();
	}

	@Override
	public float getTemperature(boolean blocking) throws InterruptedException,
			EIB.EIBException {
		return getStatus(blocking);
	}

	@Override
	public float getTemperature(long maxWaitTime)
			throws TimeLimitExceededException, InterruptedException,
			EIB.EIBException {
		return getStatus(maxWaitTime);
	}

	/**
	 * 
	 * @param sensorReadAddress
	 *            group address for reading the current sensor status
	 * @param waitForInitialization
	 *            see EIBDevice#EIBDevice
	 * @throws InterruptedException
	 */
	public TemperatureSensorImpl(String sensorReadAddress,
			boolean waitForInitialization) throws InterruptedException {
		super(sensorReadAddress, waitForInitialization);
	}

	/**
	 * 
	 * @param sensorReadAddress
	 *            group address for reading the current sensor status
	 * @param waitForInitialization
	 *            see EIBDevice#EIBDevice
	 * @param eibClient
	 *            a reference to an EIB client that is used for communication.
	 * @throws InterruptedException
	 */
	public TemperatureSensorImpl(String sensorReadAddress,
			boolean waitForInitialization, EIB eibClient)
			throws InterruptedException {
		super(sensorReadAddress, waitForInitialization, eibClient);
	}

	private float getTemperatureData(EIB.EIBEvent event) {
		int rawint = (int) event.getLongData();
		// A raw value of -1 yields NaN instead of a decoded temperature.
		if (rawint == -1) return Float.NaN;
		if (rawint > 32768)
			rawint = (rawint | 0xFFFF0000); //Sign the int
		// The short cast makes bit 15 the sign, with bits 14-11 as exponent and bits 10-0 as
		// mantissa.
		short rawshort = (short) rawint;

		// Calculate float value according to EIS5 specification
		short exp = (short) ((rawshort & 0x7800) >>> 11);
		// Example: 0x0C33 gives exp 1 and mant 1075, so 1075 << 1 = 2150 and the result is 21.5.
		// Example: 0x879C gives exp 0 and mant -100, so the result is -1.0.
		short mant;
		if (rawshort < 0)
			mant = (short) (rawshort | 0xF800);
		else
			mant = (short) (rawshort & 0x07FF);
		// exp is 0..15 and |mant| is at most 2048, so the shift stays within int range.
		return 0.01f * (mant << exp);
	}
	
	
	@Override
	protected Float eventToStatus(EIB.EIBEvent event) {
		return new Float(getTemperatureData(event));
	}

	@Override
	protected TemperatureSensor.Event generateEvent() {
		// This reads the cached status through getTemperature(), so it reflects the latest stored
		// reading.
		return new TemperatureSensor.Event(
				TemperatureSensor.Event.Type.TemperatureSensorStatusChanged,
				getTemperature());
	}

}
