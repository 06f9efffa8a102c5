package de.milaro.utilities.genericPublisher.parameterInput;

import java.awt.Component;

import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

/**
 * A one-line text field whose text is the value; any text is valid.
 */
public class StringInput implements ParameterInput<String> {

	private final JTextComponent text;

	private final Component component;

	public StringInput() {
		this(new JTextField(), null);
	}

	/**
	 * @param component the component that shows text, or null for text itself
	 */
	protected StringInput(JTextComponent text, Component component) {
		this.text = text;
		this.component = (component == null) ? text : component;
	}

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
		return component;
	}
}
