/*
 * Shows the temperature last reported by a sensor in a read-only text field, with a button that
 * asks the device to report again. initialize builds the label, field and button, registers an
 * observer that writes each reported value into the field, lays them out and requests the status
 * once. A GUI event reporting a live connection repeats the request, and close removes the
 * observer. Status requests are framed by tryEnsureAvailability and releaseAvailability and are
 * skipped when availability is not granted.
 */
package de.milaro.devices.eib.devices.gui;

import de.milaro.core.base.event.Observable;
import de.milaro.core.base.event.Observer;
import de.milaro.core.base.filter.Filter;
import de.milaro.core.gui.impl.AbstractControlComponent;
import de.milaro.core.gui.impl.event.ConnectionStatusEvent;
import de.milaro.core.gui.interfaces.event.GUIEvent;
import de.milaro.devices.eib.devices.TemperatureSensor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;

/**
 * Register control component for a temperature sensor
 */
public class TemperatureSensorControlComponent extends AbstractControlComponent<TemperatureSensor>
{
	private static final long serialVersionUID = 1905316022780345576L;

	private JLabel temperatureLabel;
	JTextField temperatureTF;
	private JButton refreshButton;
	private Observer<TemperatureSensor.Event> temperatureObserver;

	/**
	 * NaN until the first sensor event arrives. Until then the field shows the placeholder text
	 * rather than a number.
	 */
	float temperature = Float.NaN;

	public TemperatureSensorControlComponent()
	{
		super(100, TemperatureSensor.class, "Temperatur");
	}

	/**
	 * Only requests a report. The new value reaches the field through the observer, not through a
	 * return value.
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
		temperatureLabel = new JLabel("Temperatur:");
		// The placeholder stays until the first event, so it tells the user that no value has been
		// received yet.
		temperatureTF = new JTextField("unbekannt");
		temperatureTF.setEditable(false);

		refreshButton = new JButton("aktualisieren");
		refreshButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent evt)
			{
				refresh();
			}
		});

		temperatureObserver = new Observer<TemperatureSensor.Event>()
		{

			@Override
			public void notify(Observable<? extends TemperatureSensor.Event> sender,
					TemperatureSensor.Event event, Filter filter)
			{
				temperature = event.getTemperature();
				// Float.toString renders 21.5 as "21.5", with no unit appended.
				temperatureTF.setText(Float.toString(temperature));
			}
			
		};
		// The observer is registered before the request at the end of initialize, so an event sent
		// in answer to that request can reach the field.
		getDevice().getDevice().addObserver(temperatureObserver);

		// data layout
		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		// Horizontally, the label and field share a row, and the field stretches up to
		// Short.MAX_VALUE to fill the width. The refresh button is centred below that row.
		layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(layout.createSequentialGroup().addContainerGap().addGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER).addGroup(layout.createSequentialGroup().addComponent(temperatureLabel).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(temperatureTF, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)).addComponent(refreshButton)).addContainerGap()));
		// Vertically, the label and field align on their text baseline, and the button follows
		// below them with a related gap.
		layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(layout.createSequentialGroup().addContainerGap().addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(temperatureLabel).addComponent(temperatureTF, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(refreshButton).addContainerGap()));

		// get temperature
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
		// After removal the field keeps showing the last value but is no longer updated.
		getDevice().getDevice().removeObserver(temperatureObserver);
	}

}
