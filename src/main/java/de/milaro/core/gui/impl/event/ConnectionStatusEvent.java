/*
 * An immutable GUI event that carries a single connected/disconnected flag. Its constructor is
 * marked for deserialization, with the parameter named "Connected", and the class has a registered
 * type name.
 */
package de.milaro.core.gui.impl.event;

import de.milaro.core.base.annotation.P;
import de.milaro.core.base.annotation.TypeName;
import de.milaro.core.base.annotation.serialization.DeserializationConstructor;
import de.milaro.core.gui.interfaces.event.GUIEvent;

@TypeName("gui/connection-status-event")
public class ConnectionStatusEvent implements GUIEvent {

	private boolean connected;
	
	@DeserializationConstructor
	public ConnectionStatusEvent(@P("Connected") boolean connected) {
		this.connected = connected;
	}
	
	/**
	 * @return the connected
	 */
	public boolean isConnected() {
		return connected;
	}
	
	
}
