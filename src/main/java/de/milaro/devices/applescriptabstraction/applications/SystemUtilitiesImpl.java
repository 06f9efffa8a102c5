/*
 * Moves, resizes, raises, minimizes and lists the windows of running processes by sending
 * AppleScript to System Events through one AppleScriptEngine made in the constructor. Each
 * per-window method passes a short snippet to createScript4window, which wraps it in loops over
 * processes and windows. Inside those loops the snippet can use p for the process and w for the
 * window. Getters read the reply as a list of longs, and the is* methods compare the caller's
 * values with freshly fetched ones. Combining several changes in one snippet saves separate trips
 * to System Events.
 */
package de.milaro.devices.applescriptabstraction.applications;

import de.milaro.core.base.annotation.P;
import de.milaro.devices.applescriptabstraction.AppleScriptEngine;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

import javax.script.ScriptException;

/**
 * Implementation of the Interface {@link SystemUtilities}. Uses the
 * {@link AppleScriptEngine} to achieve that on windows.
 */
public class SystemUtilitiesImpl implements SystemUtilities {

	/**
	 * The single engine that every script of this object is evaluated on.
	 */
	private AppleScriptEngine ase;

	public SystemUtilitiesImpl() throws IllegalStateException, ScriptException {
		ase = new AppleScriptEngine();
	}

	/*
	 * Basic script to access attributes of windows. It allows for setting
	 * several attributes since this requires a separate access to system
	 * events (which is particular slow). So it may be better to do that all at
	 * once instead calling different methods of this class
	 */
	private String createScript4window(@P("process-name") String processName, @P("window-name") String windowName,
			String script) {
		// The snippet sits inside the innermost name test, so it sees p and w. The appended return
		// ends the script at the first process and window whose names both match, so among windows
		// sharing a name only the first one found is touched.
		return new StringBuilder()
				.append("tell application \"System Events\"\n").append("  repeat with p in every process\n") //$NON-NLS-1$
				.append("    if name of p is \"").append(quoteString(processName)).append("\" then\n") // $NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$
				.append("      repeat with w in every window of p\n") //$NON-NLS-1$
				.append("        if name of w is \"").append(quoteString(windowName)).append("\" then\n") //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$
				.append(script).append("\nreturn\n")
				.append("        end if\n") //$NON-NLS-1$
				.append("      end repeat\n") //$NON-NLS-1$
				.append("    end if\n") //$NON-NLS-1$
				.append("  end repeat\n") //$NON-NLS-1$
				.append("end tell\n").toString(); //$NON-NLS-1$
	}

	/*
	 * Escapes a value for use inside an AppleScript string literal.
	 */
	private static String quoteString(String value) {
		// String.valueOf turns null into the text "null". Backslashes are doubled before quotes
		// are escaped, because otherwise the backslash added in front of each quote would be
		// doubled too. For example, a"b becomes a\"b.
		return String.valueOf(value).replace("\\", "\\\\").replace("\"", "\\\""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}

	@Override
	public void setSize(@P("process-name") String processName, @P("window-name") String windowName, @P("width") int w,
			@P("height") int h) throws ScriptException {
		// The snippet builds an AppleScript list literal; w=800 and h=600 give "set size of w to
		// {800, 600}".
		String script = createScript4window(processName, windowName, "set size of w to {" + w + ", " + h + "}"); //$NON-NLS-1$
		ase.eval(script);
	}

	@Override
	public Dimension getSize(@P("process-name") String processName, @P("window-name") String windowName)
			throws ScriptException, AppleScriptEngine.NoReturnValue {
		String script = createScript4window(processName, windowName, "return size of w"); // $NON-NLS-1$
		// The size comes back as a two-element list, width first and height second.
		long[] ls = ase.eval2longs(script);
		// The casts to int keep only the low 32 bits of each long.
		return new Dimension((int) ls[0], (int) ls[1]);
	}

	@Override
	public boolean isSize(@P("process-name") String processName, @P("window-name") String windowName,
			@P("width") int w, @P("height") int h) throws ScriptException, AppleScriptEngine.NoReturnValue {
		Dimension d = getSize(processName, windowName);
		return w == d.width && h == d.height;
	}

	@Override
	public void setPosition(@P("process-name") String processName, @P("window-name") String windowName,
			@P("x-position") int x, @P("y-position") int y) throws ScriptException {
		String script = createScript4window(processName, windowName, "set position of w to {" + x + ", " + y + "}"); //$NON-NLS-1$
		ase.eval(script);
	}

	@Override
	public Point getPosition(@P("process-name") String processName, @P("window-name") String windowName)
			throws ScriptException, AppleScriptEngine.NoReturnValue {
		String script = createScript4window(processName, windowName, "return position of w"); //$NON-NLS-1$ 
		// The position reply is also a two-element list, x first and y second.
		long[] ls = ase.eval2longs(script);
		return new Point((int) ls[0], (int) ls[1]);
	}

	@Override
	public boolean isPosition(@P("process-name") String processName, @P("window-name") String windowName,
			@P("x-position") int x, @P("y-position") int y) throws ScriptException, AppleScriptEngine.NoReturnValue {
		Point p = getPosition(processName, windowName);
		return x == p.x && y == p.y;
	}

	@Override
	public void setBounds(@P("process-name") String processName, @P("window-name") String windowName,
			@P("x-position") int x, @P("y-position") int y, @P("width") int w, @P("height") int h)
			throws ScriptException {
		// Size and position are set in one script, so System Events is reached only once. Size is
		// applied before position.
		String script = createScript4window(processName, windowName, // $NON-NLS-1$
				"set size of w to {" + w + ", " + h + "}\n" + "set position of w to {" + x + ", " + y + "}"); //$NON-NLS-1$ //$NON-NLS-2$  
		ase.eval(script);
	}

	@Override
	public Rectangle getBounds(@P("process-name") String processName, @P("window-name") String windowName)
			throws ScriptException, AppleScriptEngine.NoReturnValue {
		// Position and size come from two separate script runs, so the window can change between
		// them.
		Point p = getPosition(processName, windowName);
		Dimension d = getSize(processName, windowName);
		return new Rectangle(p, d);
	}

	@Override
	public boolean isBounds(@P("process-name") String processName, @P("window-name") String windowName,
			@P("x-position") int x, @P("y-position") int y, @P("width") int width, @P("height") int height)
			throws ScriptException, AppleScriptEngine.NoReturnValue {
		Rectangle r = getBounds(processName, windowName);
		return (x == r.x && y == r.y && width == r.width && height == r.height);
	}

	@Override
	public void raiseWindow(@P("process-name") String processName, @P("window-name") String windowName)
			throws ScriptException {
		// Setting frontmost brings the whole process forward, and AXRaise then puts this window
		// above the process's other windows.
		String script = createScript4window(processName, windowName, // $NON-NLS-1$
				"set frontmost of p to true\n" + "perform action \"AXRaise\" of w"); //$NON-NLS-1$//$NON-NLS-2$     
		ase.eval(script);
	}

	@Override
	public void minimizeWindow(@P("process-name") String processName, @P("window-name") String windowName)
			throws ScriptException {
		// The minimize button is found by its role description text, not by its position among the
		// window's buttons.
		String script = createScript4window(processName, windowName, // $NON-NLS-1$
				"click (first button of w whose role description is \"minimize button\")"); //$NON-NLS-1$     
		ase.eval(script);
	}

	@Override
	public List<String> getWindowNames(@P("process-name") String processName) throws ScriptException,
			AppleScriptEngine.NoReturnValue {
		// Unlike createScript4window, this script does not stop at the first match. It collects
		// the names of all windows of every process with that name, skipping background-only
		// processes. Duplicate names are kept.
		Object o = ase
				.eval(new StringBuilder()
						.append("tell application \"System Events\"\n").append("\tset windowList to {}\n").append("\trepeat with p in every process\n") //$NON-NLS-1$//$NON-NLS-2$ 
						.append("\t\tif background only of p is false then\n") //$NON-NLS-1$
						.append("\t\t\tif name of p is \"").append(quoteString(processName)).append("\" then\n") // $NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$
						.append("\t\t\t\trepeat with w in every window of p\n") //$NON-NLS-1$
						.append("\t\t\t\t\tset n to name of w\n") //$NON-NLS-1$
						.append("\t\t\t\t\tcopy n to end of windowList\n") //$NON-NLS-1$
						.append("\t\t\t\tend repeat\n").append("\t\t\tend if\n").append("\t\tend if\n")
						.append("\tend repeat\n").append("\treturn windowList\n").append("end tell").toString()); //$NON-NLS-1$//$NON-NLS-2$
		// The cast expects the engine to return the AppleScript list as an ArrayList of strings.
		return (ArrayList<String>) o;
	}

	@Override
	public List<String> getProcessNames() throws ScriptException, AppleScriptEngine.NoReturnValue {
		// A name is added only if it is not already in processList, so same-named processes appear
		// once, in order of first appearance. Background-only processes are left out.
		Object o = ase.eval("tell application \"System Events\"\n" + "	set processList to {}\n"
				+ "	repeat with p in every process\n" //$NON-NLS-1$
				+ "       if background only of p is false then\n" //$NON-NLS-1$
				+ "		set n to name of p\n" + "		if n is not in processList then\n" // $NON-NLS-1$//$NON-NLS-2$
				+ "			copy n to end of processList\n" //$NON-NLS-1$
				+ "		end if\n" + "		end if\n" + "	end repeat\n" // $NON-NLS-1$//$NON-NLS-2$
				+ "	return processList\n" + "end tell"); //$NON-NLS-1$//$NON-NLS-2$
		return (ArrayList<String>) o;
	}

	/**
	 * Prints one window position, the process names and the windows of the "java" process.
	 */
	public static void main(String[] args) throws Exception {
		SystemUtilitiesImpl sui = new SystemUtilitiesImpl();
		System.out.println("ls: " + sui.getPosition("Finder", "exampleuser"));
		System.out.println("pns: " + sui.getProcessNames());
		System.out.println("wns: " + sui.getWindowNames("java"));
	}
}
