/*
 * Builds or wraps a 17-byte message that asks a module for one parameter block.
 */
package de.milaro.devices.sensfloor.message;

import de.milaro.core.base.annotation.P;
import de.milaro.core.base.annotation.TypeName;
import de.milaro.core.base.annotation.serialization.DeserializationConstructor;

/**
 * The message requesting detailed module information.
 * 
 * 
 */
@TypeName("sensfloor-status-request-message")
public class StatusRequestMessage extends SensFloorMessage {

	public StatusRequestMessage(int groupId, int moduleId, byte block) {
		super(new GenericMessage(), Type.STATUS_REQUEST);

		// Both IDs must lie in 0..65535; each is stored in two bytes, high byte first.
		setGroupId(groupId);
		setModuleId(moduleId);
		setDEF(DEF_STATUS_REQUEST);
		// DATA keeps the zeros of the blank buffer.
		setPARA(block);
	}

	@DeserializationConstructor
	public StatusRequestMessage(@P("RawMessage") byte[] rawMessage) {
		super(rawMessage, Type.STATUS_REQUEST);
	}

}
