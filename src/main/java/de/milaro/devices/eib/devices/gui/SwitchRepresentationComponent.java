/*
 * Draws a switch as an on, off or uninitialized image and toggles it on a double click. initialize
 * clears the known state, registers an observer that records the switch state from SwitchPressed
 * events, loads the images, adds the mouse listener and asks the device for its status. A GUI
 * event reporting a live connection repeats the status request, and close removes the observer.
 */
package de.milaro.devices.eib.devices.gui;

import de.milaro.core.base.event.Observable;
import de.milaro.core.base.event.Observer;
import de.milaro.core.base.filter.Filter;
import de.milaro.core.base.type.Position;
import de.milaro.core.gui.impl.AbstractRepresentationComponent;
import de.milaro.core.gui.impl.event.ConnectionStatusEvent;
import de.milaro.core.gui.interfaces.event.GUIEvent;
import de.milaro.devices.eib.devices.Switch;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;

/**
 * Representation component for a switch
 */
public class SwitchRepresentationComponent extends AbstractRepresentationComponent<Switch>
{

	private Image imgOn;
	private Image imgOff;
	private Image imgUninited;

	/**
	 * isOn is meaningful only once isOnInitialized is true. Until the first SwitchPressed event
	 * arrives, the uninitialized image is painted and clicks send nothing.
	 */
	boolean isOn;
	boolean isOnInitialized;

	private Observer<Switch.Event> switchObserver;

	public SwitchRepresentationComponent()
	{
		super(100, Switch.class, "Switch");
	}

	@Override
	public void paintComponent(Graphics g)
	{
		super.paintComponent(g);

		Dimension dim = getSize();

		Image img;
		if (isOnInitialized)
			img = isOn ? imgOn : imgOff;
		else
			img = imgUninited;

		g.drawImage(img, 0, 0, dim.width, dim.height, null);
	}

	@Override
	public Position getRepresentationDimension()
	{
		return new Position(0.15, 0.15);
	}

	/**
	 * Returns the image, or null after logging when the resource is missing or cannot be read, so
	 * one failed image does not stop the others from loading.
	 */
	private Image loadImage(String file)
	{
		try
		{
			URL imgURL = getClass().getResource(file);
			if (imgURL == null)
				throw new IOException("Resource " + file + " not found");

			return ImageIO.read(imgURL);
		} catch (IOException e)
		{
			System.err.println("cannot load switch image");
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public void initialize()
	{
		isOnInitialized = false;
		// Non-opaque, so Swing paints the parent behind the component and transparent parts of the
		// images show it.
		setOpaque(false);

		getDevice().getDevice().addObserver(switchObserver = new Observer<Switch.Event>()
		{

			@Override
			public void notify(Observable<? extends Switch.Event> sender, Switch.Event event, Filter filter)
			{
				// Events of any other type leave the stored state and the picture unchanged.
				if (event.getEventType() != Switch.Event.Type.SwitchPressed)
					return;

				isOn = event.isSwitchedOn();
				isOnInitialized = true;

				repaint();
			}
			
		});

		imgOn = loadImage("SwitchOn.png");
		imgOff = loadImage("SwitchOff.png");
		imgUninited = loadImage("SwitchUninit.png");

		addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent mouseEvent)
			{
				if (mouseEvent.getClickCount() != 2)
					return;

				if (getDevice().tryEnsureAvailability())
				{
					// Sends the opposite of the last reported state; when isOn is true, false is
					// sent. The picture changes only once the device reports back through the
					// observer.
					if (isOnInitialized)
						getDevice().getDevice().simulateSwitchPress(!isOn);

					// Availability is released even when no press was sent because the state was
					// still unknown.
					getDevice().releaseAvailability();
				}
			}
		});

		// get status
		refresh();
	}

	@Override
	public void notify(Observable<? extends GUIEvent> sender,
			GUIEvent event, Filter filter)
	{
		// Only a connect event triggers a request, so the state is read again once a connection is
		// up.
		if (event instanceof ConnectionStatusEvent && ((ConnectionStatusEvent) event).isConnected())
		{
			refresh();
		}
	}
	
	private void refresh()
	{
		if (getDevice().tryEnsureAvailability())
		{
			getDevice().getDevice().refreshStatus();
			getDevice().releaseAvailability();
		}
	}

	@Override
	public void close()
	{
		// The null check and the reset let close run twice, or before initialize, without calling
		// removeObserver on a null observer.
		if (switchObserver != null)
		{
			getDevice().getDevice().removeObserver(switchObserver);
			switchObserver = null;
		}
	}

}
