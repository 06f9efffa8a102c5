/*
 * Offers a boolean parameter as a JCheckBox: the box's selection is the value, read and written
 * directly. hasValidValue always returns true, since every state of the box counts as valid.
 */
package de.milaro.utilities.genericPublisher.parameterInput;

import java.awt.Component;

import javax.swing.JCheckBox;

/**
 * A check box; its value is always valid.
 */
public class BooleanInput implements ParameterInput<Boolean> {

	private final JCheckBox box;

	public BooleanInput(boolean value) {
		box = new JCheckBox();
		box.setSelected(value);
	}

	@Override
	public boolean hasValidValue() {
		return true;
	}

	@Override
	public Boolean getValue() {
		return box.isSelected();
	}

	@Override
	public void setValue(Boolean value) {
		box.setSelected(value);
	}

	@Override
	public Component getComponent() {
		return box;
	}
}
