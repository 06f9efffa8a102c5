package de.milaro.devices.sensfloor.message;

import de.milaro.core.base.annotation.NoProperty;
import de.milaro.core.base.annotation.P;
import de.milaro.core.base.annotation.TypeName;
import de.milaro.core.base.annotation.serialization.DeserializationConstructor;
import de.milaro.devices.sensfloor.SensFloorTools;
import de.milaro.devices.sensfloor.parameters.ParameterBlock;

/**
 * A message with extensive status information from the module.
 * 
 */
@TypeName("sensfloor-status-answer-message")
public class StatusAnswerMessage extends SensFloorMessage {

	private final ParameterBlock parameterBlock;

	public StatusAnswerMessage(GenericMessage message) {
		this(message.getRawMessage());
	}

	@DeserializationConstructor
	public StatusAnswerMessage(@P("RawMessage") byte[] rawMessage) {
		super(rawMessage, Type.STATUS_ANSWER);

		// The new GenericMessage wraps the same byte array, so both see the same bytes. The block
		// may be null, which toString prints as "null".
		parameterBlock = ParameterBlock.createSpecificParameterBlock(new GenericMessage(rawMessage));
	}

	/**
	 * Gets the number of the parameter block (depending on which parameter block was requested) included in the message.
	 * 
	 * @return the block ID.
	 */
	@NoProperty
	public int getBlockID() {
		// The PARA byte holds the number of the requested block.
		return SensFloorTools.byteToInt(getPARA());
	}

	/**
	 * Gets the parameter block included in the message; may be <code>null</code>.
	 * 
	 * @return the parameter block or <code>null</code> if not existing
	 */
	@NoProperty
	public ParameterBlock getParameterBlock() {
		return parameterBlock;
	}

	@Override
	public String toString() {
		return super.toString() + ": block " + getBlockID() + " " + parameterBlock;
	}

}
