package de.milaro.devices.sensfloor.message;

import de.milaro.core.base.annotation.P;
import de.milaro.core.base.annotation.TypeName;
import de.milaro.core.base.annotation.serialization.DeserializationConstructor;

/**
 * The message that is sent with a predefined frequency for e.g. alive signalisation.
 * 
 */
@TypeName("sensfloor-beacon-message")
public class BeaconSignalMessage extends SensFloorMessage {

	/**
	 * Uses the generic message's byte array itself; the base constructor checks its length and
	 * start flag again.
	 */
	public BeaconSignalMessage(GenericMessage message) {
		this(message.getRawMessage());
	}

	@DeserializationConstructor
	public BeaconSignalMessage(@P("RawMessage") byte[] rawMessage) {
		super(rawMessage, Type.BEACON_SIGNAL);
	}

}
