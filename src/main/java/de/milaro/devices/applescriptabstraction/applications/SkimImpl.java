/*
 * Drives the Skim application by building AppleScript source as text and passing it to an
 * AppleScriptEngine created with Skim's bundle id. Each per-document method finds its target by
 * looping over Skim's documents or windows and comparing each document's file, as text, with the
 * documentID. That id must therefore be the text form returned by openDocument or held as a value
 * of getOpenDocuments. Setters that return a value run the change and then read the state back in
 * a second script. Size and position are derived from window bounds, and each change to them first
 * requires normal interaction mode.
 */
package de.milaro.devices.applescriptabstraction.applications;

import de.milaro.core.base.annotation.P;
import de.milaro.core.logging.BasicConfigurator;
import de.milaro.devices.applescriptabstraction.AppleScriptEngine;
import de.milaro.devices.applescriptabstraction.AppleScriptEngine.NoReturnValue;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.script.ScriptException;

public class SkimImpl implements Skim {

	private AppleScriptEngine ase;

	/**
	 * Filled by openDocument, mapping the requested filename to the id Skim returned; opening the
	 * same filename again replaces the entry.
	 */
	private final Map<String, String> documentIdMap = new HashMap<String, String>();

	public SkimImpl() throws ScriptException {
		final String skImId = "net.sourceforge.skim-app.skim";
		ase = new AppleScriptEngine(skImId);
	}

	/**
	 * Escapes backslashes and double quotes so the value can be placed inside an AppleScript string literal.
	 */
	private static String escape(String value) {
		// A null value comes back as null, and string concatenation in the script builders turns
		// it into the text null.
		if (value == null) {
			return null;
		}
		// Backslashes must be doubled before quotes are escaped: a"b becomes a\"b, but the reverse
		// order would double the new backslash to a\\"b and end the literal early.
		return value.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	/**
	 * Wraps a script fragment in a loop over all documents, running it with d bound to each
	 * document whose file, as text, equals documentID. With firstOnly, an exit line follows the
	 * fragment so the loop stops after the first match. When no document matches, nothing runs and
	 * the script yields no value.
	 */
	private String createScript4document(String documentID, String script, boolean firstOnly) {
		return "tell application \"Skim\" \n" + "  repeat with d in documents\n" + "    if file of d as string is \""
				+ escape(documentID) + "\" then\n" + "      " + script + "\n" + (firstOnly ? "exit\n" : "") + "    end if\n"
				+ "  end repeat\n" + "end tell";
	}

	/**
	 * Works like createScript4document but loops over windows, binding w and its document d. The
	 * try block makes AppleScript skip a window whose document or file cannot be read instead of
	 * aborting the whole loop.
	 */
	private String createScript4window(String documentID, String script, boolean firstOnly) {
		return "tell application \"Skim\" \n" + "  repeat with w in windows\n" + "    set d to document of w\n"
				+ "    try \n" + "      if file of d as string is \"" + escape(documentID) + "\" then\n" + "        " + script
				+ "\n" + (firstOnly ? "exit\n" : "") + "      end if\n" + "    end try\n" + "  end repeat\n"
				+ "end tell";
	}

@Override
	public String openDocument(String filename) throws ScriptException, FileNotFoundException,
	NoReturnValue {
		// Finder checks the POSIX path before Skim is asked to open it, so a missing file surfaces
		// as FileNotFoundException rather than as a script error.
		boolean fileExists = ase.eval2boolean("tell application \"Finder\" to exists \"" + escape(filename) + "\" as POSIX file");
		if (!fileExists) {
			throw new FileNotFoundException("I could not find the file " + filename);
		}
		// The returned id is the text form of the opened document's file, the same form the match
		// in createScript4document compares against.
		String script = "tell application \"Skim\" to file of (open \"" + escape(filename) + "\") as string ";
		String fileId = ase.eval2string(script);
		documentIdMap.put(filename, fileId);
		return fileId;
	}

	@Override
	public long getNumberOfPages(@P("documentID") String documentID) throws ScriptException, NoReturnValue {
		return ase.eval2long(createScript4document(documentID, "return count pages of d", true));
	}

	@Override
	public void revert(@P("documentID") String documentID) throws ScriptException {
		ase.eval(createScript4window(documentID, "revert w\n", true));
	}

	@Override
	public long getCurrentPageIndex(@P("documentID") String documentID) throws ScriptException, NoReturnValue {
		return ase.eval2long(createScript4document(documentID, "return index of current page of d", true));
	}

	@Override
	public long setCurrentPageIndex(@P("documentID") String documentID, @P("page index") long pageIndex) throws ScriptException,
	NoReturnValue {
		ase.eval(createScript4document(documentID, "tell d to go to page " + pageIndex, true));
		// The page is read back instead of returning pageIndex, so a request past the last page
		// returns the index Skim actually settled on.
		return getCurrentPageIndex(documentID);
	}

	@Override
	public long forward(@P("documentID") String documentID) throws ScriptException, NoReturnValue {
		// The target page is computed inside the script from the current page, so each move costs
		// two evaluations: the move and the read-back.
		ase.eval(createScript4document(documentID, "tell d to go to(page ((index of current page of d) + 1))", true));
		return getCurrentPageIndex(documentID);
	}

	@Override
	public long backward(@P("documentID") String documentID) throws ScriptException, NoReturnValue {
		// Going back from page 1 asks for page 0; the returned value is whatever index Skim
		// reports afterwards.
		ase
		.eval(createScript4document(documentID, "tell d to go to(page ((index of current page of d) - 1))", true));
		return getCurrentPageIndex(documentID);
	}

	@Override
	public void setBounds(@P("documentID") String documentID, @P("x-position") int x, @P("y-position") int y,
			@P("width") int w, @P("height") int h) throws ScriptException, NoReturnValue {
		// Every bounds change first spends one evaluation reading the mode; any mode other than
		// normal raises IllegalStateException before the window is touched.
		String im = getInteractionMode(documentID);
		if(!NORMAL_INTERACTION_MODE.equals(im)) {
			throw new IllegalStateException("The bounds should only be modified in normal mode (currently: "+im+")");
		}
		// AppleScript bounds are two corners, so width and height are converted: x=50, y=50,
		// w=500, h=500 becomes {50,50,550,550}.
		ase.eval(createScript4window(documentID, "set bounds of w to {" + x + "," + y + "," + (x + w) + "," + (y + h)
				+ "}", true));
	}

	@Override
	public Rectangle getBounds(@P("documentID") String documentID) throws ScriptException, NoReturnValue {
		String script = createScript4window(documentID, "return bounds of w", true);
		long[] ls = ase.eval2longs(script);

		// Reverses the conversion, so {50,50,550,550} gives Rectangle(50,50,500,500); only indexes
		// 0 to 3 of the array are read.
		return new Rectangle((int) ls[0], (int) ls[1], (int) (ls[2] - ls[0]), (int) (ls[3] - ls[1]));
	}

	@Override
	public boolean isBounds(@P("documentID") String documentID, @P("x-position") int x, @P("y-position") int y,
			@P("width") int width, @P("height") int height) throws ScriptException, NoReturnValue {
		Rectangle r = getBounds(documentID);
		return x == r.x && y == r.y && width == r.width && height == r.height;
	}

	@Override
	public void setSize(@P("documentID") String documentID, @P("width") int w, @P("height") int h) throws ScriptException,
	NoReturnValue {
		// Keeps the current top-left corner. This reads the bounds once and then goes through
		// setBounds, so it also needs normal mode.
		Point p = getPosition(documentID);
		setBounds(documentID, p.x, p.y, w, h);
	}

	@Override
	public Dimension getSize(@P("documentID") String documentID) throws ScriptException, NoReturnValue {
		return getBounds(documentID).getSize();
	}

	@Override
	public boolean isSize(@P("documentID") String documentID, @P("width") int w, @P("height") int h)
	throws ScriptException, NoReturnValue {
		Dimension s = getSize(documentID);
		return s.width == w && s.height == h;
	}

	@Override
	public void setPosition(@P("documentID") String documentID, @P("x-position") int x, @P("y-position") int y)
	throws ScriptException, NoReturnValue {
		// Keeps the current width and height. Like setSize, this is a read followed by setBounds
		// and needs normal mode.
		Dimension s = getSize(documentID);
		setBounds(documentID, x, y, s.width, s.height);
	}

	@Override
	public Point getPosition(@P("documentID") String documentID) throws ScriptException, NoReturnValue {
		return getBounds(documentID).getLocation();
	}

	@Override
	public boolean isPosition(@P("documentID") String documentID, @P("x-position") int x, @P("y-position") int y)
	throws ScriptException, NoReturnValue {
		Point p = getPosition(documentID);
		return p.x == x && p.y == y;
	}

	private boolean isValidInteractionMode(String interactionMode) {
		// The comparison is exact and case-sensitive.
		for (String m : VALID_INTERACTION_MODES) {
			if (m.equals(interactionMode))
				return true;
		}
		return false;
	}

	@Override
	public void setInteractionMode(@P("documentID") String documentID, @P("interactionMode") String interactionMode)
	throws ScriptException {
		// The mode is inserted unquoted into the script as a Skim term, so only the three listed
		// strings pass; null also fails here with IllegalArgumentException.
		if (!isValidInteractionMode(interactionMode)) {
			throw new IllegalArgumentException("The interaction mode must be one of " + Arrays.toString(VALID_INTERACTION_MODES));
		}
		// The application is activated before the mode is set.
		ase.eval(createScript4document(documentID, "  activate\n" + "    set interaction mode of d to " + interactionMode,
				true));
	}

	@Override
	public String getInteractionMode(@P("documentID") String documentID) throws ScriptException, NoReturnValue {
		return ase.eval2string(createScript4document(documentID, "    return interaction mode of d as text", true));
	}

	@Override
	public boolean isInteractionMode(@P("documentID") String documentID, @P("interactionMode") String interactionMode) throws ScriptException, NoReturnValue {
		String im = getInteractionMode(documentID);
		return im.equals(interactionMode);
	}

	@Override
	public void raiseWindow(@P("documentID") String documentID) throws ScriptException {
		// setFocussed runs exactly the same script.
		ase.eval(createScript4window(documentID, "activate w\n", true));
	}

	@Override
	public void setFocussed(@P("documentID") String documentID) throws ScriptException {
		ase.eval(createScript4window(documentID, "activate w\n", true));
	}

	@Override
	public boolean isFocussed(@P("documentID") String documentID) throws ScriptException, NoReturnValue {
		// True only when Skim is the frontmost application and this window is first in its window
		// order.
		return ase.eval2boolean(createScript4window(documentID, "return frontmost and (index of w = 1)", true));
	}

	@Override
	public String getWindowName(@P("documentID") String documentID) throws ScriptException, NoReturnValue {
		return ase.eval2string(createScript4window(documentID, "return name of w\n", true));
	}

	@Deprecated
	@Override
	public void startPresentation(@P("documentID") String documentID) throws ScriptException {
		setInteractionMode(documentID, PRESENTATION_INTERACTION_MODE);
	}

	@Deprecated
	@Override
	public void stopPresentation(@P("documentID") String documentID) throws ScriptException {
		setInteractionMode(documentID, NORMAL_INTERACTION_MODE);
	}
	
	@Override
	public Map<String,String> getOpenDocuments() throws ScriptException {
		Map<String,String> ret = new HashMap<String,String>();
		// Builds a list of two-item lists, with the POSIX path first and the text path second; the
		// text path is the same form used as a documentID.
		Object o = ase.eval("tell application \"Skim\"\n  set fileNameList to {}\n  repeat with d in documents\n\t\tset fn to file of d\n\t\tset fnn to fn as text\n\t\tset fn2 to (the POSIX path of fn)\n\t\tcopy {fn2, fnn} to end of fileNameList\n   end repeat\n  return fileNameList\nend tell");
		@SuppressWarnings("unchecked")
		ArrayList<ArrayList<String>> a = (ArrayList<ArrayList<String>>) o;
		// A later document with the same POSIX path replaces an earlier entry.
		for(ArrayList<String> ae : a) {
			ret.put(ae.get(0), ae.get(1));
		}
				
		return ret;
	}
	
	/**
	 * Manual run of the API against a running Skim. It takes any one open document and fails with
	 * NoSuchElementException when none is open.
	 */
	public static void main(String[] args) throws Exception{
		BasicConfigurator.configure();
		SkimImpl si = new SkimImpl();
		Map<String,String> od = si.getOpenDocuments();
		System.out.println("Open Documents: "+od);
		String di = od.values().iterator().next();
		si.setCurrentPageIndex(di, 3);
		System.out.println("Focussed: "+si.isFocussed(di));
		si.setFocussed(di);
		System.out.println("Focussed: "+si.isFocussed(di));
		si.setInteractionMode(di, PRESENTATION_INTERACTION_MODE);
		System.out.println("Interaction Mode: "+si.getInteractionMode(di));
		si.raiseWindow(di);
		// Normal mode is restored here because the position, bounds and size calls below throw
		// IllegalStateException in any other mode.
		si.setInteractionMode(di, NORMAL_INTERACTION_MODE);
		
		System.out.println("SetPosition ...");
		si.setPosition(di, 6,215);		
		System.out.println("Position: "+si.getPosition(di));
		System.out.println("IsPosition: "+si.isPosition(di, 6, 215));
		
		System.out.println("SetBounds ...");
		si.setBounds(di, 50,50,500,500);
		System.out.println("Bounds: "+si.getBounds(di));
		System.out.println("IsBounds: "+si.isBounds(di, 50,50,500,500));

		System.out.println("SetSize ...");
		si.setSize(di, 800, 800);
		System.out.println("GetSize: "+si.getSize(di));
		System.out.println("IsSize: "+si.isSize(di, 800, 800));
		
		System.out.println("RaiseWindow ...");
		si.raiseWindow(di);
		System.out.println("GetWindowName: "+si.getWindowName(di));
		
	}
	
}
