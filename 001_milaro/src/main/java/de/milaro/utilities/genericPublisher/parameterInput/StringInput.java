package de.milaro.utilities.genericPublisher.parameterInput;

import java.awt.Component;

import javax.swing.JTextField;

/**
 * A one-line text field whose text is the value; any text is valid.
 */
public class StringInput implements ParameterInput<String> {

	private final JTextField text = new JTextField();

	@Override
	public boolean hasValidValue() {
		return true;
	}

	@Override
	public String getValue() {
		return text.getText();
	}

	@Override
	public void setValue(String value) {
		text.setText(value);
	}

	@Override
	public Component getComponent() {
		return text;
	}
}
