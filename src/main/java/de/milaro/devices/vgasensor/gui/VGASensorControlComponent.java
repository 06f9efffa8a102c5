/*
 * Builds the configuration panel for a VGASensor device: a vertical split pane with the sensor's
 * representation component on top and a grid of editable settings below. refresh creates the split
 * pane once, then on each call empties the settings grid and rebuilds it from the sensor's current
 * values, but only while device availability can be acquired, releasing it in a finally block.
 * Each "set" button parses its text field, acquires availability again for that click and pushes
 * the value to the sensor. notify passes GUI events on to the representation component once it
 * exists and rebuilds the grid only on a ConnectionStatusEvent.
 */
package de.milaro.devices.vgasensor.gui;

import de.milaro.core.base.event.Observable;
import de.milaro.core.base.filter.Filter;
import de.milaro.core.gui.impl.AbstractControlComponent;
import de.milaro.core.gui.impl.event.ConnectionStatusEvent;
import de.milaro.core.gui.interfaces.event.GUIEvent;
import de.milaro.devices.vgasensor.VGASensor;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTextField;

/**
 * {@link VGASensorControlComponent} is the configuration dialog for
 * {@link VGASensor}
 */
public class VGASensorControlComponent extends
		AbstractControlComponent<VGASensor> {

	private static final long serialVersionUID = -2887339197048191027L;
	/**
	 * Label for update intervall
	 */
	protected JLabel updateIntervallText;
	/**
	 * Text field for update intervall
	 */
	protected JTextField updateIntervall;
	/**
	 * Set button for update intervall
	 */
	protected JButton updateIntervallSet;
	/**
	 * Label for threshold
	 */
	protected JLabel thresholdText;
	/**
	 * Text field for threshold
	 */
	protected JTextField threshold;
	/**
	 * Set button for threshold
	 */
	protected JButton thresholdSet;
	/**
	 * Label for timeNoSightingNecessaryToStayAttached
	 */
	protected JLabel timeNoSightingNecessaryToStayAttachedText;
	/**
	 * Text field for timeNoSightingNecessaryToStayAttached
	 */
	protected JTextField timeNoSightingNecessaryToStayAttached;
	/**
	 * Set button for timeNoSightingNecessaryToStayAttached
	 */
	protected JButton timeNoSightingNecessaryToStayAttachedSet;
	/**
	 * Label for messageShowTime
	 */
	protected JLabel messageShowTimeText;
	/**
	 * Text field for messageShowTime
	 */
	protected JTextField messageShowTime;
	/**
	 * Set button for messageShowTime
	 */
	protected JButton messageShowTimeSet;
	/**
	 * Flag to use display
	 */
	protected JCheckBox useDisplay;
	/**
	 * Split pane for config and representation component
	 */
	protected JSplitPane splitpane;
	/**
	 * Panel for component configuration
	 */
	protected JPanel configPanel;
	/**
	 * Representation component for this device
	 */
	protected VGASensorRepresentationComponent representationcomponent;

	public VGASensorControlComponent() {
		super(100L, VGASensor.class, "VGASensor Control");
	}

	/**
	 * The first call, while configPanel is still null, creates the representation component, split
	 * pane and resize listener. Later calls only empty the existing config panel, so an
	 * unavailable device leaves the settings area blank.
	 */
	private void refresh() {
		if (configPanel != null) {
			configPanel.removeAll();
			configPanel.validate();
		} else {
			representationcomponent = new VGASensorRepresentationComponent();
			// Runs before the availability check, so the representation component is set up even
			// when the device cannot be acquired.
			representationcomponent.initialize(getDevice(), getDevice()
					.getClass().getClassLoader());
			configPanel = new JPanel();
			splitpane = new JSplitPane(JSplitPane.VERTICAL_SPLIT,
					representationcomponent, configPanel);
			setLayout(new BorderLayout());
			add(splitpane, BorderLayout.CENTER);
			// This fixed 150-pixel start is replaced by the proportional position as soon as a
			// resize event arrives.
			splitpane.setDividerLocation(150);

			addComponentListener(new ComponentListener() {
				public void componentShown(ComponentEvent event) {
				}

				public void componentResized(ComponentEvent event) {
					int panelHeight = VGASensorControlComponent.this
							.getHeight();
					// Keeps the top pane at 35% of this component's height, truncated to an int.
					// For example, a height of 401 gives 140.35, which becomes 140.
					splitpane.setDividerLocation((int) (panelHeight * 0.35));
				}

				public void componentMoved(ComponentEvent event) {
				}

				public void componentHidden(ComponentEvent event) {
				}
			});
		}
		// Returns without releasing because nothing was acquired. The finally block further down
		// releases only after this call succeeds.
		if (!getDevice().tryEnsureAvailability()) {
			return;
		}
		try {
			configPanel.setLayout(new GridBagLayout());
			// Kept final so that the listeners built in this pass write to the sensor instance
			// that was read here.
			final VGASensor sensor = getDevice().getDevice();
			// One constraints object is reused for every add. This works because GridBagLayout
			// clones the constraints on each add, but every field changed for one cell carries
			// over to the next.
			GridBagConstraints constraint = new GridBagConstraints();
			constraint.fill = GridBagConstraints.BOTH;
			constraint.gridwidth = 1;
			constraint.gridheight = 1;
			constraint.insets = new Insets(5, 5, 0, 0);
			constraint.anchor = GridBagConstraints.WEST;

			// Update intervall component
			updateIntervallText = new JLabel("Update Intervall(ms)");
			// The field is seeded with the sensor's current value. Its listener reads the field's
			// text only when the button is clicked.
			updateIntervall = new JTextField(
					"" + sensor.getUpdateInterval());
			updateIntervallSet = new JButton("set");
			updateIntervallSet.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// The -1 is never sent, because a parse failure shows a warning and returns
					// first.
					int newIntervall = -1;
					try {
						// parseInt rejects empty text, decimals and values outside the int range.
						// For example, "2500" gives 2500, while "2.5" leads to the warning.
						newIntervall = Integer.parseInt(updateIntervall
								.getText());
					} catch (NumberFormatException exception) {
						JOptionPane.showMessageDialog(
								VGASensorControlComponent.this,
								"You must enter a valid, positive integer",
								"Warning", JOptionPane.WARNING_MESSAGE);
						return;
					}
					// Availability is taken for this click alone, and the click is dropped if it
					// cannot be acquired. The finally block releases it even if the setter throws.
					if (!getDevice().tryEnsureAvailability()) {
						return;
					}
					try {
						sensor.setUpdateInterval(newIntervall);
					} finally {
						getDevice().releaseAvailability();
					}
				}
			});
			constraint.gridx = 3;
			constraint.gridy = 0;
			// The label spans columns 3 to 6 of row 0. Its text field sits at column 3 and its
			// button at column 4 of the next row.
			constraint.gridwidth = 4;
			configPanel.add(updateIntervallText, constraint);
			// gridwidth must be reset here, because the shared constraints object would otherwise
			// make the text field four columns wide as well.
			constraint.gridwidth = 1;
			constraint.gridx = 3;
			constraint.gridy = 1;
			configPanel.add(updateIntervall, constraint);
			constraint.gridx = 4;
			constraint.gridy = 1;
			configPanel.add(updateIntervallSet, constraint);

			// Threshold component
			thresholdText = new JLabel("Threshold");
			threshold = new JTextField("" + sensor.getThreshold());
			thresholdSet = new JButton("set");
			thresholdSet.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent e) {
					// Follows the same parse, acquire, set and release sequence as the update
					// interval button.
					int newThreshold = -1;
					try {
						newThreshold = Integer.parseInt(threshold.getText());
					} catch (NumberFormatException exception) {
						JOptionPane.showMessageDialog(
								VGASensorControlComponent.this,
								"You must enter a valid, positive integer",
								"Warning", JOptionPane.WARNING_MESSAGE);
						return;
					}
					if (!getDevice().tryEnsureAvailability()) {
						return;
					}
					try {
						sensor.setThreshold(newThreshold);
					} finally {
						getDevice().releaseAvailability();
					}
				}
			});
			constraint.gridx = 3;
			// Each setting takes two rows: its label in row 2k and its field and button in row
			// 2k+1. Threshold is k=1, so it uses rows 2 and 3.
			constraint.gridy = 2;
			constraint.gridwidth = 4;
			configPanel.add(thresholdText, constraint);
			constraint.gridwidth = 1;
			constraint.gridx = 3;
			constraint.gridy = 3;
			configPanel.add(threshold, constraint);
			constraint.gridx = 4;
			constraint.gridy = 3;
			configPanel.add(thresholdSet, constraint);

			// Time no sighting necessary to stay attached component
			timeNoSightingNecessaryToStayAttachedText = new JLabel(
					"Time no sighting necessary to stay attached(ms)");
			timeNoSightingNecessaryToStayAttached = new JTextField(""
					+ sensor.getTimeNoSightingNecessaryToStayAttached());
			timeNoSightingNecessaryToStayAttachedSet = new JButton("set");
			timeNoSightingNecessaryToStayAttachedSet
					.addActionListener(new ActionListener() {

						public void actionPerformed(ActionEvent e) {
							int newTimeNoSightingNecessaryToStayAttached = -1;
							try {
								newTimeNoSightingNecessaryToStayAttached = Integer
										.parseInt(timeNoSightingNecessaryToStayAttached
												.getText());
							} catch (NumberFormatException exception) {
								JOptionPane
										.showMessageDialog(
												VGASensorControlComponent.this,
												"You must enter a valid, positive integer",
												"Warning",
												JOptionPane.WARNING_MESSAGE);
								return;
							}
							// If availability is refused, the typed value stays in the field but
							// never reaches the sensor.
							if (!getDevice().tryEnsureAvailability()) {
								return;
							}
							try {
								sensor
										.setTimeNoSightingNecessaryToStayAttached(newTimeNoSightingNecessaryToStayAttached);
							} finally {
								getDevice().releaseAvailability();
							}
						}
					});
			constraint.gridx = 3;
			constraint.gridy = 4;
			constraint.gridwidth = 4;
			configPanel.add(timeNoSightingNecessaryToStayAttachedText,
					constraint);
			constraint.gridwidth = 1;
			constraint.gridx = 3;
			constraint.gridy = 5;
			configPanel.add(timeNoSightingNecessaryToStayAttached, constraint);
			constraint.gridx = 4;
			constraint.gridy = 5;
			configPanel.add(timeNoSightingNecessaryToStayAttachedSet,
					constraint);

			// Message show time component
			messageShowTimeText = new JLabel("Message show time(ms)");
			messageShowTime = new JTextField(""
					+ sensor.getMessageShowTime());
			messageShowTimeSet = new JButton("set");
			messageShowTimeSet.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent e) {
					int newMessageShowTime = -1;
					try {
						newMessageShowTime = Integer
								.parseInt(messageShowTime.getText());
					} catch (NumberFormatException exception) {
						JOptionPane.showMessageDialog(
								VGASensorControlComponent.this,
								"You must enter a valid, positive integer",
								"Warning", JOptionPane.WARNING_MESSAGE);
						return;
					}
					if (!getDevice().tryEnsureAvailability()) {
						return;
					}
					try {
						sensor.setMessageShowTime(newMessageShowTime);
					} finally {
						getDevice().releaseAvailability();
					}
				}
			});
			constraint.gridx = 3;
			// Message show time is k=3 and takes rows 6 and 7, which leaves row 8 for the
			// checkbox.
			constraint.gridy = 6;
			constraint.gridwidth = 4;
			configPanel.add(messageShowTimeText, constraint);
			constraint.gridwidth = 1;
			constraint.gridx = 3;
			constraint.gridy = 7;
			configPanel.add(messageShowTime, constraint);
			constraint.gridx = 4;
			constraint.gridy = 7;
			configPanel.add(messageShowTimeSet, constraint);

			// Use display checkbox
			useDisplay = new JCheckBox("use Display");
			useDisplay.setSelected(sensor.getUseDisplay());
			useDisplay.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// The new selection is read before availability is checked, so the box keeps
					// its toggled state whether or not the sensor accepts it.
					boolean newUseDisplay = useDisplay.isSelected();

					if (!getDevice().tryEnsureAvailability()) {
						return;
					}
					try {
						sensor.setUseDisplay(newUseDisplay);
					} finally {
						getDevice().releaseAvailability();
					}
				}
			});
			constraint.gridx = 3;
			// gridwidth is still 1 from the last button placement, so the checkbox occupies a
			// single cell at column 3.
			constraint.gridy = 8;
			configPanel.add(useDisplay, constraint);
			// The components are added after the panel may already be on screen, so the layout is
			// recomputed and the panel is redrawn here.
			configPanel.revalidate();
			configPanel.repaint();
		} finally {
			// Pairs with the successful tryEnsureAvailability at the start of the rebuild.
			getDevice().releaseAvailability();
		}
	}

	public void notify(Observable<? extends GUIEvent> sender, GUIEvent event,
			Filter filter) {
		// The null check covers events that arrive before the first refresh has created the
		// representation component.
		if (representationcomponent != null) {
			representationcomponent.notify(sender, event, filter);
		}
		// Every event other than a connection status change stops here. A connection change
		// rebuilds the grid so the fields reflect the newly available (or unavailable) device.
		if (!(event instanceof ConnectionStatusEvent)) {
			return;
		}
		refresh();
	}

	public void initialize() {
		// Performs the first build, including creation of the split pane.
		refresh();
	}

	public void close() {
		// Only the representation component is closed. This panel's button listeners are not
		// detached here.
		if (representationcomponent != null) {
			representationcomponent.close();
		}
	}

}
