/*
 * Edits a value as S-expression text and deserializes it into the GClass given at construction.
 * Every key release and every setValue reparses the whole text under the monitor. Each parse
 * updates valid and value and sets either a red border with an error tooltip or the default
 * border. getValue returns null while the text is invalid.
 */
package de.milaro.utilities.genericPublisher.parameterInput;

import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.base.abstracttree.parser.SExpressionParser;
import de.milaro.core.base.abstracttree.writer.SExpressionWriter;
import de.milaro.core.base.exception.DeserializableException;
import de.milaro.core.base.exception.TreeParserException;
import de.milaro.core.base.gclass.GClass;
import de.milaro.core.base.type.Pair;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.nio.charset.Charset;

import javax.swing.BorderFactory;
import javax.swing.JTextField;
import javax.swing.border.Border;

/**
 * The text must be exactly one S-expression that deserializes into clazz; the input is invalid
 * until the first key release or call to setValue.
 */
public class TreeInput<T> implements ParameterInput<T> {

	/**
	 * valid and value are read and written only while holding monitor.
	 */
	private boolean valid = false;
	private T value = null;

	private final Object monitor = new Object();

	private final GClass clazz;

	private final JTextField text;

	/**
	 * Taken from a fresh JTextField so that restoring it brings back the default look.
	 */
	private static final Border border_ok = new JTextField().getBorder();
	private static final Border border_error = BorderFactory
			.createLineBorder(Color.RED, 2);

	public TreeInput(GClass clazz) {
		this.clazz = clazz;

		text = new JTextField();
		text.addKeyListener(new KeyAdapter() {

			@Override
			public void keyReleased(KeyEvent e) {
				// Validation runs on key release; text set by setValue is checked in setValue.
				synchronized (monitor) {
					checkInput();
				}
			}
		});

	}

	public TreeInput(Class<T> clazz) {
		this(GClass.fromClass(clazz));
	}

	@Override
	public boolean hasValidValue() {
		synchronized (monitor) {
			return valid;
		}
	}

	@Override
	public T getValue() {
		synchronized (monitor) {
			if (!valid) {
				return null;
			}
			return value;
		}
	}

	@Override
	public void setValue(T value) {
		// The value is turned into a Tree, written as S-expression bytes and decoded as UTF-8. The
		// text is set outside the lock; only the recheck is locked.
		byte[] b = SExpressionWriter.writeSExpression(Tree.fromObject(value));
		text.setText(new String(b, Charset.forName("UTF-8")));
		synchronized (monitor) {
			checkInput();
		}
	}

	@Override
	public Component getComponent() {
		return text;
	}

	@SuppressWarnings("unchecked")
	private void checkInput() {
		// Cleared first so that every exception path leaves the input invalid; a stale value
		// stays, but getValue hides it.
		valid = false;
		try {
			Pair<Tree, String> p = SExpressionParser.parseUTF8WithRest(text
					.getText());
			// The text after the first tree must be blank; "1 2" leaves rest "2" and is rejected
			// as multiple trees.
			if (!p.getSecond().trim().isEmpty()) {
				throw new TreeParserException("multiple trees given");
			}
			// getAs throws DeserializableException when the tree does not fit clazz.
			value = p.getFirst().getAs(clazz);
		} catch (TreeParserException e) {
			text.setBorder(border_error);
			text.setToolTipText("invalid Tree: " + e.getLocalizedMessage());
			return;
		} catch (DeserializableException e) {
			text.setBorder(border_error);
			text.setToolTipText("could not deserialize tree: "
					+ e.getLocalizedMessage());
			return;
		}

		// Reached only when parsing and deserialization both succeeded.
		valid = true;
		text.setBorder(border_ok);
		text.setToolTipText(null);
	}

}
