package de.milaro.utilities.consoleWrapper;

import javax.swing.JTextPane;

/**
 * JTextPane subclass that changes the scrolling behavior based on the
 * wordWrap option.
 */
class WrapTextPane extends JTextPane {
	private boolean wordWrap;

	public void setWordWrap(boolean wordWrap) {
		this.wordWrap = wordWrap;
	}

	public boolean getWordWrap() {
		return wordWrap;
	}

	/**
	 * Returning true makes lines wrap at the visible width. Returning false lets long lines extend
	 * and scroll horizontally.
	 */
	@Override
	public boolean getScrollableTracksViewportWidth() {
		return wordWrap;
	}
}
