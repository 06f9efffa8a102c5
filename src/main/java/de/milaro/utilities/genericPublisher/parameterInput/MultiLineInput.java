package de.milaro.utilities.genericPublisher.parameterInput;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * A text area for parameters with the attribute "multilines"; any text is valid.
 */
public class MultiLineInput extends StringInput {

	public MultiLineInput() {
		this(new JTextArea(5, 40));
	}

	private MultiLineInput(JTextArea text) {
		super(text, new JScrollPane(text));
	}
}
