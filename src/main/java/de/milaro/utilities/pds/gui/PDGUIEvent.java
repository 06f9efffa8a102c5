/*
 * Carries one message to GUI listeners; Repaint is the only message the enum defines.
 */
package de.milaro.utilities.pds.gui;

import de.milaro.core.gui.interfaces.event.GUIEvent;

public class PDGUIEvent implements GUIEvent {
	public enum Message {
		Repaint;
	}

	private Message message;

	public PDGUIEvent(Message msg) {
		this.message = msg;
	}
	


	public Message getMessage() {
		return message;
	}
}
