/*
 * Shows a single repaint button whose mouse click sends a PDGUIEvent with the Repaint message
 * through the inherited fireEvent. Its own notify ignores other event types, takes no action on
 * Repaint and logs a warning for any other message.
 */
package de.milaro.utilities.pds.gui;

import de.milaro.core.base.event.Observable;
import de.milaro.core.base.filter.Filter;
import de.milaro.core.gui.impl.AbstractControlComponent;
import de.milaro.core.gui.interfaces.event.GUIEvent;
import de.milaro.utilities.pds.PD;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PDControlComponent extends AbstractControlComponent<PD<double[]>> {

	private final static Logger LOGGER = LogManager.getLogger(PDControlComponent.class);

	public PDControlComponent() {
		super(50l, PD.class, "Probability Density Control");
	}

	@Override
	public void close() {
	}

	@Override
	public void initialize() {
		final JButton repaint = new JButton("repaint");

		// A MouseAdapter reacts only to mouse clicks, so activating the button from the keyboard
		// sends nothing.
		repaint.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				fireEvent(new PDGUIEvent(PDGUIEvent.Message.Repaint));

			}

		});

		add(repaint);

	}

	@Override
	public void notify(Observable<? extends GUIEvent> sender, GUIEvent event, Filter filter) {
		if (!(event instanceof PDGUIEvent))
			return;

		PDGUIEvent event2 = (PDGUIEvent) event;

		switch (event2.getMessage()) {
		case Repaint:
			break;

		default:
			LOGGER.warn("Type unhandled: " + event2.getMessage());
		}

	}
}
