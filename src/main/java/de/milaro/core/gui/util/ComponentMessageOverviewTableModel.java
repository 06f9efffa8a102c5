/*
 * Keeps component messages with their arrival times as rows of a Swing table, with columns for
 * severity, time and summary. add and remove update two parallel lists and fire the matching row
 * events so an attached JTable refreshes. The nested renderer shows the severity column as a
 * colored cell without text.
 */
package de.milaro.core.gui.util;

import de.milaro.core.gui.interfaces.event.ComponentMessageEvent;

import java.awt.Color;
import java.awt.Component;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * A {@link TableModel} that represents a list of {@link ComponentMessageEvent}'s.
 */
public class ComponentMessageOverviewTableModel extends AbstractTableModel {
	
	/**
	 * events and eventTimes are parallel: index i of each belongs to row i, so every change must
	 * touch both lists.
	 */
	private final ArrayList<ComponentMessageEvent> events = new ArrayList<>();
	private final ArrayList<Date> eventTimes = new ArrayList<>();

	/**
	 * Index i of both arrays describes column i, matching the cases in getValueAt.
	 */
	private final String[] columnNames = { "Type", "Time", "Summary" };
	private final Class<?>[] columnClasses = { ComponentMessageEvent.MessageType.class, Date.class, String.class };

	@Override
	public int getRowCount() {
		return events.size();
	}

	@Override
	public int getColumnCount() {
		return columnNames.length;
	}

	@Override
	public String getColumnName(int column) {
		return columnNames[column];
	}

	@Override
	public Class<?> getColumnClass(int columnIndex) {
		return columnClasses[columnIndex];
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		ComponentMessageEvent event = events.get(rowIndex);
		switch (columnIndex) {
		case 0:
			return event.getMessageType();
		case 1:
			return eventTimes.get(rowIndex);
		case 2:
			return event.getSummary();
		default:
			return null;
		}
	}
	
	public ComponentMessageEvent getEventAt(int row) {
		return events.get(row);
	}

	public void add(ComponentMessageEvent event) {
		// Stamps the event with the current time.
		add(event, new Date());
	}
	public void add(ComponentMessageEvent event, Date time) {
		// The new row's index is the size before adding; with 3 rows present, the event becomes
		// row 3.
		int row = events.size();
		events.add(event);
		eventTimes.add(time);
		fireTableRowsInserted(row, row);
	}

	/**
	 * Rows after the removed one shift up by one index.
	 */
	public void remove(int row) {
		events.remove(row);
		eventTimes.remove(row);
		fireTableRowsDeleted(row, row);
	}

	/**
	 * A TableCellRenderer for properly displaying the {@link ComponentMessageEvent.MessageType}'s enum state (e.g. assigning a corresponding color). 
	 */
	public static class MessageTypeIconCellRenderer extends DefaultTableCellRenderer {

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			// do not set value as text!
			super.getTableCellRendererComponent(table, "", isSelected, hasFocus, row, column);
			// Expects the MessageType that column 0 of the model supplies.
			ComponentMessageEvent.MessageType type = (ComponentMessageEvent.MessageType) value;
			switch (type) {
			case ERROR:
				setBackground(Color.RED);
				break;
			case WARNING:
				setBackground(Color.YELLOW);
				break;
			case INFO:
				setBackground(Color.WHITE);
				break;
			default:
				break;
			}

			// Returns the renderer itself, as DefaultTableCellRenderer does, so the background set
			// above is what gets painted.
			return this;
		}
	}
}
