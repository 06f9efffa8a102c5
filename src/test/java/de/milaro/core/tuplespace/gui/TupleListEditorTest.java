/*
 * Runs a TupleListEditor on the Swing event thread against a SimpleTuplespace. It writes two
 * tuples to a temporary file, puts the file's URI into the editor's URL field, and presses the
 * load and send buttons through reflection. It then checks that the space holds both tuples,
 * including the one whose quoted string contains a space.
 */
package de.milaro.core.tuplespace.gui;

import static org.junit.Assert.assertEquals;

import de.milaro.core.base.abstracttree.parser.SExpressionParser;
import de.milaro.core.gui.device.StaticDevice;
import de.milaro.core.tuplespace.Tuplespace;
import de.milaro.services.simpletuplespace.SimpleTuplespace;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.lang.reflect.Field;

import javax.swing.JButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Test;

/** Needs a display (e.g. xvfb-run); skipped when headless. */
public class TupleListEditorTest {

	/**
	 * getDeclaredField searches only the runtime class itself, so a field declared in a superclass
	 * throws NoSuchFieldException; setAccessible is what allows reading a private field.
	 */
	private static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	@Test(timeout = 20000)
	public void tupleListLoadedFromAFileIsSentToTheSpace() throws Exception {
		// Assume makes JUnit skip the test rather than fail it when the environment has no
		// display.
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		final File file = File.createTempFile("tuples", ".txt");
		file.deleteOnExit();
		try (Writer w = new FileWriter(file)) {
			w.write("(lamp on)\n(note \"a b\")\n");
		}
		final SimpleTuplespace space = new SimpleTuplespace();
		// A one-element array lets the anonymous Runnable store the editor, since a captured local
		// must be effectively final.
		final TupleListEditor[] editor = new TupleListEditor[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				try {
					editor[0] = new TupleListEditor("list", new TupleListEditor.TupleList(), new StaticDevice<Tuplespace>(space, "space"));
					((JTextField) field(editor[0], "text_URL")).setText(file.toURI().toString());
					((JButton) field(editor[0], "button_loadURL")).doClick();
					((JButton) field(editor[0], "button_send")).doClick();
				} catch (Exception e) {
					// invokeAndWait hands this to the test thread wrapped in an
					// InvocationTargetException, so any failed lookup or click fails the test.
					throw new RuntimeException(e);
				} finally {
					// Disposal runs even when a click throws; the null check covers a constructor
					// that threw before the editor was assigned.
					if (editor[0] != null)
						editor[0].dispose();
				}
			}
		});
		assertEquals(2, space.scan().size());
		// readIfExists with the template (note ?) must return a tuple equal to a freshly parsed
		// (note "a b"), so the quoted "a b" survived loading as a single value.
		assertEquals(SExpressionParser.parseUTF8("(note \"a b\")"), space.readIfExists(SExpressionParser.parseUTF8("(note ?)")));
	}
}
