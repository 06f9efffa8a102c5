/*
 * Draws a user in the lab GUI as the image "user.png", loaded next to this class and stretched to
 * the component's current width and height. initialize must run before painting so that the image
 * is loaded. The component reports a fixed size of 0.4 by 0.4 and turns off opacity so that areas
 * the image leaves transparent show what lies beneath.
 */
package de.milaro.devices.user.labgui;

import de.milaro.core.base.event.Observable;
import de.milaro.core.base.filter.Filter;
import de.milaro.core.base.type.Position;
import de.milaro.core.gui.impl.AbstractRepresentationComponent;
import de.milaro.core.gui.interfaces.event.GUIEvent;
import de.milaro.devices.user.User;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UserRepresentationComponent extends AbstractRepresentationComponent<User> {

	private static final long serialVersionUID = -7793144142795869250L;

	public UserRepresentationComponent() {
		super(100L, User.class, "UserRepresentationPanel");
	}

	private Image userImage;
	
	private static final Logger LOGGER = LogManager
			.getLogger(UserRepresentationComponent.class);

	@Override
	public Position getRepresentationDimension() {
		return new Position(0.4, 0.4);
	}

	@Override
	public void notify(Observable<? extends GUIEvent> sender, GUIEvent event,
			Filter filter) {

	}

	@Override
	public void initialize() {
		try {
			// If reading fails with an IOException, the error is logged and userImage stays null.
			userImage = ImageIO.read(getClass().getResource("user.png"));
		} catch (IOException e) {
			LOGGER.error("Error while loading image.", e);
		}
			
		setOpaque(false);

	}

	@Override
	public void paint(Graphics g) {

		super.paint(g);
		Graphics2D g2d = (Graphics2D) g;
		// Scales the image to fill the whole component, so its proportions follow the component's
		// size, not the image's.
		g2d.drawImage(userImage, 0, 0, getWidth(), getHeight(), null);

	}

	@Override
	public void close() {

	}

}
