/*
 * Declares window control for any process, addressing each window by a process name plus a window
 * name rather than by an id. Setters, getters and is-checks come in three parallel groups for
 * position, size and bounds, using the java.awt types Point, Dimension and Rectangle. Alongside
 * these are calls to raise or minimize a window and to list window and process names. Calls that
 * read a result declare NoReturnValue in addition to ScriptException.
 */
package de.milaro.devices.applescriptabstraction.applications;

import de.milaro.core.base.annotation.P;
import de.milaro.devices.applescriptabstraction.AppleScriptEngine.NoReturnValue;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.List;

import javax.script.ScriptException;

public interface SystemUtilities {

	void setPosition(@P("process-name") final String processName, @P("window-name") final String windowName, @P("x-position") final int x, @P("y-position") final int y) throws ScriptException, NoReturnValue;

	Point getPosition(@P("process-name") final String processName, @P("window-name") final String windowName) throws ScriptException, NoReturnValue;

	boolean isPosition(@P("process-name") final String processName, @P("window-name") final String windowName, @P("x-position") final int x, @P("y-position") final int y) throws ScriptException, NoReturnValue; 
	
	void setSize(@P("process-name") final String processName, @P("window-name") final String windowName, @P("width") final int width, @P("height") final int height) throws ScriptException, NoReturnValue;

	Dimension getSize(@P("process-name") final String processName, @P("window-name") final String windowName) throws ScriptException, NoReturnValue;

	boolean isSize(@P("process-name") final String processName, @P("window-name") final String windowName, @P("width") final int width, @P("height") final int height) throws ScriptException, NoReturnValue;

	void setBounds(@P("process-name") final String processName, @P("window-name") final String windowName, @P("x-position") final int x, @P("y-position") final int y, @P("width") final int width, @P("height") final int height) throws ScriptException, NoReturnValue;

	Rectangle getBounds(@P("process-name") final String processName, @P("window-name") final String windowName) throws ScriptException, NoReturnValue;

	boolean isBounds(@P("process-name") final String processName, @P("window-name") final String windowName, @P("x-position") final int x, @P("y-position") final int y, @P("width") final int width, @P("height") final int height) throws ScriptException, NoReturnValue;

	void raiseWindow(@P("process-name") final String processName, @P("window-name") final String windowName) throws ScriptException;

	void minimizeWindow(@P("process-name") final String processName, @P("window-name") final String windowName) throws ScriptException;

	/**
	 * getProcessNames takes no arguments and getWindowNames needs only a process name, so both can
	 * be called before any single window is addressed.
	 */
	List<String> getWindowNames(@P("process-name") final String processName) throws ScriptException, NoReturnValue;

	List<String> getProcessNames() throws ScriptException, NoReturnValue;
	
}
