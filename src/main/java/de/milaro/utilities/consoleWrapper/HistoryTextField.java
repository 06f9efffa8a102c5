/*
 * Single-line text field that keeps a history of entered lines and lets the user walk through it
 * with the arrow keys. Enter records the text and notifies action listeners, Up and Down move
 * through the history, and Ctrl+D clears the field; all four keys share the history list and its
 * position.
 */
package de.milaro.utilities.consoleWrapper;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.text.Keymap;

@SuppressWarnings("serial")
public class HistoryTextField extends JTextField
{

	private final ArrayList<String> history = new ArrayList<String>(256);

	/**
	 * Index of the history entry on display; -1 means the user is not browsing and the field holds
	 * fresh input.
	 */
	private int historyPos = -1;

	private final Action enterAction = new AbstractAction() {
		public void actionPerformed(ActionEvent e)
		{
			// Every submitted text is stored, including empty and repeated lines, and browsing
			// starts again from the newest entry.
			history.add(getText());
			historyPos = -1;

			fireActionPerformed();
		}
	};

	private final Action upAction = new AbstractAction() {
		public void actionPerformed(ActionEvent e)
		{
			if (history.isEmpty())
				return;

			if (historyPos == -1)
				historyPos = history.size() - 1;
			else if (historyPos > 0)
				historyPos--;
			else
				historyPos = 0;

			setHistoryText();
		}
	};

	private final Action downAction = new AbstractAction() {
		public void actionPerformed(ActionEvent e)
		{
			if (history.isEmpty())
				return;

			if (historyPos == -1)
				return;

			// From the newest entry the position runs past the end and becomes -1, which clears
			// the field; with 3 entries, position 2 becomes 3 and then -1.
			if (historyPos < history.size())
				historyPos++;

			if (historyPos >= history.size())
				historyPos = -1;

			setHistoryText();
		}
	};

	private final Action clearAction = new AbstractAction() {
		public void actionPerformed(ActionEvent e)
		{
			historyPos = -1;
			setText("");
		}
	};

	/**
	 * Creates a new HistoryTextField instance.
	 */
	public HistoryTextField()
	{
		// An unnamed child keymap whose parent is the current one, so only these four keys are
		// overridden and all other keys still resolve through the parent.
		final Keymap km = this.addKeymap(null, this.getKeymap());
		setKeymap(km);
		km.addActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), enterAction);
		km.addActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), upAction);
		km.addActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), downAction);
		km.addActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_D, KeyEvent.CTRL_DOWN_MASK), clearAction);
	}

	private void setHistoryText()
	{
		if (historyPos < 0)
			setText("");
		else if(historyPos < history.size())
			setText(history.get(historyPos));
	}
}
