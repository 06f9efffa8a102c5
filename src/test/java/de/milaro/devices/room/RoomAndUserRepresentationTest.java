/*
 * Checks two drawing components. A room component is set up from an 8 by 6 room and a property map
 * whose background-image entry is a file URL to an all-red PNG. A user component is set up from a
 * user device. Each is painted into a 40 by 30 ARGB image, and single pixels are read back: red in
 * the room's middle, and for the user full alpha at (20, 20) and zero alpha at (1, 1).
 */
package de.milaro.devices.room;

import static org.junit.Assert.assertEquals;

import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.base.type.Position;
import de.milaro.core.base.type.PropertyMap;
import de.milaro.core.gui.device.StaticDevice;
import de.milaro.devices.room.gui.RoomRepresentationComponent;
import de.milaro.devices.user.User;
import de.milaro.devices.user.UserImpl;
import de.milaro.devices.user.labgui.UserRepresentationComponent;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The room's representation takes the room's size and draws its background-image property; the
 * user's representation draws the user image.
 */
public class RoomAndUserRepresentationTest {

	/**
	 * JUnit creates a fresh folder before the test and deletes it afterwards, so the PNG written
	 * below does not outlive the run.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Sizes the component to match the 40 by 30 image before painting, because a component of zero
	 * size draws nothing; pixel (20, 15) is therefore the centre.
	 */
	private static BufferedImage paint(javax.swing.JComponent c) {
		c.setSize(40, 30);
		BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_ARGB);
		c.paint(image.getGraphics());
		return image;
	}

	@Test
	public void roomDrawsBackgroundImageAndUserImage() throws Exception {
		File background = folder.newFile("floor.png");
		// A 4 by 3 image with every pixel red, so any spot of the room the background is drawn
		// onto should read red.
		BufferedImage floor = new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 4; x++) {
			for (int y = 0; y < 3; y++) {
				floor.setRGB(x, y, Color.RED.getRGB());
			}
		}
		ImageIO.write(floor, "png", background);

		PropertyMap properties = new PropertyMap();
		// The property value is the file's URL as a string, wrapped into a tree node.
		properties.put("background-image", Tree.fromObject(background.toURI().toURL().toString()));
		final RoomRepresentationComponent room = new RoomRepresentationComponent();
		room.initialize(new StaticDevice<Room>(new RoomImpl(8, 6), "room", properties), getClass().getClassLoader());
		// the image is read on the event thread
		SwingUtilities.invokeAndWait(new Runnable() {
			@Override
			public void run() {
			}
		});
		// The empty runnable above returns only after event-thread work queued before it has run,
		// so these checks see the loaded image; the dimension is the 8 by 6 given to RoomImpl.
		assertEquals(new Position(8, 6), room.getRepresentationDimension());
		assertEquals(Color.RED.getRGB(), paint(room).getRGB(20, 15));

		UserRepresentationComponent user = new UserRepresentationComponent();
		user.initialize(new StaticDevice<User>(new UserImpl("alice", new Position(1, 1), new Position(1, 0)), "user"),
				getClass().getClassLoader());
		// the user image is opaque in its middle and transparent in its corners
		BufferedImage drawn = paint(user);
		assertEquals(255, new Color(drawn.getRGB(20, 20), true).getAlpha());
		assertEquals(0, new Color(drawn.getRGB(1, 1), true).getAlpha());
	}
}
