/*
 * Describes a source of per-port VGA connection states with a tunable threshold, polling interval,
 * no-sighting limit and optional display, plus starting and stopping of measurement. Observers
 * receive VGAEvents. In PhidgetVGASensor the int and boolean setters return the previous value.
 */
package de.milaro.devices.vgasensor;

import de.milaro.core.base.annotation.P;
import de.milaro.core.base.annotation.TypeName;
import de.milaro.core.base.annotation.serialization.DeserializationConstructor;
import de.milaro.core.base.event.Event;
import de.milaro.core.base.event.Observable;

public interface VGASensor extends Observable<VGASensor.VGAEvent> {

	int getSensorCount();

	boolean[] getInputState();

	boolean isConnected(int index);

	void setThreshold(int threshold);

	int getThreshold();

	int setUpdateInterval(int updateInterval);

	int getUpdateInterval();

	int setTimeNoSightingNecessaryToStayAttached(int time);

	int getTimeNoSightingNecessaryToStayAttached();

	int getSerialNumberInterfaceKit();
	
	boolean setUseDisplay(boolean useDisplay);

	int getMessageShowTime();

	int setMessageShowTime(int time);

	boolean getUseDisplay();

	void startMeasurement();

	void stopMeasurement();

	/**
	 * Reports one port's new state; a sensor fires it when a port changes between connected and
	 * disconnected.
	 */
	@TypeName("vga-event")
	class VGAEvent implements Event {

		private int port;
		
		private boolean inputConnected;
		
		/**
		 * Deserialization maps the keys "Port" and "Connected" onto the two fields.
		 */
		@DeserializationConstructor
		public VGAEvent(@P("Port") int port, @P("Connected") boolean connected){
			this.port = port;
			inputConnected = connected;
		}
		
		public int getPort() {
			return port;
		}

		public boolean isConnected() {
			return inputConnected;
		}

		@Override
		public String toString() {
			return "VGAEvent [port=" + port + ", inputConnected="
					+ inputConnected + "]";
		}
	}
}
