/*
 * Carries one spinner setting from the control panel: a Message naming the setting plus a double
 * or an int value, with the unused slot set to -1 by the sender.
 */
package de.milaro.utilities.pds.gui;

import de.milaro.core.gui.interfaces.event.GUIEvent;

public class CPDGUIEvent implements GUIEvent {

	public enum Message {
		DensityMax, DensityMin, ProbesHeight, ProbesWidth
	}

	private double doubleValue;
	private Message msg;
	private int intValue;

	public CPDGUIEvent(Message m, double val1, int val2) {
		this.msg = m;
		this.doubleValue = val1;
		this.intValue = val2;
	}

	public double getDouble() {
		return doubleValue;
	}

	public Message getMsg() {
		return msg;
	}

	public int getInt() {
		return intValue;
	}

}
