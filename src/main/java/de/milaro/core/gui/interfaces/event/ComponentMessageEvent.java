/*
 * Declares a GUI event carrying a summary, a severity level and a related Swing component.
 */
package de.milaro.core.gui.interfaces.event;

import javax.swing.JComponent;

public interface ComponentMessageEvent extends GUIEvent {

	String getSummary();
	
	MessageType getMessageType();
	
	JComponent getComponent();
	
	public enum MessageType {
		ERROR,
		WARNING,
		INFO
	}
}
