/*
 * Stand-in for com.phidgets.TextLCDPhidget of the Phidgets USB library (phidget21.jar), which no
 * registry serves here. The simulated 2x20 display of each serial number keeps its rows, which a
 * test reads with getSimulatedDisplayString, and prints each row that changes to standard output
 * as "LCD <serial> row <n>: <text>". See README, "Stand-ins".
 */
package com.phidgets;

import java.util.HashMap;
import java.util.Map;

public class TextLCDPhidget extends Phidget {

	private static final Map<Integer, String[]> DISPLAYS = new HashMap<>();

	public TextLCDPhidget() throws PhidgetException {
		super("Phidget TextLCD (simulated)");
	}

	public void setDisplayString(int row, String text) throws PhidgetException {
		checkAttached();
		if (row < 0 || row > 1) {
			throw new PhidgetException(PhidgetException.EPHIDGET_OUTOFBOUNDS, "row " + row);
		}
		String shown = text.length() > 20 ? text.substring(0, 20) : text;
		synchronized (DISPLAYS) {
			String[] rows = DISPLAYS.computeIfAbsent(getSerialNumber(), s -> new String[] { "", "" });
			if (shown.equals(rows[row])) {
				return;
			}
			rows[row] = shown;
		}
		System.out.println("LCD " + getSerialNumber() + " row " + row + ": " + shown);
	}

	/**
	 * Returns what the simulated display with that serial number shows in the row.
	 */
	public static String getSimulatedDisplayString(int serialNumber, int row) {
		synchronized (DISPLAYS) {
			String[] rows = DISPLAYS.get(serialNumber);
			return rows == null ? "" : rows[row];
		}
	}
}
