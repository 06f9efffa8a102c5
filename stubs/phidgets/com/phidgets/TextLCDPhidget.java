/*
 * Stand-in for com.phidgets.TextLCDPhidget of the Phidgets USB library (phidget21.jar), which no
 * registry serves here. The simulated 2x20 display keeps its rows (getDisplayString) and prints each
 * change to standard output as "LCD <serial> row <n>: <text>". See README, "Stand-ins".
 */
package com.phidgets;

public class TextLCDPhidget extends Phidget {

	private final String[] rows = { "", "" };

	public TextLCDPhidget() throws PhidgetException {
		super("Phidget TextLCD (simulated)");
	}

	public void setDisplayString(int row, String text) throws PhidgetException {
		checkAttached();
		if (row < 0 || row >= rows.length) {
			throw new PhidgetException(PhidgetException.EPHIDGET_OUTOFBOUNDS, "row " + row);
		}
		rows[row] = text.length() > 20 ? text.substring(0, 20) : text;
		System.out.println("LCD " + getSerialNumber() + " row " + row + ": " + rows[row]);
	}

	public String getDisplayString(int row) {
		return rows[row];
	}
}
