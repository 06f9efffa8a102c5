/*
 * Swing control panel that lets the user pick a movement model and a position between 0 and 1.
 * When Apply is pressed, it sends them to the UserPosition device as a Condition. initialize
 * builds the widgets first, then fetches the model IDs from the device. If the device is
 * unavailable at that point, the fetch is retried each time a ConnectionStatusEvent reports a
 * connection. The cached modelIDs field is shared by the Apply handler, notify and getModelIDs.
 * Every device access is bracketed by tryEnsureAvailability and releaseAvailability.
 */
package de.milaro.utilities.pds.gui;

import de.milaro.core.base.event.Observable;
import de.milaro.core.base.filter.Filter;
import de.milaro.core.gui.impl.AbstractControlComponent;
import de.milaro.core.gui.impl.event.ConnectionStatusEvent;
import de.milaro.core.gui.interfaces.event.GUIEvent;
import de.milaro.utilities.pds.smartlab.UserPosition;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class UserPositionControlComponent extends AbstractControlComponent<UserPosition> {

	private JButton btnApply;
	private JComboBox cbMovementModelSelection;
	private JLabel lblMovementModelSelection;
	private JLabel lblPositionSelection;
	private JSlider sliPositionSelection;
	private JTextField tfCurrentPosition;

	/**
	 * Stays null until a fetch succeeds. After that, getModelIDs returns immediately, so the IDs
	 * are loaded at most once.
	 */
	private String[] modelIDs;

	public UserPositionControlComponent() {
		super(100, UserPosition.class, "UserPosition Control");
	}

	@Override
	public void close() {
		// nothing to do here
	}

	@Override
	public void initialize() {

		// The widgets must exist before getModelIDs runs, because its queued runnable writes into
		// cbMovementModelSelection.
		initComponents();

		getModelIDs();

		btnApply.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {

				// Apply does nothing until the IDs have loaded and a model is selected. This
				// prevents building a Condition with a null model ID.
				if (modelIDs == null || cbMovementModelSelection.getSelectedIndex() == -1) {
					return;

				} else {

					// The slider's integer value in 0..1000 is scaled to 0..1; for example, 250
					// becomes 0.25.
					UserPosition.Condition cond = new UserPosition.Condition((String) cbMovementModelSelection
							.getSelectedItem(), sliPositionSelection.getValue() / 1000d);

					// If the device cannot be claimed, the condition is dropped without notice and
					// the user must press Apply again.
					if (getDevice().tryEnsureAvailability()) {
						getDevice().getDevice().setCondition(cond);
						getDevice().releaseAvailability();
					}

				}

			}
		});
	}

	private void initComponents() {

		lblMovementModelSelection = new JLabel();
		cbMovementModelSelection = new JComboBox();
		lblPositionSelection = new JLabel();
		sliPositionSelection = new JSlider();
		tfCurrentPosition = new JTextField();
		btnApply = new JButton();

		lblMovementModelSelection.setText("Movement Model:");

		cbMovementModelSelection.setModel(new DefaultComboBoxModel(new String[] {}));

		lblPositionSelection.setText("Position:");

		// A maximum of 1000 gives the position a resolution of 0.001, matching the divide-by-1000
		// used in the listener and in Apply.
		sliPositionSelection.setMaximum(1000);
		sliPositionSelection.setValue(0);

		tfCurrentPosition.setText("0");
		tfCurrentPosition.setEditable(false);

		sliPositionSelection.addChangeListener(new ChangeListener() {

			@Override
			public void stateChanged(ChangeEvent e) {
				// Shows the same scaled value that Apply will send, so the read-only field always
				// matches the outgoing position.
				tfCurrentPosition.setText(String.valueOf(sliPositionSelection.getValue() / 1000d));

			}
		});

		btnApply.setText("Apply");

		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);

		layout.setHorizontalGroup(layout
				.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(
						layout.createSequentialGroup()
								.addContainerGap()
								.addGroup(
										layout.createParallelGroup(GroupLayout.Alignment.LEADING)
												.addGroup(
														layout.createSequentialGroup()
																.addGroup(
																		layout.createParallelGroup(GroupLayout.Alignment.LEADING)
																				.addComponent(
																						lblMovementModelSelection,
																						GroupLayout.DEFAULT_SIZE, 603,
																						Short.MAX_VALUE)
																				.addComponent(
																						cbMovementModelSelection, 0,
																						603, Short.MAX_VALUE)
																				.addGroup(
																						layout.createSequentialGroup()
																								.addComponent(
																										lblPositionSelection)
																								.addGap(23, 23, 23)
																								.addComponent(
																										sliPositionSelection,
																										GroupLayout.DEFAULT_SIZE,
																										521, Short.MAX_VALUE)))
																.addContainerGap())
												.addGroup(
														layout.createSequentialGroup()
																.addComponent(tfCurrentPosition,
																		GroupLayout.PREFERRED_SIZE, 76,
																		GroupLayout.PREFERRED_SIZE).addContainerGap())
												.addGroup(
														layout.createSequentialGroup().addComponent(btnApply)
																.addContainerGap(565, Short.MAX_VALUE)))));

		layout.setVerticalGroup(layout
				.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(
						layout.createSequentialGroup()
								.addContainerGap()
								.addComponent(lblMovementModelSelection)
								.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
								.addComponent(cbMovementModelSelection, GroupLayout.PREFERRED_SIZE,
										GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
								.addGap(18, 18, 18)
								.addGroup(
										layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
												.addGroup(
														layout.createSequentialGroup()
																.addComponent(lblPositionSelection)
																.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
																.addComponent(tfCurrentPosition,
																		GroupLayout.PREFERRED_SIZE,
																		GroupLayout.DEFAULT_SIZE,
																		GroupLayout.PREFERRED_SIZE))
												.addComponent(sliPositionSelection, GroupLayout.PREFERRED_SIZE,
														GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
								.addGap(18, 18, 18).addComponent(btnApply).addContainerGap(173, Short.MAX_VALUE)));
	}

	@Override
	public void notify(Observable<? extends GUIEvent> sender, GUIEvent event, Filter filter) {

		// Only connect events trigger a refetch; disconnects and all other events are ignored.
		if (event instanceof ConnectionStatusEvent && ((ConnectionStatusEvent) event).isConnected()) {
			getModelIDs();
		}

	}

	/**
	 * gets the movement model id's from the device
	 */
	private synchronized void getModelIDs() {

		// The method is synchronized, so calls from initialize and notify cannot both fetch.
		// Whichever call runs second sees the cached IDs and stops here.
		if (modelIDs != null) {
			return;
		}

		// When the device is unavailable, modelIDs stays null and the runnable below exits early,
		// leaving a later connect event to retry.
		if (getDevice().tryEnsureAvailability()) {
			modelIDs = getDevice().getDevice().getModelIDs();
			getDevice().releaseAvailability();
		}

		// The combo box is updated on the Swing event thread through invokeLater, whichever thread
		// called this method.
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				// device was not available; ids are fetched again on connect
				if (modelIDs == null) {
					return;
				}
				// Replaces the empty model that initComponents installed.
				cbMovementModelSelection.setModel(new DefaultComboBoxModel(modelIDs));
				// Selecting index 0 in an empty model would throw, so an empty ID array leaves
				// nothing selected and Apply stays inert.
				if (modelIDs.length > 0) {
					cbMovementModelSelection.setSelectedIndex(0);
				}

			}
		});
	}

}
