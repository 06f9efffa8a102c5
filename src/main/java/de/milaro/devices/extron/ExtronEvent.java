/*
 * Change notification carrying an event type, a port number, a new value and the port type, and
 * serializable through the annotated constructor. The value is a plain Number; in the shown code
 * the OutputVolumeChanged event carries a Double produced by toVolume and a null port type.
 */
package de.milaro.devices.extron;

import de.milaro.core.base.annotation.P;
import de.milaro.core.base.annotation.TypeName;
import de.milaro.core.base.annotation.serialization.DeserializationConstructor;
import de.milaro.core.base.event.AbstractTypedEvent;
import de.milaro.devices.extron.Extron.PortType;

@TypeName("extron-event")
public class ExtronEvent extends AbstractTypedEvent<ExtronEvent.Type> {

	private int portNumber;
	private Number newValue;
	private PortType portType;

	@DeserializationConstructor
	public ExtronEvent(@P("EventType") Type eventType, @P("Port") int portNumber,
			@P("NewValue") Number newValue, @P("PortType") PortType portType) {
		super(eventType);
		this.portNumber = portNumber;
		this.newValue = newValue;
		this.portType = portType;
	}

	public int getPort() {
		return portNumber;
	}

	public PortType getPortType() {
		return portType;
	}

	public Number getNewValue() {
		return newValue;
	}

	@TypeName("extron-event-type")
	public enum Type {
		OutputBindChanged,
		PresetChanged,
		PresetRecalled,
		OutputVolumeChanged,
		InputGainChanged,
		OutputMuteChanged,
		ExeChanged
	}

}
