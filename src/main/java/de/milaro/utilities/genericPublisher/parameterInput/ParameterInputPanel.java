/*
 * Builds a two-column form with one row per parameter, a name label and an editor, and collects
 * the values in parameter order. A "multilines" attribute selects MultiLineInput instead of the
 * factory's editor. The first "default=" attribute is parsed as an S-expression and passed to
 * setValue. checkAndGet validates the editors in order.
 */
package de.milaro.utilities.genericPublisher.parameterInput;

import de.milaro.core.base.abstracttree.parser.SExpressionParser;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class ParameterInputPanel extends JPanel {

	private final Class<?>[] parameterTypes;
	private final String[] parameterNames;
	private final String[][] parameterAttributes;

	private final ArrayList<ParameterInput<?>> parameters;

	public ParameterInputPanel(Class<?>[] parameterTypes, String[] parameterNames,
			String[][] parameterAttributes) {
		// parameterAttributes is indexed per parameter too, so it needs at least as many entries;
		// entries may be null.
		if (parameterNames.length != parameterTypes.length) {
			throw new AssertionError("types and names size differ");
		}
		this.parameterTypes = parameterTypes;
		this.parameterNames = parameterNames;
		this.parameterAttributes = parameterAttributes;
		parameters = new ArrayList<ParameterInput<?>>(parameterTypes.length);

		initGUI();
	}

	@SuppressWarnings({
		"unchecked", "rawtypes"
	})
	private void initGUI() {
		setLayout(new GridBagLayout());

		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(5, 5, 5, 5);
		c.anchor = GridBagConstraints.CENTER;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.weighty = 1;
		c.gridy = 0;
		c.fill = GridBagConstraints.BOTH;

		for (int i = 0; i < parameterTypes.length; i++) {
			c.gridx = 0;
			c.weightx = 0;
			JLabel label = new JLabel(parameterNames[i]);
			add(label, c);

			c.gridx = 1;
			c.weightx = 1;

			ParameterInput inp;
			if (parameterAttributes[i] != null
					&& Arrays.asList(parameterAttributes[i]).contains("multilines")) {
				inp = new MultiLineInput();
			}
			else {
				inp = ParameterInputFactory.getParameterInput(parameterTypes[i]);
			}

			if (parameterAttributes[i] != null) {
				for (String attribute : parameterAttributes[i]) {
					// Only the first "default=" attribute is tried; e.g. "default=5" gives s =
					// "5". Success and failure both end the loop, so a bad default leaves the
					// editor at its initial state and later defaults are ignored.
					if (!attribute.startsWith("default=")) {
						continue;
					}
					String s = attribute.substring("default=".length(), attribute.length());
					try {
						Object value = SExpressionParser.parseUTF8(s).getAs(Object.class);
						inp.setValue(value);
						break;
					} catch (Exception e) {
						break;
					}
				}
			}

			// Editors sit at the same index as their names, which checkAndGet relies on for its
			// messages.
			parameters.add(i, inp);
			add(inp.getComponent(), c);

			c.gridy++;
		}
	}

	public Object[] checkAndGet() {
		Object[] result = new Object[parameters.size()];

		for (int i = 0; i < parameters.size(); i++) {
			ParameterInput<?> inp = parameters.get(i);

			// Stops at the first invalid editor, naming its parameter. Null tells callers nothing
			// was accepted.
			if (!inp.hasValidValue()) {
				JOptionPane.showMessageDialog(null, "Invalid input for parameter "
						+ parameterNames[i], "Invalid input", JOptionPane.ERROR_MESSAGE);
				return null;
			}

			result[i] = inp.getValue();
		}

		return result;
	}
}
