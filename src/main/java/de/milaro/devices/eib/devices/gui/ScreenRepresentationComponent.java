/*
 * Draws a screen device as one of three images picked from the last reported position, or as a
 * question mark while no position is known. A double click in the top or bottom band of the
 * component moves the screen. initialize registers an observer on the device, loads the images,
 * adds the mouse listener and then asks the device for its status; the observer stores each
 * reported position and repaints. A GUI event reporting a live connection repeats the status
 * request, and close removes the observer. Each command and status request is wrapped in
 * tryEnsureAvailability and releaseAvailability and is skipped when availability is not granted.
 */
package de.milaro.devices.eib.devices.gui;

import de.milaro.core.base.event.Observable;
import de.milaro.core.base.event.Observer;
import de.milaro.core.base.filter.Filter;
import de.milaro.core.base.type.Position;
import de.milaro.core.gui.impl.AbstractRepresentationComponent;
import de.milaro.core.gui.impl.event.ConnectionStatusEvent;
import de.milaro.core.gui.interfaces.event.GUIEvent;
import de.milaro.devices.eib.devices.Screen;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;

/**
 * Representation component for a screen
 */
public class ScreenRepresentationComponent extends AbstractRepresentationComponent<Screen>
{

	private static final long serialVersionUID = 1221600595325259340L;

	/**
	 * Each image stays null when its resource is missing or unreadable; initialize logs the
	 * failure and carries on.
	 */
	private Image imgUp;
	private Image imgMiddle;
	private Image imgDown;

	/**
	 * This field starts at NaN, so until the first event arrives the question mark is painted
	 * rather than an image.
	 */
	double screenPosition = Double.NaN;

	/**
	 * Kept so close can remove the same observer instance that initialize registered.
	 */
	private Observer<Screen.Event> screenObserver;

	public ScreenRepresentationComponent()
	{

		super(100, Screen.class, "Screen");
	}

	@Override
	public void paintComponent(Graphics g)
	{
		super.paintComponent(g);

		Dimension dim = getSize();

		if (!Double.isNaN(screenPosition))
		{

			Image img;

			// The position is treated as a fraction. 0 or below picks the up image, 1 or above
			// picks the down image, and anything between, such as 0.4, picks the middle image.
			if (screenPosition <= 0)
				img = imgUp;
			else if (screenPosition >= 1)
				img = imgDown;
			else
				img = imgMiddle;

			g.drawImage(img, 0, 0, dim.width, dim.height, null);

		}

		// no screen position known -> paint question mark
		if (Double.isNaN(screenPosition))
		{
			// drawString places the text's baseline start at the centre point, so the mark sits
			// slightly right of and above the exact middle.
			g.drawString("?", (int) (0.5F * dim.width), (int) (0.5F * dim.height));
		}
	}

	@Override
	public Position getRepresentationDimension()
	{
		return new Position(0.64, 0.64);
	}

	@Override
	public void initialize()
	{

		// The observer is assigned to the field inside the call, so close can later pass the same
		// instance to removeObserver.
		getDevice().getDevice().addObserver(screenObserver = new Observer<Screen.Event>()
		{

			@Override
			public void notify(Observable<? extends Screen.Event> sender, Screen.Event event, Filter filter)
			{
				// The displayed image changes only here, when the device reports a position, and
				// not when a click sends a command.
				screenPosition = event.getScreenPosition();
				repaint();
			}
			
		});

		// Each image is loaded in its own try, so a missing one does not stop the others. A null
		// URL from getResource is turned into an IOException so it shares the logging path.
		try
		{
			URL imgUpURL = getClass().getResource("VDUp.gif");
			if (imgUpURL == null)
				throw new IOException();

			imgUp = ImageIO.read(imgUpURL);
		} catch (IOException e)
		{
			System.err.println("cannot load VD up image");
			e.printStackTrace();
		}

		try
		{
			URL imgDownURL = getClass().getResource("VDDown.gif");
			if (imgDownURL == null)
				throw new IOException();

			imgDown = ImageIO.read(imgDownURL);
		} catch (IOException e)
		{
			System.err.println("cannot load VD down image");
			e.printStackTrace();
		}

		try
		{
			URL imgMiddleURL = getClass().getResource("VDMiddle.gif");
			if (imgMiddleURL == null)
				throw new IOException();

			imgMiddle = ImageIO.read(imgMiddleURL);
		} catch (IOException e)
		{
			System.err.println("cannot load VD middle image");
			e.printStackTrace();
		}

		addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent mouseEvent)
			{
				if (mouseEvent.getClickCount() == 2)
				{
					// Only the outer 30 percent bands react. With a height of 200, y of 140 or
					// more moves the screen down, y of 60 or less moves it up, and a double click
					// between them does nothing.
					if (mouseEvent.getY() >= 0.7 * getSize().height)
					{
						// Availability is released right after the command is sent, and no command
						// is sent when it cannot be obtained.
						if (getDevice().tryEnsureAvailability())
						{
							getDevice().getDevice().moveToBottomPosition();
							getDevice().releaseAvailability();
						}
					}
					else if (mouseEvent.getY() <= 0.3 * getSize().height)
					{
						if (getDevice().tryEnsureAvailability())
						{
							getDevice().getDevice().moveToTopPosition();
							getDevice().releaseAvailability();
						}
					}
				}
			}
		});

		// get screen position
		refresh();
	}

	@Override
	public void notify(Observable<? extends GUIEvent> sender, GUIEvent event, Filter filter)
	{
		// Only a connect event triggers a request, so the component reads the current position
		// again once a connection is up.
		if (event instanceof ConnectionStatusEvent && ((ConnectionStatusEvent) event).isConnected())
		{
			refresh();
		}
	}
	
	/**
	 * Nothing is read back here. The painted state changes only when the observer later receives
	 * an event.
	 */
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
		// removeObserver with an unregistered or null observer.
		if (screenObserver != null)
		{
			getDevice().getDevice().removeObserver(screenObserver);
			screenObserver = null;
		}
	}

}
