package de.milaro.utilities.genericPublisher.parameterInput;

import java.awt.Component;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * A text area for parameters with the attribute "multilines"; any text is valid.
 */
public class MultiLineInput implements ParameterInput<String> {

	private final JTextArea text = new JTextArea(5, 40);

	private final JScrollPane scroll = new JScrollPane(text);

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
		return scroll;
	}
}
