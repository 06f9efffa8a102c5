/*
 * Offers On and Off buttons. Each sends a simulated switch press with the matching value to the
 * device, framed by tryEnsureAvailability and releaseAvailability, so nothing is sent when
 * availability is not granted. The buttons and their layout are built only in initialize, so the
 * panel stays empty until that runs. GUI events are ignored, and close has nothing to release
 * because no observer is registered.
 */
package de.milaro.devices.eib.devices.gui;

import de.milaro.core.base.event.Observable;
import de.milaro.core.base.filter.Filter;
import de.milaro.core.gui.impl.AbstractControlComponent;
import de.milaro.core.gui.interfaces.event.GUIEvent;
import de.milaro.devices.eib.devices.Switch;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;

public class SwitchControlComponent extends AbstractControlComponent<Switch>
{
	private JButton onButton;
	private JButton offButton;

	public SwitchControlComponent()
	{
		super(100, Switch.class, "Switch");
	}

	@SuppressWarnings("unchecked")
	private void initComponents()
	{
		onButton = new JButton();
		offButton = new JButton();

		onButton.setText("On");
		onButton.addActionListener(new ActionListener()
		{
			
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// The button does not read back the switch state; it only sends the press when the
				// device can be claimed, then releases it.
				if(getDevice().tryEnsureAvailability())
				{
					getDevice().getDevice().simulateSwitchPress(true);
					getDevice().releaseAvailability();
				}				
			}
		});

		offButton.setText("Off");
		offButton.addActionListener(new ActionListener()
		{
			
			@Override
			public void actionPerformed(ActionEvent e)
			{
				if(getDevice().tryEnsureAvailability())
				{
					getDevice().getDevice().simulateSwitchPress(false);
					getDevice().releaseAvailability();
				}
			}
		});

		// The buttons are stacked vertically, On above Off, with container gaps at the left and
		// top. The On button is fixed at 87 pixels wide.
		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		layout.setHorizontalGroup(layout.createParallelGroup(
				GroupLayout.Alignment.LEADING).addGroup(
				layout.createSequentialGroup()
						.addContainerGap()
						.addGroup(
								layout.createParallelGroup(
										GroupLayout.Alignment.LEADING)
										.addComponent(onButton,
												GroupLayout.PREFERRED_SIZE, 87,
												GroupLayout.PREFERRED_SIZE)
										.addComponent(offButton))));

		// Linking the horizontal sizes gives the Off button the same 87 pixel width as the On
		// button.
		layout.linkSize(SwingConstants.HORIZONTAL, new Component[] { onButton,
				offButton });

		layout.setVerticalGroup(layout.createParallelGroup(
				GroupLayout.Alignment.LEADING).addGroup(
				layout.createSequentialGroup().addContainerGap()
						.addComponent(onButton)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(offButton)));
	}

	/**
	 * No state depends on the connection, so every GUI event is ignored.
	 */
	@Override
	public void notify(Observable<? extends GUIEvent> sender,
			GUIEvent event, Filter filter)
	{
	}

	@Override
	public void initialize()
	{
		initComponents();
	}

	@Override
	public void close()
	{
	}
}
