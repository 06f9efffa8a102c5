/*
 * Drives the tuplespace browser GUI against a SimpleTuplespace published on socket port 23121 and
 * reached through a client proxy. Private fields of the panel are read through reflection. Button
 * clicks and list selection run on the Swing event thread through invokeAndWait, so each step
 * finishes before the next assertion. The test scans with a pattern, writes a tuple from the text
 * field, selects it in the list and deletes it. Afterwards it checks the space directly through
 * the proxy.
 */
package de.milaro.core.tuplespace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import de.milaro.core.base.abstracttree.parser.SExpressionParser;
import de.milaro.core.gui.device.StaticDevice;
import de.milaro.core.pojop.NetworkPublisher;
import de.milaro.core.pojop.NetworkPublisherClient;
import de.milaro.core.pojop.PublisherClientProxy;
import de.milaro.core.pojop.server.Server;
import de.milaro.core.tuplespace.gui.ControlComponent;
import de.milaro.core.tuplespace.gui.TuplespacePanel;
import de.milaro.services.simpletuplespace.SimpleTuplespace;

import java.awt.event.MouseEvent;
import java.lang.reflect.Field;

import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class TuplespaceBrowserTest {

	private static Object field(Object o, String name) throws Exception {
		// getDeclaredField looks only at the object's own class, not its superclasses, and throws
		// NoSuchFieldException if the name is absent.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	private static void onEDT(final Runnable r) throws Exception {
		// invokeAndWait blocks until r has run on the event thread and wraps any exception r
		// throws in InvocationTargetException; it must not be called from the event thread itself.
		SwingUtilities.invokeAndWait(r);
	}

	@Test(timeout = 30000)
	public void browserScansWritesSelectsAndDeletes() throws Exception {
		Server server = new NetworkPublisher(new SimpleTuplespace(), "space").publish(NetworkPublisher.ServerType.Socket, 23121);
		NetworkPublisherClient client = new NetworkPublisherClient("127.0.0.1", 23121);
		try {
			Tuplespace space = PublisherClientProxy.createProxy(Tuplespace.class, client);
			space.write(SExpressionParser.parseUTF8("(note \"kept\")"));
			// "(other 1)" does not match the pattern "(note ?)" set below, so the scan shows only
			// "(note \"kept\")" plus the tuple written through the GUI.
			space.write(SExpressionParser.parseUTF8("(other 1)"));
			ControlComponent component = new ControlComponent();
			component.initialize(new StaticDevice<Tuplespace>(space, "space"), null);
			final JPanel browser = component.getControlPanel();
			final TuplespacePanel tuples = (TuplespacePanel) field(browser, "panel_tuple");
			final JList list = (JList) field(tuples, "list_tuples");

			// scan with a pattern, then write a tuple through the text field
			((JTextField) field(browser, "commandPattern")).setText("(note ?)");
			onEDT(new Runnable() {
				public void run() {
					try {
						((JButton) field(browser, "startScanButton")).doClick();
						((JTextField) field(browser, "selectedTuple")).setText("(note \"a b\")");
						((JButton) field(browser, "writeButton")).doClick();
					} catch (Exception e) {
						// Runnable.run cannot throw checked reflection exceptions, so they are
						// wrapped and reach the test through invokeAndWait.
						throw new RuntimeException(e);
					}
				}
			});
			// Waits until the panel shows the kept tuple and the written one; the pause after it
			// lets late updates arrive, so the size check below would catch an extra entry.
			while (tuples.getTupleCount() != 2)
				Thread.sleep(50);
			Thread.sleep(200);
			assertEquals(2, tuples.getTuples().size());

			// selecting the new tuple puts it into the text field; delete takes it
			onEDT(new Runnable() {
				public void run() {
					// Index 1 is taken to be the newly written tuple, the second one to reach the
					// panel.
					list.setSelectedValue(tuples.getTuples().get(1), false);
					// The click is dispatched so that the list's mouse handling copies the
					// selected tuple into the text field.
					list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON1));
				}
			});
			JTextField selected = (JTextField) field(browser, "selectedTuple");
			assertEquals("(note \"a b\")", selected.getText());
			onEDT(new Runnable() {
				public void run() {
					try {
						((JButton) field(browser, "deleteButton")).doClick();
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				}
			});
			assertNull(space.readIfExists(SExpressionParser.parseUTF8("(note \"a b\")")));
			// With the new tuple taken, a scan without a pattern should find only "(note
			// \"kept\")" and "(other 1)".
			assertEquals(2, space.scan().size());
		} finally {
			client.close();
			server.stopListening();
			server.stopAllClients();
		}
	}
}
