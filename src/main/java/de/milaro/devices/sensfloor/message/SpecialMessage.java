/*
 * Builds or wraps a message typed OPEN_LOCK that carries the parameter-set DEF, a PARA byte and an
 * 8-character password in its DATA bytes.
 */
package de.milaro.devices.sensfloor.message;

import de.milaro.core.base.annotation.P;
import de.milaro.core.base.annotation.TypeName;
import de.milaro.core.base.annotation.serialization.DeserializationConstructor;
import de.milaro.devices.sensfloor.SensFloorTools;

/**
 * An message with several functions like reseting etc.
 * 
 */
@TypeName("sensfloor-special-message")
public class SpecialMessage extends SensFloorMessage {

	public SpecialMessage(int groupId, int moduleId, byte para, String password) {
		super(new GenericMessage(), Type.OPEN_LOCK);

		// The check runs after the blank buffer is created but before any field is written.
		if (password.length() != 8)
			throw new IllegalArgumentException("paasword length has to be 8 chars");

		setGroupId(groupId);
		setModuleId(moduleId);
		setDEF(DEF_PARAMETER_SET);
		setPARA(para);
		// Eight zero characters are appended to the password, and setDATA rejects the result
		// unless it converts to exactly 8 bytes.
		setDATA(SensFloorTools.hexStringToByteArray(password + "00000000"));
	}

	@DeserializationConstructor
	public SpecialMessage(@P("RawMessage") byte[] rawMessage) {
		super(rawMessage, Type.OPEN_LOCK);
	}

}
