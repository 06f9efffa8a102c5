package de.milaro.devices.sensfloor.parameters;

import de.milaro.core.base.annotation.P;
import de.milaro.devices.sensfloor.message.GenericMessage;
import de.milaro.devices.sensfloor.message.SensFloorMessage;

import java.util.Arrays;

/**
 * This class represents a block containing the parameters of the forwarder. Its
 * contents depend on the block number.
 * 
 */
public abstract class ParameterBlock {

	/**
	 * The raw data.
	 */
	protected byte[] data;
	
	private final int block;
	
	public ParameterBlock(@P("Data") byte[] data, int block) {
		// The array is stored as given, so writes through subclass setters show up in the caller's
		// array.
		this.data = data;
		this.block = block;
	}
	
	public byte[] getData() {
		return data;
	}

	public int getBlockNumber() {
		return block;
	}
	
	/**
	 * Builds the subclass for the block number in PARA by class name, so PARA 5 loads
	 * ParameterBlock05. Every subclass must stay in this package, keep the two-digit suffix and
	 * offer a public constructor taking only byte[]. A block number without such a class gives
	 * null.
	 */
	public static ParameterBlock createSpecificParameterBlock(GenericMessage message) {
		if (message.getDEF() != SensFloorMessage.DEF_STATUS_ANSWER) {
			throw new IllegalArgumentException("DEF != STATUS_ANSWER");
		}
		
		byte para = message.getPARA();
		// Pads single digits to two characters: 7 gives "07", 12 stays "12".
		String number = (para < 10 ? "0" : "") + para;
		String className = ParameterBlock.class.getName() + number;
		
		try {
			@SuppressWarnings("unchecked")
			Class<? extends ParameterBlock> blockClass = (Class<? extends ParameterBlock>) Class.forName(className);
			return blockClass.getConstructor(byte[].class).newInstance(message.getDATA());
		} catch (ClassNotFoundException e) {
			return null;
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	@Override
	public String toString() {
		return "Parameters";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// hashCode and equals both depend on the block number and the array contents.
		result = prime * result + block;
		result = prime * result + Arrays.hashCode(data);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		ParameterBlock other = (ParameterBlock) obj;
		if (block != other.block) return false;
		if (!Arrays.equals(data, other.data)) return false;
		return true;
	}
	
}
