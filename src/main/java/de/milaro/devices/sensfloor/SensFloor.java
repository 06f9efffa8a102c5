package de.milaro.devices.sensfloor;

import de.milaro.core.base.event.Observable;
import de.milaro.devices.sensfloor.message.SensFloorMessage;

import java.util.List;

/**
 * MMIS representation for a SensFloor instance. The SensFloor can be configured to send sensor data. (see the original
 * sensfloor documentation or manual for further details).
 */
public interface SensFloor extends Observable<SensFloorEvent> {

	/**
	 * The state of the SensFloor connection.
	 */
	static enum State {
		/**
		 * States returned by getState. RECONNECTING is set after a failed ping closes the port and
		 * lasts until connect succeeds. The SensFloorEvent types use the same names, plus
		 * MESSAGE_RECEIVED.
		 */
		CONNECTED, DISCONNECTED, RECONNECTING
	}

	/**
	 * Look up for all available ports.
	 * 
	 * @return A list of all available ports.
	 * @throws SensFloorException
	 *             If an error occurs.
	 */
	public List<String> discoverPorts() throws SensFloorException;

	/**
	 * Connects to the given port.
	 * 
	 * @param portName
	 *            The name of the port to connect to.
	 * @throws SensFloorException
	 *             If an error occurs, in particular, if the port is the used by another application.
	 */
	public void connect(String portName) throws SensFloorException;

	/**
	 * @return The current {@link State} of the device.
	 */
	public State getState();

	/**
	 * @return The name of the current port the Sensfloor is connected with. If the SensFloor is not connected, null is
	 *         returned.
	 */
	public String getCurrentPort();

	/**
	 * Disconnects from the Sensfloor.
	 * 
	 * @throws SensFloorException
	 *             If an error occurs.
	 */
	public void disconnect() throws SensFloorException;

	/**
	 * Sends a {@link SensFloorMessage}.
	 * 
	 * @param msg
	 *            message
	 * @throws SensFloorException
	 *             If an error occurs during sending the message.
	 */
	public void sendMessage(SensFloorMessage msg) throws SensFloorException;

}
