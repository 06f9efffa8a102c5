/*
 * Builds a small Swing form of four labeled spinners whose edits become CPDGUIEvent messages sent
 * through the inherited fireEvent. Two integer spinners set how many probe points the grid has in
 * X and in Y, and two decimal spinners set the upper and lower density bounds;
 * CPDRepresentationComponent.notify reads these messages to redraw its colored grid. Nothing is
 * sent until a spinner value changes, so the starting values 10, 10, 0.25 and 0.05 match that
 * component's field defaults.
 */
package de.milaro.utilities.pds.gui;

import de.milaro.core.gui.impl.AbstractControlComponent;
import de.milaro.utilities.pds.CPD;

import javax.swing.GroupLayout;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class CPDControlComponent<C> extends AbstractControlComponent<CPD<C, double[]>> {

	public CPDControlComponent() {
		super(100l, CPD.class, "CPD Control");
	}

	@Override
	public void close() {
	}

	@Override
	public void initialize() {
		JLabel probesHeightLabel = new JLabel("probes in Y:");
		JLabel probesWidthLabel = new JLabel("probes in X:");
		JLabel densityMaxLabel = new JLabel("maximum density:");
		JLabel densityMinLabel = new JLabel("minimum density:");

		// Probe counts run from 1 to 1000 in steps of 1, so each axis of the grid always has at
		// least one cell.
		SpinnerModel intModel1 = new SpinnerNumberModel(10, 1, 1000, 1);
		SpinnerModel intModel2 = new SpinnerNumberModel(10, 1, 1000, 1);

		// Density bounds run from 0.001 to 100 in steps of 0.001, with defaults 0.25 for the
		// maximum and 0.05 for the minimum.
		SpinnerModel doubleModel1 = new SpinnerNumberModel(0.25, 0.001, 100.0, 0.001);
		SpinnerModel doubleModel2 = new SpinnerNumberModel(0.05, 0.001, 100.0, 0.001);

		final JSpinner probesHeight = new JSpinner(intModel1);
		final JSpinner probesWidth = new JSpinner(intModel2);
		final JSpinner densityMax = new JSpinner(doubleModel1);
		final JSpinner densityMin = new JSpinner(doubleModel2);

		probesHeight.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				// The cast matches the Integer model built above, and -1d fills the event's unused
				// double slot.
				int val = (Integer) probesHeight.getValue();
				fireEvent(new CPDGUIEvent(CPDGUIEvent.Message.ProbesHeight, -1d, val));
			}
		});

		probesWidth.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				int val = (Integer) probesWidth.getValue();
				fireEvent(new CPDGUIEvent(CPDGUIEvent.Message.ProbesWidth, -1d, val));
			}
		});

		densityMax.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				// Decimal settings travel in the double slot, with -1 filling the unused int slot.
				double val = (Double) densityMax.getValue();
				fireEvent(new CPDGUIEvent(CPDGUIEvent.Message.DensityMax, val, -1));
			}
		});

		densityMin.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				double val = (Double) densityMin.getValue();
				fireEvent(new CPDGUIEvent(CPDGUIEvent.Message.DensityMin, val, -1));
			}
		});

		GroupLayout layout = new GroupLayout(this);
		layout.setAutoCreateGaps(true);
		layout.setAutoCreateContainerGaps(true);

		// Each setting forms its own label-then-spinner row, and the rows are stacked centered.
		layout.setHorizontalGroup(layout
				.createParallelGroup(GroupLayout.Alignment.CENTER)
				.addGroup(
						layout.createSequentialGroup().addComponent(
								probesWidthLabel).addComponent(probesWidth))
				.addGroup(
						layout.createSequentialGroup().addComponent(
								probesHeightLabel).addComponent(probesHeight))
				.addGroup(
						layout.createSequentialGroup().addComponent(
								densityMinLabel).addComponent(densityMin))
				.addGroup(
						layout.createSequentialGroup().addComponent(
								densityMaxLabel).addComponent(densityMax)));

		// Each row is aligned on its text baseline, so together with the horizontal group the
		// panel reads as a four-row form.
		layout.setVerticalGroup(layout
				.createSequentialGroup()
				.addGroup(
						layout.createParallelGroup(
								GroupLayout.Alignment.BASELINE).addComponent(
								probesWidthLabel).addComponent(probesWidth))
				.addGroup(
						layout.createParallelGroup(
								GroupLayout.Alignment.BASELINE).addComponent(
								probesHeightLabel).addComponent(probesHeight))
				.addGroup(
						layout.createParallelGroup(
								GroupLayout.Alignment.BASELINE).addComponent(
								densityMinLabel).addComponent(densityMin))
				.addGroup(
						layout.createParallelGroup(
								GroupLayout.Alignment.BASELINE).addComponent(
								densityMaxLabel).addComponent(densityMax)));

		// All labels share one width, so the spinner column starts at the same x in every row.
		layout.linkSize(SwingConstants.HORIZONTAL, probesHeightLabel,
				probesWidthLabel, densityMinLabel, densityMaxLabel);

		// Without an axis argument, all four spinners share both width and height.
		layout.linkSize(probesHeight, probesWidth, densityMax, densityMin);

		setLayout(layout);

	}
}
