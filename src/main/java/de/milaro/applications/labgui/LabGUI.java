/*
 * A Swing panel that lists the devices held by a LabGUIController in a sortable table. Through
 * combo-box cell editors the user picks each device's connection mode, control component and, for
 * each location, a representation component, while the selected device's control panel is shown on
 * the right. The table model, the combo-box model and the cell editors read controller.devices
 * directly by model index, so the order of that list defines the rows. A selection made in the
 * table or the combo box goes through setSelectedDevice, which keeps both views in step and swaps
 * the control panel. The controller reaches back through addDevice, updateDevice, addLocationPanel
 * and updateDeviceTable, which hand their work to the Swing event thread.
 */
package de.milaro.applications.labgui;

import de.milaro.applications.labgui.device.LabGUIDevice;
import de.milaro.core.base.event.Observable;
import de.milaro.core.base.event.Observer;
import de.milaro.core.base.filter.Filter;
import de.milaro.core.base.infrastructure.Infrastructure;
import de.milaro.core.base.infrastructure.InfrastructureException;
import de.milaro.core.gui.impl.AbstractGUIComponent;
import de.milaro.core.gui.informationprovider.ComponentFinderDeviceInformationProvider;
import de.milaro.core.gui.informationprovider.DeviceInformationProvider;
import de.milaro.core.gui.interfaces.DeviceControlComponent;
import de.milaro.core.gui.interfaces.DeviceRepresentationComponent;
import de.milaro.core.gui.interfaces.event.ComponentMessageEvent;
import de.milaro.core.gui.interfaces.event.GUIEvent;
import de.milaro.core.infrastructure.DistributedInfrastructure;
import de.milaro.core.logging.BasicConfigurator;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.swing.AbstractCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.plaf.basic.BasicComboBoxRenderer;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@SuppressWarnings("serial")
public class LabGUI extends AbstractGUIComponent<LabGUI> implements Scrollable {

	private static final long serialVersionUID = -8086412531299524566L;

	private static final Logger LOGGER = LogManager.getLogger(LabGUI.class);

	/**
	 * table listing all devices for selection and configuration.
	 */
	private JTable deviceSelectTable;
	/**
	 * Its viewport is swapped by setControlComponent between dummyControlPanel and the control
	 * panel of the selected device's current control component.
	 */
	private JScrollPane controlComponentScrollPane;
	/**
	 * Lists the same devices as the table, but its index is always the model index in
	 * controller.getDevices(), while table rows may be reordered by the row sorter.
	 */
	private JComboBox deviceSelectCombobox;
	/**
	 * Tab 0 is the device configuration panel; addLocationPanel appends one tab per location and
	 * resetLabGUI removes those again.
	 */
	private JTabbedPane tabbedPane;
	/**
	 * Placeholder shown when no device is selected or the selected device has no control
	 * component.
	 */
	private JPanel dummyControlPanel;

	/**
	 * table model for deviceSelectTable.
	 */
	private DeviceSelectTableModel deviceSelectTableModel;

	/**
	 * core of LabGUI. controls component states and interactions.
	 */
	private final LabGUIController controller;

	/**
	 * currently selected device (null if none)
	 */
	private LabGUIDevice<?> selectedDevice;

	/**
	 * Removes every location tab and clears controller.locations while holding the lock on that
	 * map, so no location can be added between the removals and the clear. It then schedules a
	 * table rebuild with no active device, which drops all location columns because the map is now
	 * empty. The null checks let this run before initComponents has built the widgets.
	 */
	public void resetLabGUI() {
		if (tabbedPane != null) {
			synchronized (this.controller.locations) {
				for (final LabGUIController.Location l : this.controller.locations.values()) {
					this.tabbedPane.remove(l.getPanel());
				}
				this.controller.locations.clear();
			}
		}

		if (deviceSelectTable != null) {
			updateDeviceTable(null);
		}
	}

	/**
	 * Builds a distributed infrastructure plus an information provider whose search type is None,
	 * and enables information-provider GUI components.
	 */
	public LabGUI() throws InfrastructureException {
		this(true);
	}

	public LabGUI(final boolean useInformationProviderGUIComponents) throws InfrastructureException {
		this(DistributedInfrastructure.createInstance(null), new ComponentFinderDeviceInformationProvider(
				ComponentFinderDeviceInformationProvider.SearchType.None), null, useInformationProviderGUIComponents);
	}

	public LabGUI(final Infrastructure infrastructure, final DeviceInformationProvider informationProvider) {
		this(infrastructure, informationProvider, null, true);
	}

	public LabGUI(final Infrastructure infrastructure, final DeviceInformationProvider informationProvider,
			final boolean useInformationProviderGUIComponents) {
		this(infrastructure, informationProvider, null, useInformationProviderGUIComponents);
	}

	/**
	 * The provider is wrapped in DefaultComponentsInformationProvider unless it already is one, so
	 * the wrapping is never applied twice. The class loader is taken from the argument, then from
	 * the provider, then from LabGUI itself. The controller is created before the widgets, and
	 * initDevices runs last, so any of this panel's methods it reaches find the table, model and
	 * combo box already built.
	 */
	public LabGUI(final Infrastructure infrastructure, final DeviceInformationProvider informationProvider,
			ClassLoader labguiClassLoader, final boolean useInformationProviderGUIComponents) {
		super(0, LabGUI.class, "LabGUI");

		// informationProvider will define at least some default devices/components if no own
		// information is supplied to the controller
		DeviceInformationProvider in = informationProvider;
		if (!(in instanceof DefaultComponentsInformationProvider)) {
			in = new DefaultComponentsInformationProvider(in);
		}

		// fall back to the information provider's class loader, then to LabGUI's own
		if (labguiClassLoader == null) {
			labguiClassLoader = in.getInformationProviderClassLoader();
		}
		if (labguiClassLoader == null) {
			labguiClassLoader = LabGUI.class.getClassLoader();
		}

		this.controller =
				new LabGUIController(this, infrastructure, in, labguiClassLoader, useInformationProviderGUIComponents);
		initComponents();
		this.controller.initDevices();
	}

	/**
	 * Left side: a tab pane whose first tab holds the device table and a reset button. Right side:
	 * the device combo box above the scroll pane for the control panel.
	 */
	private void initComponents() {
		setLayout(new BorderLayout());
		// device selection panel
		this.deviceSelectTableModel = new DeviceSelectTableModel();
		this.deviceSelectTable = new JTable(this.deviceSelectTableModel);
		// Registering the renderer for Object.class covers every column, because
		// AbstractTableModel reports Object.class for all columns by default.
		this.deviceSelectTable.setDefaultRenderer(Object.class, new DeviceSelectTableCellRenderer());
		this.deviceSelectTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		this.deviceSelectTable.setPreferredScrollableViewportSize(new Dimension(300, 300));
		// Creates the location columns and cell editors for the current locations; its trailing
		// setSelectedDevice(null) returns at once because nothing is selected yet.
		this.deviceSelectTableModel.rebuildTable(null);

		this.deviceSelectTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(final ListSelectionEvent e) {
				// With autoCreateRowSorter the view row can differ from the model row, so it is
				// converted before indexing the device list; -1 means the selection was cleared
				// and maps to null.
				int selectedRow = LabGUI.this.deviceSelectTable.getSelectedRow();
				if (selectedRow != -1) {
					selectedRow = LabGUI.this.deviceSelectTable.convertRowIndexToModel(selectedRow);
				}
				setSelectedDevice(selectedRow == -1 ? null : LabGUI.this.controller.getDevices().get(selectedRow));
				// TODO synchronize on devices if there must be no changes during this call! (mutual
				// exclusion)
			}
		});
		final JScrollPane tableScrollPane = new JScrollPane(this.deviceSelectTable);
		this.deviceSelectTable.setFillsViewportHeight(true);
		this.deviceSelectTable.setAutoCreateRowSorter(true);

		final JButton resetButton = new JButton("reset");
		resetButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				// Reset is handled entirely by the controller.
				LabGUI.this.controller.reset();
			}
		});

		final JPanel deviceSelectPanel = new JPanel(new BorderLayout());
		deviceSelectPanel.add(tableScrollPane, BorderLayout.CENTER);
		deviceSelectPanel.add(resetButton, BorderLayout.PAGE_END);

		// all tabs in labgui (initially only one: device selection panel)
		this.tabbedPane = new JTabbedPane();
		this.tabbedPane.addTab("Device configuration", deviceSelectPanel);
		this.tabbedPane.setSelectedIndex(0);

		final JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		splitPane.setLeftComponent(this.tabbedPane);

		// component for controlling a single device (initially empty)
		this.dummyControlPanel = new JPanel();
		// Gives the empty right side a size so the split pane does not collapse it before a device
		// is chosen.
		this.dummyControlPanel.setPreferredSize(new Dimension(200, 200));
		this.controlComponentScrollPane = new JScrollPane(this.dummyControlPanel);
		// TODO tabbedPane for device controlls? unify: Tabbed Components get own classes? several types
		// of component control panel (several device tabs)

		// Device control panel
		this.deviceSelectCombobox = new JComboBox(new DeviceSelectComboboxModel());
		this.deviceSelectCombobox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				// The combo box index needs no view conversion. When the table selects a device,
				// setSelectedDevice sets this index, which fires this listener again; the second
				// call returns early because selectedDevice already holds that device.
				final int selectedRow = LabGUI.this.deviceSelectCombobox.getSelectedIndex();
				setSelectedDevice(selectedRow == -1 ? null : LabGUI.this.controller.getDevices().get(selectedRow));
			}
		});

		final JPanel rightPanel = new JPanel(new BorderLayout());
		rightPanel.add(this.deviceSelectCombobox, BorderLayout.PAGE_START);
		rightPanel.add(this.controlComponentScrollPane, BorderLayout.CENTER);
		splitPane.setRightComponent(rightPanel);
		// Extra width goes 80% to the tab pane and 20% to the control side.
		splitPane.setResizeWeight(0.8d);
		add(splitPane, BorderLayout.CENTER);
	}

	/**
	 * Sends the given event to all observers.
	 * 
	 * @param event
	 *            the event to send
	 */
	public void forwardEvent(final GUIEvent event) {
		fireEvent(event);
	}

	/* ------------ internal GUI logic --------------- */

	void setSelectedDevice(final LabGUIDevice<?> selectedDevice) {
		if (this.selectedDevice == selectedDevice) {
			return;
		}
		LOGGER.trace("setSelectedDevice to " + (selectedDevice == null ? "null" : selectedDevice.getID()));

		final int selectedDeviceModelIndex;
		synchronized (this.controller.devices) {
			selectedDeviceModelIndex = this.controller.getDevices().indexOf(selectedDevice);
			LabGUI.this.selectedDevice = selectedDeviceModelIndex == -1 ? null : selectedDevice;
		}
		final int selectedDeviceViewIndex =
				selectedDeviceModelIndex == -1 ? -1 : this.deviceSelectTable
						.convertRowIndexToView(selectedDeviceModelIndex);

		if (this.deviceSelectTable != null) {
			this.deviceSelectTable.getSelectionModel().setSelectionInterval(selectedDeviceViewIndex,
					selectedDeviceViewIndex);

			if (this.deviceSelectCombobox != null) {
				this.deviceSelectCombobox.setSelectedIndex(selectedDeviceModelIndex);
			}
		}

		setControlComponent();
	}

	/**
	 * Falls back to dummyControlPanel both when no device is selected and when the selected device
	 * has no current control component.
	 */
	private void setControlComponent() {
		JPanel controlPanel = this.dummyControlPanel;
		if (this.selectedDevice != null) {
			if (this.selectedDevice.getCurUsedControlComponent() != null) {
				controlPanel = this.selectedDevice.getCurUsedControlComponent().getControlPanel();
			} else {
				LOGGER.trace("no control component set for device " + this.selectedDevice.getID());
			}
		}

		if (this.controlComponentScrollPane != null) {
			this.controlComponentScrollPane.setViewportView(controlPanel);
		}
	}

	/**
	 * Blocks the calling thread until the table model has announced the new row. The index is
	 * looked up on the event thread when the task runs. invokeAndWait throws an Error if called
	 * from the event dispatch thread. Interruption and exceptions in the task are only logged.
	 */
	public void addDevice(final LabGUIDevice<?> device) {
		try {
			SwingUtilities.invokeAndWait(new Runnable() {
				@Override
				public void run() {
					final int modelIndex = LabGUI.this.controller.devices.indexOf(device);
					if (modelIndex == -1) {
						LOGGER.warn("device " + device.getID() + " sent add request but is not in device list");
					} else {
						LabGUI.this.deviceSelectTableModel.addDevice(modelIndex);
					}
				}
			});
		} catch (final InterruptedException e) {
			LOGGER.error(e, e);
		} catch (final InvocationTargetException e) {
			LOGGER.error(e, e);
		}
	}

	/**
	 * The model index is taken on the calling thread when the request is queued. On the event
	 * thread the row is repainted and, if the device is the selected one, its control panel is
	 * refreshed as well.
	 */
	public void updateDevice(final LabGUIDevice<?> device) {
		final int modelIndex = this.controller.devices.indexOf(device);
		if (modelIndex == -1) {
			LOGGER.trace("device " + device.getID()
					+ " sent update request but is not in device list (happens regularily during device "
					+ "initialization)");
		} else {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					LabGUI.this.deviceSelectTableModel.updateDevice(modelIndex);
					if (device == LabGUI.this.selectedDevice) {
						setControlComponent();
					}
				}
			});

		}
	}

	/**
	 * JComboBox is not quite up to its specification (no disabled items). This class implements these items via a special renderer.
	 * 
	 */
	private class JComboBoxWithDisabledItems extends JComboBox {
		public JComboBoxWithDisabledItems() {
			super.setRenderer(new DisabledItemsRenderer());
		}

		/**
		 * Membership uses the items' equals and hashCode, so equal items share one enabled state.
		 */
		private final Set<Object> enabledItems = new HashSet<Object>();

		public void addItem(final Object element, final boolean enabled) {
			super.addItem(element);
			if (enabled) {
				this.enabledItems.add(element);
			}
		}

		@Override
		public void removeAllItems() {
			super.removeAllItems();
			this.enabledItems.clear();
		}

		@Override
		public void removeItemAt(final int index) {
			// The item is read before super removes it, since afterwards getItemAt(index) would
			// return a different item or null.
			this.enabledItems.remove(getItemAt(index));
			super.removeItemAt(index);
		}

		@Override
		public void removeItem(final Object element) {
			this.enabledItems.remove(element);
			super.removeItem(element);
		}

		@Override
		public void setSelectedIndex(final int index) {
			// getItemAt(-1) yields null, so a call to clear the selection with -1 is ignored
			// unless a null item was added as enabled.
			if (this.enabledItems.contains(getItemAt(index))) {
				super.setSelectedIndex(index);
			}
		}

		private class DisabledItemsRenderer extends BasicComboBoxRenderer {
			@Override
			public Component getListCellRendererComponent(final JList list, final Object value, final int index,
					final boolean isSelected, final boolean cellHasFocus) {
				// Super sets text and colours for the value, and the enabled flag is applied on
				// top.
				super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				setEnabled(JComboBoxWithDisabledItems.this.enabledItems.contains(value));
				return this;
			}
		}
	}

	/**
	 * cell editor for device operation modes (device instances) based on {@link JComboBoxWithDisabledItems}
	 * 
	 */
	private class DeviceOperationModeCellEditor extends AbstractCellEditor implements TableCellEditor {

		private static final long serialVersionUID = 4361241434626682336L;
		private JComboBoxWithDisabledItems selectedComboBox;

		@Override
		public Object getCellEditorValue() {
			return this.selectedComboBox.getSelectedItem();
		}

		@Override
		public Component getTableCellEditorComponent(final JTable table, final Object value, final boolean isSelected,
				final int rowIndex, final int vColIndex) {
			// JTable passes a view row, while the device list is indexed by model row.
			final int row = table.convertRowIndexToModel(rowIndex);
			this.selectedComboBox = new JComboBoxWithDisabledItems();
			// Iterates while holding the lock on the instance collection, so it is not changed
			// during the copy.
			synchronized (LabGUI.this.controller.devices.get(row).getDeviceInstances()) {
				for (final LabGUIDevice.DeviceInstance di : LabGUI.this.controller.devices.get(row)
						.getDeviceInstances()) {
					this.selectedComboBox.addItem(di, di.isReady());
				}
			}

			// Preselects the current instance; setSelectedItem is not overridden, so this works
			// even if that instance is disabled.
			this.selectedComboBox.setSelectedItem(value);
			return this.selectedComboBox;
		}

		public DeviceOperationModeCellEditor() {
		}
	}

	/**
	 * cell editor for device control components (illustrated as JComboBox).
	 */
	private class DeviceControlModeCellEditor extends AbstractCellEditor implements TableCellEditor {

		private static final long serialVersionUID = 6089374283406796387L;
		private JComboBox selectedComboBox;

		@Override
		public Object getCellEditorValue() {
			return this.selectedComboBox.getSelectedItem();
		}

		@Override
		public Component getTableCellEditorComponent(final JTable table, final Object value, final boolean isSelected,
				final int rowIndex, final int vColIndex) {
			final int row = table.convertRowIndexToModel(rowIndex);
			this.selectedComboBox = new JComboBox();
			synchronized (LabGUI.this.controller.devices.get(row).getControlComponents()) {
				for (final DeviceControlComponent<?> dcc : LabGUI.this.controller.devices.get(row)
						.getControlComponents()) {
					this.selectedComboBox.addItem(dcc);
				}
			}

			this.selectedComboBox.setSelectedItem(value);
			return this.selectedComboBox;
		}

		public DeviceControlModeCellEditor() {
		}
	}

	/**
	 * cell editor for device representation components at a certain location (illustrated as JComboBox).
	 */
	private class DeviceRepresentationModeCellEditor extends AbstractCellEditor implements TableCellEditor {

		private static final long serialVersionUID = 1732605450249322465L;
		private JComboBox selectedComboBox;
		private final String locationName;

		@Override
		public Object getCellEditorValue() {
			return this.selectedComboBox.getSelectedItem();
		}

		@Override
		public Component getTableCellEditorComponent(final JTable table, final Object value, final boolean isSelected,
				final int rowIndex, final int vColIndex) {
			final int row = table.convertRowIndexToModel(rowIndex);
			final LabGUIDevice<?>.DeviceLocation loc =
					LabGUI.this.controller.devices.get(row).getLocations().get(this.locationName);
			if (loc == null) {
				return new JLabel("#ERROR - not editable");
			}
			this.selectedComboBox = new JComboBox();
			synchronized (loc.getRepresentationComponents()) {
				for (final DeviceRepresentationComponent<?> drc : loc.getRepresentationComponents()) {
					this.selectedComboBox.addItem(drc);
				}
			}

			this.selectedComboBox.setSelectedItem(value);
			return this.selectedComboBox;
		}

		public DeviceRepresentationModeCellEditor(final String locationName) {
			this.locationName = locationName;
		}
	}

	/**
	 * Reads the controller's device list live instead of storing elements; update announces that
	 * every index may have changed.
	 */
	private class DeviceSelectComboboxModel extends DefaultComboBoxModel {

		private static final long serialVersionUID = 619559320317953931L;

		public DeviceSelectComboboxModel() {
		}

		@Override
		public Object getElementAt(final int index) {
			return LabGUI.this.controller.getDevices().get(index);
		}

		@Override
		public int getSize() {
			return LabGUI.this.controller.getDevices().size();
		}

		public void update() {
			fireContentsChanged(this, 0, getSize() - 1);
		}
	}

	/**
	 * Rows of devices that are missing or not yet initialised get an orange background, darker
	 * when selected; other rows use the table's normal colours.
	 */
	private class DeviceSelectTableCellRenderer extends DefaultTableCellRenderer {

		private final Color INACTIVE = new Color(255, 180, 140);
		private final Color INACTIVE_SELECTED = new Color(205, 130, 90);

		@Override
		public Component getTableCellRendererComponent(final JTable table, final Object value,
				final boolean isSelected, final boolean hasFocus, final int row, final int column) {
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			// The renderer receives a view row, so it is converted before indexing the device
			// list.
			final LabGUIDevice<?> dev = LabGUI.this.controller.devices.get(table.convertRowIndexToModel(row));
			if ((dev == null) || !dev.isInitialized()) {
				setBackground(isSelected ? this.INACTIVE_SELECTED : this.INACTIVE);
			} else {
				setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
			}
			return this;
		}
	}

	/**
	 * Columns are the three fixed ones followed by one per location, sorted by name. Example:
	 * locations "b" and "a" give Device, Connection Mode, Control, a, b, and column 4 maps to
	 * locationNames[4 - 3] = "b".
	 */
	private class DeviceSelectTableModel extends AbstractTableModel {

		private static final long serialVersionUID = 995516213179395714L;
		private String[] columnNames = new String[] { "Device", "Connection Mode", "Control" };
		private String[] locationNames = new String[0];

		public DeviceSelectTableModel() {
		}

		@Override
		public int getColumnCount() {
			// locationNames starts empty, so there are three columns until rebuildTable has run
			// with known locations.
			return this.columnNames.length + this.locationNames.length;
		}

		@Override
		public String getColumnName(final int col) {
			if (col < this.columnNames.length) {
				return this.columnNames[col];
			} else {
				return this.locationNames[col - this.columnNames.length];
			}
		}

		@Override
		public int getRowCount() {
			return LabGUI.this.controller.getDevices().size();
		}

		@Override
		public Object getValueAt(final int row, final int col) {
			// Rows here are model rows; JTable converts view indices before calling the model.
			switch (col) {
			case 0:
				return LabGUI.this.controller.devices.get(row);
			case 1:
				return LabGUI.this.controller.devices.get(row).getCurUsedDeviceInstance();
			case 2:
				return LabGUI.this.controller.devices.get(row).getCurUsedControlComponent();
			default:
				// Guards against a column index beyond the current location names, which is
				// possible while the column set is being rebuilt.
				if (col - 3 >= this.locationNames.length) {
					return "ERROR: column " + col + " does not exist";
				}
				final LabGUIDevice<?>.DeviceLocation loc =
						LabGUI.this.controller.devices.get(row).getLocations()
								.get(this.locationNames[col - 3]);
				// "-" marks a device that does not appear at this location.
				if (loc == null) {
					return "-";
				}
				return loc.getCurUsedRepresentationComponent();
			}
		}

		@Override
		public void setValueAt(final Object value, final int row, final int col) {
			switch (col) {
			case 0:
				LOGGER.warn("DeviceSelectTableModel: ignoring illegal setValueAt at row " + row + " col " + col
						+ " value " + value);
				break;
			case 1:
				// The value is the DeviceInstance chosen in DeviceOperationModeCellEditor.
				LabGUI.this.controller.devices.get(row).setDeviceInstance((LabGUIDevice.DeviceInstance) value);
				break;
			case 2:
				LabGUI.this.controller.devices.get(row).setCurUsedControlComponent(
						(DeviceControlComponent) value);
				// After the control component changes, the device is selected and updateDevice
				// schedules a row repaint and a refresh of the shown control panel.
				setSelectedDevice(LabGUI.this.controller.devices.get(row));
				LabGUI.this.updateDevice(LabGUI.this.controller.devices.get(row));
				break;
			default:
				if (col - 3 >= this.locationNames.length) {
					LOGGER.warn("DeviceSelectTableModel: ignoring illegal setValueAt at row " + row
							+ " col " + col + " value " + value);
					break;
				}
				final LabGUIDevice.DeviceLocation loc =
						(LabGUIDevice.DeviceLocation) LabGUI.this.controller.devices.get(row).getLocations()
								.get(this.locationNames[col - 3]);
				if (loc == null) {
					break;
				}
				loc.setCurUsedRepresentationComponent((DeviceRepresentationComponent) value);
				// Tells the location itself that the device's representation has changed.
				loc.getLocation().updateDevice(LabGUI.this.controller.devices.get(row));
				break;
			}
		}

		@Override
		public boolean isCellEditable(final int row, final int col) {
			// Location cells are editable only when the device has an entry for that location,
			// which keeps the editor from reaching its error label in the normal case.
			if (col == 1 || col == 2) {
				return true;
			} else if (col >= 3 && col - 3 < this.locationNames.length) {
				return LabGUI.this.controller.getDevices().get(row).getLocations()
						.containsKey(this.locationNames[col - 3]);
			} else {
				return false;
			}
		}

		public void updateDevice(final int modelIndex) {
			fireTableRowsUpdated(modelIndex, modelIndex);
		}

		public void addDevice(final int modelIndex) {
			fireTableRowsInserted(modelIndex, modelIndex);
		}

		/**
		 * Takes a sorted snapshot of the controller's location names and announces a structure
		 * change. This makes JTable recreate its columns from the model, so widths and cell
		 * editors must be set again afterwards, in that order. Finally activeDevice is passed to
		 * setSelectedDevice.
		 */
		public void rebuildTable(final LabGUIDevice<?> activeDevice) {
			this.locationNames = LabGUI.this.controller.locations.keySet().toArray(new String[] {});
			Arrays.sort(this.locationNames);
			fireTableStructureChanged();

			LabGUI.this.deviceSelectTable.getColumnModel().getColumn(0).setPreferredWidth(80);
			LabGUI.this.deviceSelectTable.getColumnModel().getColumn(1).setPreferredWidth(120);
			LabGUI.this.deviceSelectTable.getColumnModel().getColumn(2).setPreferredWidth(100);
			for (int i = 0; i < this.locationNames.length; ++i) {
				LabGUI.this.deviceSelectTable.getColumnModel().getColumn(3 + i).setPreferredWidth(100);
			}

			LabGUI.this.deviceSelectTable.getColumnModel().getColumn(1)
					.setCellEditor(new DeviceOperationModeCellEditor());
			LabGUI.this.deviceSelectTable.getColumnModel().getColumn(2)
					.setCellEditor(new DeviceControlModeCellEditor());
			for (int i = 0; i < this.locationNames.length; ++i) {
				LabGUI.this.deviceSelectTable
						.getColumnModel()
						.getColumn(3 + i)
						.setCellEditor(new DeviceRepresentationModeCellEditor(this.locationNames[i]));
			}

			// reset currently active device
			setSelectedDevice(activeDevice);
		}
	}

	/**
	 * The tab is added on the event thread, titled with the location name and showing its panel.
	 */
	public void addLocationPanel(final LabGUIController.Location location) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				LabGUI.this.tabbedPane.add(location.getName(), location.getPanel());
			}
		});
	}

	public LabGUIDevice<?> getSelectedDevice() {
		return this.selectedDevice;
	}

	/**
	 * Rebuilds the table columns and refreshes the combo box on the event thread, so it may be
	 * called from any thread.
	 */
	public void updateDeviceTable(final LabGUIDevice<?> activeDevice) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				if (LabGUI.this.deviceSelectTable != null) {
					((DeviceSelectTableModel) LabGUI.this.deviceSelectTable.getModel())
							.rebuildTable(activeDevice);
				}
				if (LabGUI.this.deviceSelectCombobox != null) {
					((DeviceSelectComboboxModel) LabGUI.this.deviceSelectCombobox.getModel()).update();
				}
			}
		});
	}

	/*
	 * ----------------- java scrollPane support ---------
	 */

	@Override
	public Dimension getPreferredScrollableViewportSize() {
		// Because both tracking methods return true, the panel is always sized to the viewport and
		// never scrolls itself; units are 10 and blocks 50 pixels.
		return getPreferredSize();
	}

	@Override
	public int getScrollableUnitIncrement(final Rectangle visibleRect, final int orientation, final int direction) {
		return 10;
	}

	@Override
	public int getScrollableBlockIncrement(final Rectangle visibleRect, final int orientation, final int direction) {
		return 50;
	}

	@Override
	public boolean getScrollableTracksViewportWidth() {
		return true;
	}

	@Override
	public boolean getScrollableTracksViewportHeight() {
		return true;
	}

	/*
	 * --------------- abstract method implementation ------------
	 */

	@Override
	public void close() {
	}

	/*
	 * (non-Javadoc)
	 * @see de.milaro.core.gui.impl.AbstractGUIComponent#getBackgroundImagePropertyMapKey()
	 */
	@Override
	protected String getBackgroundImagePropertyMapKey() {
		return null;
	}

	@Override
	public void initialize() {
	}

	/**
	 * After the base handling, ComponentMessageEvents are sent on again to this panel's own
	 * observers.
	 */
	@Override
	public void notify(final Observable<? extends GUIEvent> sender, final GUIEvent event, final Filter filter) {
		super.notify(sender, event, filter);
		if (event instanceof ComponentMessageEvent) {
			forwardEvent(event);
		}
	}

	/*
	 * ------------------------ test operations -------------------
	 */

	/**
	 * Main application to test functionality.
	 * 
	 * @param args
	 *            no arguments supported...
	 */
	public static void main(final String[] args) {
		// Configures logging at INFO and builds the whole frame on the event thread. If the system
		// look and feel fails, the stack trace is printed and the default look and feel stays in
		// place.
		BasicConfigurator.configure(Level.INFO);
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				try {
					UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
				} catch (final ClassNotFoundException e3) {
					e3.printStackTrace();
				} catch (final InstantiationException e3) {
					e3.printStackTrace();
				} catch (final IllegalAccessException e3) {
					e3.printStackTrace();
				} catch (final UnsupportedLookAndFeelException e) {
					e.printStackTrace();
				}

				try {
					// Uses the default infrastructure and turns off information-provider GUI
					// components.
					LabGUI labGUI = new LabGUI(false);
					// Shows every ComponentMessageEvent this panel sends on as a dialog.
					labGUI.addObserver(new Observer<GUIEvent>() {
						@Override
						public void notify(Observable<? extends GUIEvent> sender, GUIEvent event, Filter filter) {
							if (event instanceof ComponentMessageEvent) {
								showMessage((ComponentMessageEvent) event);
							}
						}
					});

					final JFrame f = new JFrame();
					f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
					f.setTitle("LabGUI 2.0");
					f.add(labGUI);
					f.pack();
					f.setVisible(true);
				} catch (InfrastructureException e) {
					e.printStackTrace();
				}

			}
		});
	}

	/**
	 * Shows the given message in a small dialog window.
	 * 
	 * @param e
	 *            the message event to show
	 */
	private static void showMessage(final ComponentMessageEvent e) {
		// The dialog holds the event's component and an OK button that disposes it; it is not
		// modal, so the caller continues at once.
		final JDialog f = new JDialog();
		f.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		f.setLayout(new BorderLayout(5, 5));
		f.add(e.getComponent(), BorderLayout.CENTER);
		final JButton ok = new JButton("OK");
		ok.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				f.dispose();
			}
		});
		f.add(ok, BorderLayout.SOUTH);
		f.pack();
		f.setVisible(true);
	}

}
