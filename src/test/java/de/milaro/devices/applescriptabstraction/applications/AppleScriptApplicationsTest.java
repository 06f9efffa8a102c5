/*
 * Exercises SkimImpl, SystemUtilitiesImpl and SwitchResXImpl end to end through AppleScriptEngine.
 * The tests cover document paging and window geometry, the interaction-mode rule, and the
 * exceptions for a missing file, paging past the end, an unknown document, an unknown mode and an
 * unknown window. They also cover process and window queries, switching display sets by ID, and
 * refusal of an application that is not installed. Each test builds its own implementation object,
 * and PDF inputs come from a TemporaryFolder that JUnit recreates for every test.
 */
package de.milaro.devices.applescriptabstraction.applications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.milaro.devices.applescriptabstraction.AppleScriptEngine;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.script.ScriptException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * SkimImpl, SystemUtilitiesImpl and SwitchResXImpl through the stand-in AppleScript engine of stubs/applescript.
 */
public class AppleScriptApplicationsTest {

	/**
	 * JUnit creates a fresh folder before each test and deletes it afterwards, so file names only
	 * need to be unique within one test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** a PDF file with the given number of pages */
	private File pdf(String name, int pages) throws Exception {
		// Object 1 is the catalog and object 2 the page tree whose /Count states the page count;
		// pages then take objects 3 to pages + 2, so pages = 3 gives objects 3, 4 and 5.
		StringBuilder sb = new StringBuilder("%PDF-1.4\n1 0 obj\n<< /Type /Catalog /Pages 2 0 R >>\nendobj\n");
		sb.append("2 0 obj\n<< /Type /Pages /Count ").append(pages).append(" >>\nendobj\n");
		for (int i = 0; i < pages; i++)
			sb.append(i + 3).append(" 0 obj\n<< /Type /Page /Parent 2 0 R >>\nendobj\n");
		sb.append("%%EOF\n");
		File f = folder.newFile(name);
		// ISO-8859-1 maps each character to one byte, so the ASCII text is written exactly as
		// built.
		Files.write(f.toPath(), sb.toString().getBytes(StandardCharsets.ISO_8859_1));
		return f;
	}

	@Test
	public void skimDocumentPagesModeAndWindow() throws Exception {
		File talk = pdf("talk.pdf", 3);
		SkimImpl skim = new SkimImpl();
		// openDocument returns the document's ID, and getOpenDocuments maps the absolute path to
		// that ID, so the lookup uses getAbsolutePath even though a plain path was passed in.
		String id = skim.openDocument(talk.getPath());
		assertEquals(id, skim.getOpenDocuments().get(talk.getAbsolutePath()));
		assertEquals(3, skim.getNumberOfPages(id));
		// Page indices start at 1, and forward and backward return the new index: 2 goes to 3 and
		// back to 2.
		assertEquals(1, skim.getCurrentPageIndex(id));
		assertEquals(2, skim.setCurrentPageIndex(id, 2));
		assertEquals(3, skim.forward(id));
		assertEquals(2, skim.backward(id));

		skim.setBounds(id, 50, 60, 500, 400);
		assertEquals(new Rectangle(50, 60, 500, 400), skim.getBounds(id));
		skim.setSize(id, 800, 600);
		// setSize keeps the position set before it, so the bounds become 50, 60 with the new size
		// of 800 by 600.
		assertTrue(skim.isBounds(id, 50, 60, 800, 600));
		skim.setPosition(id, 10, 20);
		assertEquals(new Point(10, 20), skim.getPosition(id));
		assertEquals(new Dimension(800, 600), skim.getSize(id));

		skim.setFocussed(id);
		assertTrue(skim.isFocussed(id));
		skim.raiseWindow(id);
		assertEquals("talk.pdf", skim.getWindowName(id));
		skim.setInteractionMode(id, Skim.PRESENTATION_INTERACTION_MODE);
		assertTrue(skim.isInteractionMode(id, Skim.PRESENTATION_INTERACTION_MODE));
		// In presentation mode a geometry change must throw IllegalStateException; the mode is set
		// back to normal at the end of the test.
		try {
			skim.setBounds(id, 0, 0, 100, 100);
			fail("bounds changed outside normal mode");
		} catch (IllegalStateException e) {
			// expected
		}
		skim.setInteractionMode(id, Skim.NORMAL_INTERACTION_MODE);
	}

	@Test
	public void skimErrorPaths() throws Exception {
		SkimImpl skim = new SkimImpl();
		try {
			skim.openDocument(new File(folder.getRoot(), "missing.pdf").getPath());
			fail("missing file opened");
		} catch (FileNotFoundException e) {
			// expected
		}
		// A one-page document is already on its last page, so forward must fail with a
		// ScriptException.
		String id = skim.openDocument(pdf("one.pdf", 1).getPath());
		try {
			skim.forward(id);
			fail("went past the last page");
		} catch (ScriptException e) {
			// expected
		}
		try {
			// A document ID that is not open yields no return value from the engine, which
			// surfaces as NoReturnValue.
			skim.getNumberOfPages("Macintosh HD:no:such.pdf");
			fail("a page count for a document that is not open");
		} catch (AppleScriptEngine.NoReturnValue e) {
			// expected
		}
		try {
			// Only the Skim mode constants are accepted; any other string must throw
			// IllegalArgumentException.
			skim.setInteractionMode(id, "slide mode");
			fail("unknown interaction mode accepted");
		} catch (IllegalArgumentException e) {
			// expected
		}
	}

	@Test
	public void systemUtilitiesWindows() throws Exception {
		SystemUtilitiesImpl system = new SystemUtilitiesImpl();
		assertTrue(system.getProcessNames().contains("Finder"));
		// the SwitchResX daemon runs in the background only
		assertFalse(system.getProcessNames().contains("SwitchResX Daemon"));
		// The window name comes from the user.name system property and must be among the windows
		// listed for the process.
		String window = System.getProperty("user.name");
		assertTrue(system.getWindowNames("Finder").contains(window));

		system.setPosition("Finder", window, 30, 40);
		assertTrue(system.isPosition("Finder", window, 30, 40));
		system.setSize("Finder", window, 640, 480);
		assertEquals(new Dimension(640, 480), system.getSize("Finder", window));
		system.setBounds("Finder", window, 1, 2, 300, 200);
		assertEquals(new Rectangle(1, 2, 300, 200), system.getBounds("Finder", window));
		assertTrue(system.isBounds("Finder", window, 1, 2, 300, 200));
		system.minimizeWindow("Finder", window);
		system.raiseWindow("Finder", window);
		try {
			system.getPosition("Finder", "no such window");
			fail("position of a window that does not exist");
		} catch (AppleScriptEngine.NoReturnValue e) {
			// expected
		}
	}

	@Test
	public void switchResXDisplaySets() throws Exception {
		SwitchResXImpl switchResX = new SwitchResXImpl();
		// The argument is a display-set ID; the getter reports the ID of the set that is currently
		// active.
		switchResX.setNumberOfExternalDisplays(2);
		assertEquals(2, switchResX.getNumberOfExternalDisplays());
		// no display set has the ID 7, so the active one stays
		switchResX.setNumberOfExternalDisplays(7);
		assertEquals(2, switchResX.getNumberOfExternalDisplays());
		switchResX.setNumberOfExternalDisplays(0);
		assertEquals(0, switchResX.getNumberOfExternalDisplays());
	}

	@Test(expected = IllegalStateException.class)
	public void missingApplicationIsRefused() throws Exception {
		new AppleScriptEngine("org.example.not-installed");
	}
}
