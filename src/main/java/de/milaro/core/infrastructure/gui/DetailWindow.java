/*
 * Shows a read-only frame with one device description: five non-editable text fields for ID,
 * device host, type, host address and port, and below them a two-column key/value table of the
 * device's properties. The constructor stores the description first, because both initGUI and the
 * inner table model read it. It then builds the layout, makes closing dispose the frame, and binds
 * Escape to dispose it too. The table model takes its property keys once, when it is created, and
 * looks up each value only when a cell is asked for.
 */
package de.milaro.core.infrastructure.gui;

import de.milaro.core.base.exception.DeserializableException;
import de.milaro.core.base.infrastructure.PublishedDeviceDescription;
import de.milaro.core.base.type.PropertyMap;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.table.AbstractTableModel;

/**
 * DetailWindow shows details about a device, i.e. id, device host, type, host, port and properties
 */
public class DetailWindow extends JFrame {
	private final PublishedDeviceDescription descr;
	private JTextField text_id;
	private JTextField text_deviceHost;
	private JTextField text_type;
	private JTextField text_host;
	private JTextField text_port;
	private JTable table_info;
	private JScrollPane scroll_info;

	/**
	 * table model handling details of device
	 */
	private class TableModel extends AbstractTableModel {
		private static final long serialVersionUID = -2592836355638150679L;
		private final String[] columnNames = { "Key", "Value" };
		/**
		 * Keys are taken once, when the model is built, so row i always shows keys[i] in the key
		 * set's order at that moment.
		 */
		private final String[] keys = DetailWindow.this.descr.getProperties().keySet().toArray(new String[0]);

		@Override
		public String getColumnName(int column) {
			// An out-of-range column gets an empty header instead of an array index exception.
			if (column < 0 || column >= getColumnCount())
				return "";
			return columnNames[column];
		}

		@Override
		public int getRowCount() {
			return DetailWindow.this.descr.getProperties().size();
		}

		@Override
		public int getColumnCount() {
			return 2;
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {

			String key = keys[rowIndex];

			switch (columnIndex) {
			case 0:
				return key;
			default:
				PropertyMap props = DetailWindow.this.descr.getProperties();
				// The value is first deserialized as Object; if that throws
				// DeserializableException, the plain props.get(key) value is shown instead.
				try {
					return props.get(key, Object.class);
				} catch (DeserializableException e1) {
					return props.get(key);
				}
			}
		}
	}

	/**
	 * creates a new detail window with device description details
	 * @param descr the published device description
	 */
	public DetailWindow(PublishedDeviceDescription descr) {
		// The frame title is the device ID's string form, the same text as the ID field.
		super(descr.getID().toString());
		// Must be assigned before initGUI, because the text fields and the TableModel's keys
		// initializer both read descr.
		this.descr = descr;

		initGUI();

		// Closing disposes only this frame, not the application.
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

		// handle ESC
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "Cancel");
		// The "Cancel" name links this action to the Escape entry in the input map just above, so
		// the two strings must match.
		getRootPane().getActionMap().put("Cancel", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				DetailWindow.this.dispose();
			}
		});
	}

	/**
	 * initialize gui, i.e. assign textfields, tables etc and print values to components
	 */
	private void initGUI() {
		GridBagLayout layout = new GridBagLayout();
		// Six grid rows: only row 5, the property table, has weight 1, so all extra height goes to
		// the table.
		layout.rowWeights = new double[] { 0, 0, 0, 0, 0, 1 };
		layout.rowHeights = new int[] { 1, 1, 1, 1, 1, 1 };
		// Column 1 takes all extra width, so the value fields stretch while the labels keep their
		// preferred width.
		layout.columnWeights = new double[] { 0, 1 };
		layout.columnWidths = new int[] { 1, 1 };

		setLayout(layout);

		Insets insets = new Insets(5, 5, 5, 5);

		text_id = new JTextField(descr.getID().toString());
		text_id.setEditable(false);
		add(new JLabel("ID: "), new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, insets, 0, 0));
		add(text_id, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, insets, 0, 0));

		text_deviceHost = new JTextField(descr.getDeviceHost());
		text_deviceHost.setEditable(false);
		add(new JLabel("DeviceHost: "), new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, insets, 0, 0));
		add(text_deviceHost, new GridBagConstraints(1, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, insets, 0, 0));

		text_type = new JTextField(String.valueOf(descr.getType()));
		text_type.setEditable(false);
		add(new JLabel("Type: "), new GridBagConstraints(0, 2, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, insets, 0, 0));
		add(text_type, new GridBagConstraints(1, 2, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, insets, 0, 0));

		text_host = new JTextField(descr.getHost().getHostAddress());
		text_host.setEditable(false);
		add(new JLabel("Host: "), new GridBagConstraints(0, 3, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, insets, 0, 0));
		add(text_host, new GridBagConstraints(1, 3, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, insets, 0, 0));

		// The int port becomes text by joining it with an empty string, e.g. 8080 becomes "8080".
		text_port = new JTextField(descr.getPort() + "");
		text_port.setEditable(false);
		add(new JLabel("Port: "), new GridBagConstraints(0, 4, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, insets, 0, 0));
		add(text_port, new GridBagConstraints(1, 4, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, insets, 0, 0));

		table_info = new JTable(new TableModel());
		scroll_info = new JScrollPane(table_info);
		// The table's scroll pane spans both columns and fills in both directions, so it takes the
		// space that the row and column weights give it.
		add(scroll_info, new GridBagConstraints(0, 5, 2, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, insets, 0, 0));

		pack();
		// The size set here replaces the one that pack computed, so the window always opens at 450
		// by 350 pixels.
		setSize(450, 350);
	}

}
