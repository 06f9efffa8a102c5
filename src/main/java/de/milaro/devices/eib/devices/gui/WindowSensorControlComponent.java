/*
 * Shows whether a window sensor reports the window open or closed in a read-only text field, with
 * a button that asks the device to report again. initialize builds the label, field and button,
 * registers an observer that turns each report into text, lays them out and requests the status
 * once. A GUI event reporting a live connection repeats the request, and close removes the
 * observer if one is registered. Status requests are framed by tryEnsureAvailability and
 * releaseAvailability and are skipped when availability is not granted.
 */
package de.milaro.devices.eib.devices.gui;

import de.milaro.core.base.event.Observable;
import de.milaro.core.base.event.Observer;
import de.milaro.core.base.filter.Filter;
import de.milaro.core.gui.impl.AbstractControlComponent;
import de.milaro.core.gui.impl.event.ConnectionStatusEvent;
import de.milaro.core.gui.interfaces.event.GUIEvent;
import de.milaro.devices.eib.devices.WindowSensor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;

/**
 * Register control component for a window sensor
 */
public class WindowSensorControlComponent extends AbstractControlComponent<WindowSensor>
{
	private static final long serialVersionUID = 6900168995413968033L;

	private JLabel windowLabel;
	JTextField windowStatusTF;
	private JButton refreshButton;
	private Observer<WindowSensor.Event> windowObserver;

	/**
	 * Starts false even though nothing is known yet. The field text, which stays "unbekannt" until
	 * the first event, is what shows whether a state has been received.
	 */
	boolean open = false;

	public WindowSensorControlComponent()
	{
		super(100, WindowSensor.class, "Fenstersensor");
	}

	/**
	 * Only requests a report. The new state arrives through the observer and is not returned here.
	 */
	public void refresh()
	{
		if (getDevice().tryEnsureAvailability())
		{
			getDevice().getDevice().refreshStatus();
			getDevice().releaseAvailability();
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void initialize()
	{
		windowLabel = new JLabel("Fensterstatus:");
		windowStatusTF = new JTextField("unbekannt");
		windowStatusTF.setEditable(false);

		refreshButton = new JButton("aktualisieren");
		refreshButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent evt)
			{
				refresh();
			}
		});

		windowObserver = new Observer<WindowSensor.Event>()
				{

					@Override
					public void notify(Observable<? extends WindowSensor.Event> sender,
							WindowSensor.Event event, Filter filter)
					{
						open = event.isOpen();
						// Maps the flag to the displayed word: true shows "offen" and false shows
						// "geschlossen".
						windowStatusTF.setText(open ? "offen" : "geschlossen");
					}
					
				};
		// Registered before the request at the end of initialize, so an event sent in answer to
		// that request can update the field.
		getDevice().getDevice().addObserver(windowObserver);

		// data layout
		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		// Horizontally, the label and field share a row, and the field stretches up to
		// Short.MAX_VALUE. The refresh button is centred below that row.
		layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(layout.createSequentialGroup().addContainerGap().addGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER).addGroup(layout.createSequentialGroup().addComponent(windowLabel).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(windowStatusTF, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)).addComponent(refreshButton)).addContainerGap()));
		// Vertically, the label and field align on their text baseline, and the button follows
		// below them with a related gap.
		layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(layout.createSequentialGroup().addContainerGap().addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(windowLabel).addComponent(windowStatusTF, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(refreshButton).addContainerGap()));

		// refresh window status
		refresh();
	}

	@Override
	public void notify(Observable<? extends GUIEvent> sender, GUIEvent event, Filter filter)
	{
		if (event instanceof ConnectionStatusEvent && ((ConnectionStatusEvent) event).isConnected())
		{
			refresh();
		}
	}

	@Override
	public void close()
	{
		// The null check and the reset let close run twice, or before initialize, without calling
		// removeObserver on a null observer.
		if (windowObserver != null)
		{
			getDevice().getDevice().removeObserver(windowObserver);
			windowObserver = null;
		}
	}

}
