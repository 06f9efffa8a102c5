/*
 * Keeps a list of device descriptions fed by infrastructure events and shows each one as a row,
 * with seven fixed columns plus one column per configured info key. notify and clear queue their
 * changes on the Swing event dispatch thread. Every read and write of the list locks on the list
 * itself. setInfoKeys replaces the extra columns and fires a structure change so the table
 * rebuilds its columns.
 */
package de.milaro.core.infrastructure.gui;

import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.base.event.Observable;
import de.milaro.core.base.event.Observer;
import de.milaro.core.base.exception.DeserializableException;
import de.milaro.core.base.filter.Filter;
import de.milaro.core.base.infrastructure.InfrastructureEvent;
import de.milaro.core.base.infrastructure.PublishedDeviceDescription;
import de.milaro.core.base.type.Type;

import java.net.InetAddress;
import java.util.LinkedList;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

/**
 * TableModel used to represent Devices that have been pushed through
 * infrastructure
 */
class DeviceTableModel extends AbstractTableModel implements Observer<InfrastructureEvent> {

	protected LinkedList<PublishedDeviceDescription> devices = new LinkedList<PublishedDeviceDescription>();
	private List<String> infoKeys;
	private static String[] columnNames = { "Name", "Type", "Device Host", "Type", "Host", "Port", "Infos" };
	private static Class<?>[] columnClasses = { Tree.class, Type.class, String.class, String.class, InetAddress.class, Integer.class, Boolean.class };

	static {
		// Checked once when the class loads; a length mismatch throws an Error, so the class
		// cannot be used.
		if (columnClasses.length != columnNames.length)
			throw new Error("Infrastructure-Monitor: column names and classes don't match");
	}

	public DeviceTableModel(List<String> infoKeys) {
		setInfoKeys(infoKeys);
	}

	public void setInfoKeys(List<String> infoKeys) {
		this.infoKeys = infoKeys;

		// A null key list becomes empty, so the column methods never dereference null.
		if (this.infoKeys == null)
			this.infoKeys = new LinkedList<String>();

		fireTableStructureChanged();
	}

	@Override
	public int getColumnCount() {
		// Example: with info keys ["a", "b"] there are 7 + 2 = 9 columns.
		return columnNames.length + infoKeys.size();
	}

	@Override
	public String getColumnName(int column) {
		if (column < 0 || column >= getColumnCount())
			return "";
		// With info keys ["a", "b"], column 7 maps to index 7 - 7 = 0 and is headed "a".
		if (column >= columnNames.length)
			return infoKeys.get(column - columnNames.length);
		return columnNames[column];
	}

	@Override
	public Class<?> getColumnClass(int column) {
		if (column < 0 || column >= getColumnCount())
			return Object.class;
		// Info-key columns report Object, so the table renders them with its default renderer.
		if (column >= columnNames.length)
			return Object.class;
		return columnClasses[column];
	}

	@Override
	public int getRowCount() {
		synchronized (devices) {
			return devices.size();
		}
	}

	public PublishedDeviceDescription getDevice(int row) {
		synchronized (devices) {
			return devices.get(row);
		}
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		PublishedDeviceDescription device;
		// Only the fetch is locked; the device's fields are read after the lock is released.
		synchronized (devices) {
			device = devices.get(rowIndex);
		}

		switch (columnIndex) {
		case 0:
			return device.getID();
		case 1:
			return device.getClazz().getType();
		case 2:
			return device.getDeviceHost();
		case 3:
			return device.getType();
		case 4:
			return device.getHost();
		case 5:
			return new Integer(device.getPort());
		case 6:
			// The Infos column is true only when properties exist and are not empty.
			return device.getProperties() != null && !device.getProperties().isEmpty();
		default:
			String key = infoKeys.get(columnIndex - columnNames.length);
			try {
				// The value is first deserialized as Object; on DeserializableException the plain
				// get result is returned instead.
				return device.getProperties().get(key, Object.class);
			} catch (DeserializableException e) {
				return device.getProperties().get(key);
			}
		}
	}

	@Override
	public void notify(final Observable<? extends InfrastructureEvent> sender, final InfrastructureEvent event, final Filter filter) {
		// manipulate data on dispatch thread
		SwingUtilities.invokeLater(new Runnable() {

			public void run() {
				synchronized (devices) {
					switch (event.getEventType()) {
					case NEW_DEVICE:
					case ANSWER_DEVICE:
						// Devices already present by equals are ignored, so a device reported by
						// both NEW_DEVICE and ANSWER_DEVICE appears once.
						if (devices.contains(event.getDevice()))
							return;

						devices.addLast(event.getDevice());
						// The device is appended at the end, so only that last index is reported
						// as inserted.
						fireTableRowsInserted(devices.size() - 1, devices.size() - 1);

						break;
					case DEVICE_REMOVED:
						devices.remove(event.getDevice());
						// The removed row's index is not kept, so a full data change is fired
						// instead of a row deletion.
						fireTableDataChanged();
						break;
					case SHUT_DOWN:
						// The last index is taken before clearing; for an empty list it is -1, and
						// no event is fired.
						int lastRow = devices.size() - 1;
						devices.clear();
						if(lastRow >= 0){
							fireTableRowsDeleted(0, lastRow);
						}
						break;
					default:
						return;
					}
				}
			}

		});
	}

	public void clear(){
		SwingUtilities.invokeLater(new Runnable() {

			public void run() {
				synchronized (devices) {
					// On an empty list there are no rows to report, so the method returns before
					// firing anything.
					if(devices.size() <= 0){
						return;
					}
					int lastRow = devices.size() - 1;
					devices.clear();
					fireTableRowsDeleted(0, lastRow);
				}
			}
		});
	}
}
