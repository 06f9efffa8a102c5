package de.milaro.core.infrastructure.gui;

import de.milaro.core.base.event.Observable;
import de.milaro.core.base.filter.Filter;
import de.milaro.core.base.infrastructure.Infrastructure;
import de.milaro.core.base.infrastructure.InfrastructureException;
import de.milaro.core.base.infrastructure.PublishedDeviceDescription;
import de.milaro.core.gui.impl.AbstractControlComponent;
import de.milaro.core.gui.interfaces.event.GUIEvent;
import de.milaro.core.infrastructure.DistributedInfrastructure;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.LinkedList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.Scrollable;
import javax.swing.table.TableRowSorter;

/**
 * Monitor view over a DistributedInfrastructure with tabs for found devices, host heartbeats and
 * the log. As a Scrollable it always stretches to the viewport in both directions, so an enclosing
 * scroll pane never scrolls it.
 */
public class MonitorControl extends AbstractControlComponent<Infrastructure> implements Scrollable {
	
	private static Insets insets = new Insets(5, 5, 5, 5);
	
	protected DistributedInfrastructure infrastructure;
	protected DeviceTableModel tableModel_device;
	
	private JTabbedPane tabs;
	private DeviceList panel_devices;
	private HeartbeatMonitor panel_monitor;
	
	private LogListModel listModel_log;
	private JList list_log;
	private JScrollPane scroll_log;
	JSplitPane split_DeviceLog;
	
	/**
	 * Constructor
	 */
	public MonitorControl() {
		super(100L, Infrastructure.class, "Monitor");
	}
	
	/**
	 * Panel to show a list of found devices and allows for filtering.
	 */
	private class DeviceList extends JPanel {
		
		/** TextField in which filter criteria can be entered */
		private JTextField text_filter;
		/** button used to trigger a device-search */
		private JButton button_refresh;
		/** used to show/hide deactivated devices */
		private JCheckBox check_showHidden;
		/** text-field where to enter possible info-fields to show */
		private JTextField text_infos;
		
		/** table showing the device-list **/
		private JTable table_devices;
		/** sorter and filter of the device-table */
		private TableRowSorter<DeviceTableModel> tableSorter;
		/** scroll-pane around the device-table */
		private JScrollPane scroll_devices;
		
		private LinkedList<String> keys;
		
		/**
		 * Constructor
		 */
		public DeviceList() {
			super();
			
			initGUI();
			updateFilter();
		}
		
		/**
		 * Initializes the GUI
		 */
		@SuppressWarnings("unchecked")
		private void initGUI() {
			// Three rows: filter and refresh button; hidden checkbox, label and info keys; device
			// table. Only column 2 and row 2 take extra space, so the text fields widen and the
			// table grows.
			GridBagLayout layout = new GridBagLayout();
			layout.rowWeights = new double[] { 0, 0, 1 };
			layout.rowHeights = new int[] { 1, 1, 1 };
			layout.columnWeights = new double[] { 0, 0, 1, 0 };
			layout.columnWidths = new int[] { 1, 1, 1, 1 };
			this.setLayout(layout);
			
			GridBagConstraints c = new GridBagConstraints();
			c.anchor = GridBagConstraints.CENTER;
			c.fill = GridBagConstraints.BOTH;
			c.insets = new Insets(5, 5, 5, 5);
			
			c.gridx = 0;
			c.gridy = 0;
			c.gridwidth = 3;
			c.gridheight = 1;
			
			text_filter = new JTextField("");
			text_filter.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					updateFilter();
				}
			});
			this.add(text_filter, c);
			// Moves past the three columns of the filter field, which places refresh in column 3.
			c.gridx += c.gridwidth;
			
			c.gridwidth = 1;
			button_refresh = new JButton("refresh");
			button_refresh.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					searchDevices();
				}
			});
			this.add(button_refresh, c);
			
			c.gridy++;
			c.gridx = 0;
			
			check_showHidden = new JCheckBox("Show Hidden");
			check_showHidden.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					updateFilter();
				}
			});
			this.add(check_showHidden, c);
			
			c.gridx += c.gridwidth;
			this.add(new JLabel("show infos: "), c);
			c.gridx += c.gridwidth;
			
			// Spans columns 2 and 3, up to the right edge.
			c.gridwidth = 2;
			text_infos = new JTextField("");
			text_infos.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// For example " name, ,host " yields the keys [name, host]; blank entries are
					// dropped and each key is trimmed.
					String[] infos = text_infos.getText().split(",");
					
					keys = new LinkedList<String>();
					for (String s : infos) {
						if ((s == null) || s.trim().isEmpty()) continue;
						keys.add(s.trim());
					}
					
					// The new keys reach both the row filter and the table model; an empty field
					// leaves an empty list.
					updateFilter();
					updateModel();
				}
			});
			text_infos.setToolTipText("comma-separated list of keys");
			this.add(text_infos, c);
			
			c.gridy++;
			c.gridx = 0;
			c.gridwidth = 4;
			
			table_devices = new JTable(tableModel_device);
			scroll_devices = new JScrollPane(table_devices);
			
			tableSorter = new TableRowSorter<DeviceTableModel>(tableModel_device);
			table_devices.setRowSorter(tableSorter);
			
			scroll_devices.setMinimumSize(new Dimension(50, 50));
			
			// detail-windows
			table_devices.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent e) {
					// Only double clicks open a detail window.
					if (e.getClickCount() != 2) return;
					int row = table_devices.rowAtPoint(e.getPoint());
					// Once the sorter sorts or filters, the view row differs from the model row,
					// so getDevice needs the converted index.
					row = table_devices.convertRowIndexToModel(row);
					
					new DetailWindow(tableModel_device.getDevice(row)).setVisible(true);
				}
			});
			
			this.add(scroll_devices, c);
		}
		
		/**
		 * Builds a new DeviceFilter from the filter text, the info keys and the hidden checkbox.
		 * It runs on Enter in either text field and on checkbox clicks, not on every keystroke.
		 */
		private void updateFilter() {
			String pattern = text_filter.getText();
			
			DeviceFilter filter = new DeviceFilter(pattern, keys, check_showHidden.isSelected());
			tableSorter.setRowFilter(filter);
		}
		
		private void updateModel() {
			tableModel_device.setInfoKeys(keys);
		}
		
	}
	
	/**
	 * Panel that lists all available hosts and requests heartbeats
	 */
	private class HeartbeatMonitor extends JPanel {
		
		/** Table-model for the heartbeats **/
		private HeartbeatTableModel tablemodel_heartbeat;
		/** button to trigger a host-alivness-search **/
		private JButton button_requestHeartbeat;
		
		/** table showing the host-list **/
		private JTable table_hosts;
		/** scroll-pane around the host-table */
		private JScrollPane scroll_hosts;
		
		public HeartbeatMonitor() {
			super();
			
			tablemodel_heartbeat = new HeartbeatTableModel();
			// Registered before the table is built, so the model receives heartbeat replies from
			// the start. infrastructure must already be set.
			infrastructure.addObserver(tablemodel_heartbeat);
			
			initGUI();
		}
		
		/**
		 * initialize GUI
		 */
		private void initGUI() {
			GridBagLayout layout = new GridBagLayout();
			// The button row keeps its height and row 1 takes all extra height; the layout's row
			// weight applies even though the constraints pass weight 0.
			layout.rowWeights = new double[] { 0, 1 };
			layout.rowHeights = new int[] { 1, 1 };
			layout.columnWeights = new double[] { 1 };
			layout.columnWidths = new int[] { 1 };
			this.setLayout(layout);
			
			button_requestHeartbeat = new JButton("Request Heartbeat");
			button_requestHeartbeat.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent event) {
					try {
						infrastructure.requestHeartbeat();
					} catch (InfrastructureException e) {
						showError(e, "Infrastructure is not running");
					}
				}
			});
			this.add(button_requestHeartbeat, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, insets, 0, 0));
			
			table_hosts = new JTable(tablemodel_heartbeat);
			scroll_hosts = new JScrollPane(table_hosts);
			this.add(scroll_hosts, new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, insets, 0, 0));
		}
		
	}
	
	/**
	 * Clears the device table and triggers a new search for devices on the current infrastructure.
	 */
	protected void searchDevices() {
		// Emptied first so devices from earlier searches do not stay in the table.
		tableModel_device.clear();
		
		PublishedDeviceDescription pattern = new PublishedDeviceDescription();
		try {
			infrastructure.searchDevice(pattern);
		} catch (InfrastructureException e1) {
			showError(e1, "Infrastructure is not running");
		}
	}
	
	/**
	 * initialize GUI
	 */
	private void initGUI() {
		this.setLayout(new BorderLayout());
		
		// tabs for log, monitor and basic device information
		tabs = new JTabbedPane();
		
		// list of devices
		panel_devices = new DeviceList();
		tabs.addTab("Devices", panel_devices);
		
		// heartbeat-panel allowing to request heartbeats from all hosts
		panel_monitor = new HeartbeatMonitor();
		tabs.addTab("Monitor", panel_monitor);
		
		// log list
		list_log = new JList<>(listModel_log);
		scroll_log = new JScrollPane(list_log);
		scroll_log.setMinimumSize(new Dimension(50, 50));
		tabs.addTab("Log", scroll_log);
		
		this.add(tabs, BorderLayout.CENTER);
	}
	
	/**
	 * Show an error-dialog.
	 * 
	 * @param e
	 *           exception that has caused the error
	 * @param message
	 *           error message to show (e.g. for possible solutions of the exception)
	 */
	protected void showError(final Exception e, final String message) {
		// Prints the trace and shows a modal dialog with the message above a scrollable list of
		// the stack frames.
		e.printStackTrace();
		JOptionPane.showMessageDialog(this, new Object[] { message, new JScrollPane(new JList(e.getStackTrace())) }, "Error", JOptionPane.ERROR_MESSAGE);
		
	}
	
	@Override
	public void notify(Observable<? extends GUIEvent> sender, GUIEvent event, Filter filter) {}
	
	@Override
	public void close() {}
	
	@Override
	public void initialize() {
		// Order matters: the infrastructure must exist before initGUI because HeartbeatMonitor
		// registers with it, and both models must exist before initGUI because the device table
		// and log list are built over them.
		try {
			infrastructure = DistributedInfrastructure.createInstance(null, true);
		} catch (InfrastructureException e) {
			showError(e, "Unable to create infrastructure");
			// Without an infrastructure the monitor cannot work, so the process ends once the
			// modal dialog is closed; the return is never reached.
			System.exit(1);
			return;
		}
		
		tableModel_device = new DeviceTableModel(new LinkedList<>());
		listModel_log = new LogListModel(250);
		
		infrastructure.addObserver(tableModel_device);
		infrastructure.addObserver(listModel_log);
		
		initGUI();
		searchDevices();
	}
	
	/**
	 * Scrollable - methods
	 */
	
	/**
	 * Gets the preferred size of the viewport for a view component.
	 * 
	 * @return dimension
	 * @see javax.swing.Scrollable#getPreferredScrollableViewportSize()
	 */
	@Override
	public Dimension getPreferredScrollableViewportSize() {
		return getPreferredSize();
	}
	
	/**
	 * Gets the scroll increment in pixels that completely exposes one new row or column (depending on the orientation).
	 * 
	 * @param visibleRect
	 *           visible rectangle
	 * @param orientation
	 *           view orientation
	 * @param direction
	 *           scroll direction
	 * @return number of pixels to scroll, guaranteed to be > 0.
	 * @see javax.swing.Scrollable#getScrollableUnitIncrement(java.awt.Rectangle , int, int)
	 */
	@Override
	public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
		// Fixed 10 pixels per unit step, regardless of orientation and direction.
		return 10;
	}
	
	/**
	 * Return the block increment in pixels when the user clicks in the scroll bar region.
	 * 
	 * @param visibleRect
	 *           visible rectangle
	 * @param orientation
	 *           view orientation
	 * @param direction
	 *           scroll direction
	 * @return block-increment in pixles
	 * @see javax.swing.Scrollable#getScrollableBlockIncrement(java.awt.Rectangle, int, int)
	 */
	@Override
	public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
		// Fixed 50 pixels per block step.
		return 50;
	}
	
	/**
	 * getScrollableTracksViewportWidth
	 * 
	 * @return <code>true</code>
	 * @see javax.swing.Scrollable#getScrollableTracksViewportWidth()
	 */
	@Override
	public boolean getScrollableTracksViewportWidth() {
		return true;
	}
	
	/**
	 * Returns true if a viewport should always force the height of this Scrollable to match the height of the viewport. For example a normal text view that supported line wrapping made return true
	 * here so that viewport would make the height of the view match the height of the viewport.
	 * 
	 * @return always true
	 * @see javax.swing.Scrollable#getScrollableTracksViewportHeight()
	 */
	@Override
	public boolean getScrollableTracksViewportHeight() {
		return true;
	}
	
}
