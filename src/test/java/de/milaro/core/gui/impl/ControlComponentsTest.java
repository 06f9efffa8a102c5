/*
 * Drives the simple and default control components the way a user would, on simulated lamp and
 * screen devices, and checks both the device state and what the panels show. Helpers search the
 * component tree: findAll collects every descendant of a class. button, parameter and result use
 * it to locate a method's button, its first parameter field and the read-only result field. A last
 * test checks that a background image named in the device properties leads to a repaint of the
 * component.
 */
package de.milaro.core.gui.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.base.cache.ClassDescriptorCache;
import de.milaro.core.base.type.PropertyMap;
import de.milaro.core.gui.device.StaticDevice;
import de.milaro.devices.eib.devices.Lamp;
import de.milaro.meta.fakelab.SimpleLamp;
import de.milaro.meta.fakelab.SimpleScreen;

import java.awt.Component;
import java.awt.Container;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The simple and default control components call methods of a simulated device with
 * S-expression arguments and show results, properties and events.
 */
public class ControlComponentsTest {

	/**
	 * Depth-first: a match is added before its own children are searched. Matches accumulate in
	 * the caller's list, which is also returned, so a fresh list is passed on each top-level call.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Component> List<T> findAll(Container c, Class<T> clazz, List<T> result) {
		for (Component child : c.getComponents()) {
			if (clazz.isInstance(child)) {
				result.add((T) child);
			}
			if (child instanceof Container) {
				findAll((Container) child, clazz, result);
			}
		}
		return result;
	}

	/**
	 * Returns the first button whose text equals the method name exactly, failing the test if
	 * there is none.
	 */
	private static JButton button(Container c, String text) {
		for (JButton b : findAll(c, JButton.class, new ArrayList<JButton>())) {
			if (text.equals(b.getText())) {
				return b;
			}
		}
		throw new AssertionError("no button " + text);
	}

	/** the parameter fields sit in the panel right after the method's button */
	private static JTextField parameter(JButton b) {
		// Taking index i + 1 casts that next sibling to a Container; the first text field found
		// inside it is the first parameter.
		Container methods = b.getParent();
		for (int i = 0; i < methods.getComponentCount(); i++) {
			if (methods.getComponent(i) == b) {
				return findAll((Container) methods.getComponent(i + 1), JTextField.class, new ArrayList<JTextField>()).get(0);
			}
		}
		throw new AssertionError();
	}

	/**
	 * The result field is recognised as the first read-only text field in depth-first order, which
	 * skips the editable parameter fields.
	 */
	private static JTextField result(Container c) {
		for (JTextField f : findAll(c, JTextField.class, new ArrayList<JTextField>())) {
			if (!f.isEditable()) {
				return f;
			}
		}
		throw new AssertionError("no result field");
	}

	@Test
	public void simpleControlComponentCallsMethods() {
		SimpleLamp lamp = new SimpleLamp();
		SimpleControlComponent control = new SimpleControlComponent();
		control.initialize(new StaticDevice<Object>(lamp, "lamp"), getClass().getClassLoader());

		JButton setDim = button(control, "setDimValue");
		// The text is parsed as an S-expression, so 0.5 reaches setDimValue as a number. Dimming
		// also switches the lamp on, as the power assertion expects.
		parameter(setDim).setText("0.5");
		setDim.doClick();
		assertEquals("true", result(control).getText());
		assertEquals(0.5f, lamp.getDimValue(), 0f);
		assertTrue(lamp.getPowerStatus());

		// The unclosed parenthesis makes parsing fail, and the component shows an #ERROR text
		// instead of throwing.
		parameter(setDim).setText("(0.5");
		setDim.doClick();
		assertEquals("#ERROR: can not parse S-Expression of parameter dimValue", result(control).getText());

		SimpleControlComponent screenControl = new SimpleControlComponent();
		screenControl.initialize(new StaticDevice<Object>(new SimpleScreen(), "screen"), getClass().getClassLoader());
		JButton move = button(screenControl, "moveToPosition");
		// Here the argument parses but the call itself fails, which gives a different error text.
		parameter(move).setText("0.5");
		move.doClick();
		assertEquals("#ERROR: Exception while calling the method", result(screenControl).getText());
	}

	@Test
	public void defaultControlComponentShowsPropertiesEventsAndResults() throws Exception {
		SimpleLamp lamp = new SimpleLamp();
		final DefaultControlComponent control = new DefaultControlComponent();
		control.initialize(new StaticDevice<Object>(lamp, "lamp"), getClass().getClassLoader());

		// the panel without an interface takes a whole call
		JButton invoke = button(control, "invoke");
		findAll(invoke.getParent(), JTextField.class, new ArrayList<JTextField>()).get(0).setText("(setDimValue 0.25)");
		invoke.doClick();
		assertEquals("true", result(control).getText());
		assertEquals(0.25f, lamp.getDimValue(), 0f);

		// events of the device are listed and the properties of the chosen interface follow them
		final JComboBox<?> interfaces = findAll(control, JComboBox.class, new ArrayList<JComboBox>()).get(0);
		// The selection changes on the event dispatch thread, and invokeAndWait returns only after
		// that change has been handled.
		SwingUtilities.invokeAndWait(new Runnable() {
			@Override
			public void run() {
				interfaces.setSelectedItem(ClassDescriptorCache.getClassDescriptor(Lamp.class).getType().getAbstractName());
			}
		});
		lamp.setPowerStatus(false);
		JTable events = null;
		JTable properties = null;
		for (JTable t : findAll(control, JTable.class, new ArrayList<JTable>())) {
			// The event table is the one whose first column is named Time; the other table holds
			// the properties.
			if ("Time".equals(t.getModel().getColumnName(0))) {
				events = t;
			} else {
				properties = t;
			}
		}
		// switching on by dimming and switching off each fire a power and a dim event
		assertEquals(4, events.getModel().getRowCount());
		assertTrue(events.getModel().getValueAt(3, 1).toString().startsWith("DeviceEvent: "));
		String dim = null;
		for (int row = 0; row < properties.getModel().getRowCount(); row++) {
			if ("getDimValue".equals(properties.getModel().getValueAt(row, 0))) {
				dim = (String) properties.getModel().getValueAt(row, 1);
			}
		}
		// After switching off, the property table shows the dim value 0 as the S-expression 0f.
		assertEquals("0f", dim);
	}

	@Test(timeout = 30000)
	public void loadedBackgroundImageIsRepainted() throws Exception {
		File png = File.createTempFile("background", ".png");
		png.deleteOnExit();
		ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", png);
		PropertyMap properties = new PropertyMap();
		// The property value is the image file's URL as a string tree.
		properties.put("control-background-image", Tree.fromObject(png.toURI().toURL().toString()));
		final List<Component> repainted = new ArrayList<Component>();
		// Records every component marked dirty, so the test can tell whether control was asked to
		// repaint.
		SwingUtilities.invokeAndWait(() -> RepaintManager.setCurrentManager(new RepaintManager() {
			@Override
			public void addDirtyRegion(JComponent c, int x, int y, int w, int h) {
				repainted.add(c);
				super.addDirtyRegion(c, x, y, w, h);
			}
		}));
		SimpleControlComponent control = new SimpleControlComponent();
		try {
			// the image is read on the dispatch thread after initialize
			SwingUtilities.invokeAndWait(() -> {
				control.initialize(new StaticDevice<Object>(new SimpleLamp(), "lamp", properties), getClass().getClassLoader());
				// Clearing right after initialize leaves only repaints queued later, such as the
				// one after the image is read.
				repainted.clear();
			});
			// An empty task queued behind the work initialize posted; when it has run, the tasks
			// queued before it on the dispatch thread have run too.
			SwingUtilities.invokeAndWait(() -> {
			});
			assertTrue(repainted.contains(control));
		} finally {
			// Passing null restores Swing's default repaint manager for the other tests.
			SwingUtilities.invokeAndWait(() -> RepaintManager.setCurrentManager(null));
		}
	}
}
