/*
 * Builds or wraps a 17-byte message that sets one parameter block of a module. The building
 * constructor starts from a blank, start-flagged buffer and writes the IDs, the parameter-set DEF,
 * the block and the data into it.
 */
package de.milaro.devices.sensfloor.message;

import de.milaro.core.base.annotation.P;
import de.milaro.core.base.annotation.TypeName;
import de.milaro.core.base.annotation.serialization.DeserializationConstructor;

/**
 * The message to set a parameter block.
 * 
 * 
 */
@TypeName("sensfloor-parameter-set-message")
public class ParameterSetMessage extends SensFloorMessage {

	public ParameterSetMessage(int groupId, int moduleId, byte block, byte[] data) {
		super(new GenericMessage(), Type.PARAMETER_SET);

		// Each ID must lie in 0..65535 and is stored high byte first, so 300 becomes the bytes 1
		// and 44.
		setGroupId(groupId);
		setModuleId(moduleId);
		setDEF(DEF_PARAMETER_SET);
		setPARA(block);
		// Throws IllegalArgumentException unless data holds exactly 8 bytes.
		setDATA(data);
	}

	@DeserializationConstructor
	public ParameterSetMessage(@P("RawMessage") byte[] rawMessage) {
		super(rawMessage, Type.PARAMETER_SET);
	}

}
