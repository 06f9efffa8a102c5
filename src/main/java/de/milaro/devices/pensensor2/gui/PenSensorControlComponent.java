/*
 * Builds the PenSensor control view: a vertical split pane with a PenSensorRepresentationComponent
 * on top and a grid of per-pen threshold rows below. The first refresh creates the panes and a
 * resize listener. Each later refresh clears the lower panel and rebuilds the rows from the
 * sensor's current thresholds; refresh runs from initialize or from a ConnectionStatusEvent in
 * notify. Every device access is bracketed by tryEnsureAvailability and releaseAvailability, and
 * the release sits in a finally block that is reached only after a successful acquire. All GUI
 * events are forwarded to the representation component before the connection-status filter is
 * applied.
 */
package de.milaro.devices.pensensor2.gui;

import de.milaro.core.base.event.Observable;
import de.milaro.core.base.filter.Filter;
import de.milaro.core.gui.impl.AbstractControlComponent;
import de.milaro.core.gui.impl.event.ConnectionStatusEvent;
import de.milaro.core.gui.interfaces.event.GUIEvent;
import de.milaro.devices.pensensor2.PenSensor;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTextField;

/**
 * This class provides a control component for the PenSensor to show the pens
 * and set the thresholds.
 */
public class PenSensorControlComponent extends
		AbstractControlComponent<PenSensor> {
	private static final long serialVersionUID = -2887339197048191027L;

	/**
	 * Parallel arrays indexed by pen number, replaced on every refresh that reaches the device.
	 */
	protected JLabel[] thresholdText;
	protected JTextField[] threshold;
	protected JButton[] thresholdSet;

	protected JSplitPane splitpane;

	protected JPanel configPanel;

	protected PenSensorRepresentationComponent representationcomponent;

	/**
	 * Creates a PenSensor-control component.
	 */
	public PenSensorControlComponent() {
		super(100, PenSensor.class, "PenSensor Control");
	}

	/**
	 * Refreshes the display.
	 */
	private void refresh() {
		// Structural setup happens only on the first call; later calls just empty the lower panel
		// so that rows are not added twice.
		if (configPanel != null) {
			configPanel.removeAll();
			configPanel.validate();
		} else {
			this.representationcomponent = new PenSensorRepresentationComponent();
			this.representationcomponent.initialize(this.getDevice(),
					this.getDevice().getClass().getClassLoader());
			this.configPanel = new JPanel();
			this.splitpane = new JSplitPane(JSplitPane.VERTICAL_SPLIT,
					this.representationcomponent, this.configPanel);

			this.setLayout(new BorderLayout());
			this.add(this.splitpane, BorderLayout.CENTER);
			// Initial divider position only; the resize listener below replaces it with a
			// proportional value on every resize.
			this.splitpane.setDividerLocation(150);

			this.addComponentListener(new ComponentListener() {

				@Override
				public void componentShown(ComponentEvent arg0) {

				}

				@Override
				public void componentResized(ComponentEvent arg0) {
					// Keeps the upper pane at 35% of the height, e.g. a 400 pixel tall component
					// puts the divider at 140.
					int panelHeight = PenSensorControlComponent.this.getHeight();
					PenSensorControlComponent.this.splitpane
							.setDividerLocation((int) (panelHeight * 0.35));
				}

				@Override
				public void componentMoved(ComponentEvent arg0) {

				}

				@Override
				public void componentHidden(ComponentEvent arg0) {

				}
			});
		}

		// If the device cannot be acquired, the lower panel stays empty and no release is due,
		// which is why this check sits outside the try.
		if (!this.getDevice().tryEnsureAvailability()) {
			return;
		}
		try {

			this.configPanel.setLayout(new GridBagLayout());
			final PenSensor sensor = this.getDevice().getDevice();
			// The pen count is fixed at four, so indices 0 to 3 are passed to getThreshold and
			// setThreshold.
			final int sensorCount = 4;
			this.threshold = new JTextField[sensorCount];
			this.thresholdSet = new JButton[sensorCount];
			this.thresholdText = new JLabel[sensorCount];

			final boolean[] penTakenStatus = new boolean[sensorCount];
			for (int i = 0; i < sensorCount; i++) {
				penTakenStatus[i] = sensor.isPenTaken(i);
			}

			final GridBagConstraints constraint = new GridBagConstraints();
			constraint.fill = GridBagConstraints.BOTH;
			constraint.gridwidth = 1;
			constraint.gridheight = 1;
			constraint.insets = new Insets(5, 5, 0, 0);
			constraint.anchor = GridBagConstraints.WEST;

			for (int i = 0; i < sensorCount; i++) {
				this.thresholdText[i] = new JLabel("Threshold");
				this.threshold[i] = new JTextField(
						"" + sensor.getThreshold(i));
				this.thresholdSet[i] = new JButton("set");

				// Row i holds the label, field and button in columns 1, 2 and 3.
				constraint.gridy = i;

				constraint.gridx = 1;
				this.configPanel.add(this.thresholdText[i], constraint);
				constraint.gridx = 2;
				this.configPanel.add(this.threshold[i], constraint);
				constraint.gridx = 3;
				this.configPanel.add(this.thresholdSet[i], constraint);

			}

			for (int i = 0; i < sensorCount; i++) {
				// Each listener captures its own copy of the pen index.
				final int index = i;
				this.thresholdSet[i].addActionListener(new ActionListener() {

					@Override
					public void actionPerformed(ActionEvent e) {
						// Text that does not parse as an int shows a warning and returns before
						// the device is acquired, so the threshold is left unchanged.
						int newThreshold = -1;
						try {
							newThreshold = Integer
									.parseInt(PenSensorControlComponent.this.threshold[index]
											.getText());
						} catch (NumberFormatException exception) {
							JOptionPane
									.showMessageDialog(
											PenSensorControlComponent.this,
											"You must enter a valid, positive integer",
											"Warning",
											JOptionPane.WARNING_MESSAGE);
							return;
						}

						// The click runs after refresh has already released the device, so it must
						// acquire it again and release it in finally even if setThreshold throws.
						if (!PenSensorControlComponent.this
								.getDevice().tryEnsureAvailability()) {
							return;
						}

						try {
							sensor.setThreshold(index, newThreshold);
						} finally {
							PenSensorControlComponent.this
									.getDevice().releaseAvailability();
						}

					}
				});
			}
		} finally {
			this.getDevice().releaseAvailability();
		}
	}

	@Override
	public void notify(
			Observable<? extends GUIEvent> sender,
			GUIEvent event,
			Filter filter) {
		// Null until the first refresh, so events that arrive before initialize are not forwarded.
		if (this.representationcomponent != null) {
			this.representationcomponent.notify(sender, event, filter);
		}

		if (!(event instanceof ConnectionStatusEvent)) {
			return;
		}

		this.refresh();
	}

	@Override
	public void initialize() {
		this.refresh();
	}

	@Override
	public void close() {
		// Only the representation holds a sensor observer; closing it detaches that observer.
		if (this.representationcomponent != null) {
			this.representationcomponent.close();
		}
	}

}
