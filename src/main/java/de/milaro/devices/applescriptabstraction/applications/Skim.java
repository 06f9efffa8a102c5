package de.milaro.devices.applescriptabstraction.applications;

import de.milaro.core.base.annotation.P;
import de.milaro.devices.applescriptabstraction.AppleScriptEngine.NoReturnValue;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.FileNotFoundException;
import java.util.Map;

import javax.script.ScriptException;

/**
 * Remote control of the Skim PDF viewer through AppleScript. Every document id is the text Skim
 * gives for a document's file, as returned by openDocument or found in the values of
 * getOpenDocuments. Methods look the document up by comparing this text exactly. The window
 * methods act on the first window whose document's file matches.
 */
public interface Skim {

	/**
	 * The three mode names are placed word for word into the script that sets the mode, so they
	 * must match Skim's own terms. getInteractionMode returns Skim's text, which isInteractionMode
	 * compares case-sensitively with these strings.
	 */
	public static final String NORMAL_INTERACTION_MODE = "normal mode";
	public static final String FULL_SCREEN_INTERACTION_MODE = "full screen mode";
	public static final String PRESENTATION_INTERACTION_MODE = "presentation mode";

	/**
	 * setInteractionMode accepts only these strings and rejects anything else before a script is
	 * built. This matters because the mode goes into the script without quotes, so arbitrary text
	 * would become script code. Interface fields are public, static and final even without the
	 * modifier.
	 */
	static final String[] VALID_INTERACTION_MODES = { NORMAL_INTERACTION_MODE, FULL_SCREEN_INTERACTION_MODE,
			PRESENTATION_INTERACTION_MODE };

	/**
	 * Opens the given document in a new Skim window. The function returns the id of the
	 * document. This id can be used to get access to this document in other function calls
	 * later on.
	 * 
	 * @param filename
	 *            The filename of the document to open.
	 * @return The id to the document as returned from Skim.
	 * @throws ScriptException
	 * @throws FileNotFoundException
	 */
	String openDocument(String filename) throws ScriptException, FileNotFoundException,
			NoReturnValue;

	/**
	 * Returns the number of pages in this document.
	 * 
	 * @param documentID
	 *            The id of the document.
	 * @return The number of pages.
	 * @throws ScriptException
	 * @throws NoReturnValue
	 */
	long getNumberOfPages(@P("documentID") String documentID) throws ScriptException, NoReturnValue;

	/**
	 * Returns the index of the current page (which will be at least "1").
	 * 
	 * @param documentID
	 *            The id of the document.
	 * @return The index of the current page.
	 * @throws ScriptException
	 * @throws NoReturnValue
	 */
	long getCurrentPageIndex(@P("documentID") String documentID) throws ScriptException, NoReturnValue;

	/**
	 * Sets the current page index (has to be at least "1"). It returns the actual page
	 * index (The index might differ from the requested page index if the document has only a small
	 * number of pages).
	 * 
	 * @param documentID
	 *            The document to which this page index should be set.
	 * @param pageIndex
	 *            The desired page index.
	 * @return The actual page index after setting the new value.
	 * @throws ScriptException
	 * @throws NoReturnValue
	 */
	long setCurrentPageIndex(@P("documentID") String documentID, @P("page index") long pageIndex)
			throws ScriptException, NoReturnValue;

	/**
	 * This function will revert the document. All current modifications will be dropped
	 * (this is very similar to reloading the file).
	 * 
	 * @param documentID
	 *            The document to be reverted.
	 * @throws ScriptException
	 */
	void revert(@P("documentID") String documentID) throws ScriptException;

	/**
	 * Moves the current page one page.
	 * 
	 * @param documentID
	 *            The document for which this page should be moved forward.
	 * @return The page index after moving the page forward.
	 * @throws ScriptException
	 * @throws NoReturnValue
	 */
	long forward(@P("documentID") String documentID) throws ScriptException, NoReturnValue;

	/**
	 * Moves the current page one page.
	 * 
	 * @param documentID
	 *            The document for which this page should be moved backward.
	 * @return The page index after moving the page backward.
	 * @throws ScriptException
	 * @throws NoReturnValue
	 */
	long backward(@P("documentID") String documentID) throws ScriptException, NoReturnValue;

	/**
	 * Changes the bounds (size and position) of the document window.
	 * 
	 * @param documentID
	 *            The document for which the bounds should be changed.
	 * @param x
	 *            The new x-position of the window.
	 * @param y
	 *            The new y-position of the window.
	 * @param w
	 *            The new width of the window.
	 * @param h
	 *            The new height of the window.
	 * @throws ScriptException
	 * @throws NoReturnValue
	 */
	void setBounds(@P("documentID") String documentID, @P("x-position") int x, @P("y-position") int y,
			@P("width") int w, @P("height") int h) throws ScriptException, NoReturnValue;

	/**
	 * Returns the actual window bounds as a rectangle.
	 * 
	 * @param documentID
	 *            The document for which the bounds should be returned.
	 * @return The actual bounds of the window.
	 * @throws ScriptException
	 * @throws NoReturnValue
	 */
	Rectangle getBounds(@P("documentID") String documentID) throws ScriptException, NoReturnValue;

	/**
	 * Tells if the window bounds of the given document window equal the given bounds.
	 * 
	 * @param documentID
	 *            The document for which the check should be done.
	 * @param x
	 *            The x-position to be checked.
	 * @param y
	 *            The y-position to be checked.
	 * @param width
	 *            The width to be checked.
	 * @param height
	 *            The height to be checked.
	 * @return A boolean indicating if the given position and size equal the current one.
	 * @throws ScriptException
	 * @throws NoReturnValue
	 */
	boolean isBounds(@P("documentID") String documentID, @P("x-position") int x, @P("y-position") int y,
			@P("width") int width, @P("height") int height) throws ScriptException, NoReturnValue;

	/**
	 * Changes the size of the document window.
	 * 
	 * @param documentID
	 *            The document for which the size should be changed.
	 * @param w
	 *            The new window width.
	 * @param h
	 *            The new window height.
	 * @throws ScriptException
	 * @throws NoReturnValue
	 */
	void setSize(@P("documentID") String documentID, @P("width") int w, @P("height") int h) throws ScriptException,
			NoReturnValue;

	/**
	 * Returns the current size of the document window.
	 * 
	 * @param documentID
	 *            The document for which the size should be returned.
	 * @return The current window size.
	 * @throws ScriptException
	 * @throws NoReturnValue
	 */
	Dimension getSize(@P("documentID") String documentID) throws ScriptException, NoReturnValue;

	/**
	 * Tells if the size of the given document window equals the given size.
	 * 
	 * @param documentID
	 *            The document for which the check should be done.
	 * @param width
	 *            The width to be checked.
	 * @param height
	 *            The height to be checked.
	 * @return A boolean indicating if the given size equals the current one.
	 * @throws ScriptException
	 * @throws NoReturnValue
	 */
	boolean isSize(@P("documentID") String documentID, @P("width") int width, @P("height") int height)
			throws ScriptException, NoReturnValue;

	/**
	 * Changes the window position (top left corner).
	 * 
	 * @param documentID
	 *            The document for which the position should be changed.
	 * @param x
	 *            The new x-position of the document window.
	 * @param y
	 *            The new y-position of the document window.
	 * @throws ScriptException
	 * @throws NoReturnValue
	 */
	void setPosition(@P("documentID") String documentID, @P("x-position") int x, @P("y-position") int y)
			throws ScriptException, NoReturnValue;

	/**
	 * Returns the window position (top left corner).
	 * 
	 * @param documentID
	 *            The document for which the position should be returned.
	 * @return The current position of the document window.
	 * @throws ScriptException
	 * @throws NoReturnValue
	 */
	Point getPosition(@P("documentID") String documentID) throws ScriptException, NoReturnValue;

	/**
	 * Tells if the window position of the given document window equals the given position.
	 * 
	 * @param documentID
	 *            The document for which the check should be done.
	 * @param x
	 *            The x-position to be checked.
	 * @param y
	 *            The y-position to be checked.
	 * @return A boolean indicating if the given position equals the current one.
	 * @throws ScriptException
	 * @throws NoReturnValue
	 */
	boolean isPosition(@P("documentID") String documentID, @P("x-position") int x, @P("y-position") int y)
			throws ScriptException, NoReturnValue;

	/**
	 * Changes the interaction mode of the document window.
	 * 
	 * @param documentID
	 *            The document for which the interaction mode should be changed.
	 * @param interactionMode
	 *            The new interaction mode. One of "normal mode", "full screen mode", and
	 *            "presentation mode". "normal mode" is recommended.
	 * @throws ScriptException
	 */
	void setInteractionMode(@P("documentID") String documentID, @P("interactionMode") String interactionMode)
			throws ScriptException;

	/**
	 * Returns the current interaction mode of a document window ("normal mode",
	 * "full screen mode", or "presentation mode").
	 * 
	 * @param documentID
	 *            The document for which the interaction mode is desired.
	 * @return The interaction mode ("normal mode", "full screen mode", or
	 *         "presentation mode").
	 * @throws ScriptException
	 * @throws NoReturnValue
	 */
	String getInteractionMode(@P("documentID") String documentID) throws ScriptException, NoReturnValue;

	/**
	 * Tells if the interaction mode of the corresponding document equals
	 * the given interaction mode.
	 * @param documentID The document for which the check should be done.
	 * @param interactionMode The interaction mode to be checked.
	 * @return A boolean indicating if the document has the given interaction mode or not.
	 * @throws ScriptException
	 * @throws NoReturnValue 
	 */
	boolean isInteractionMode(@P("documentID") String documentID, @P("interactionMode") String interactionMode) throws ScriptException, NoReturnValue;
	
	/**
	 * This function will change the z-order of this window so that it will be
	 * in front of all other windows.
	 * @param documentID The document for which this window should be raised.
	 * @throws ScriptException
	 */
	void raiseWindow(@P("documentID") String documentID) throws ScriptException;

	/**
	 * This function will set the focus to the document window.
	 * @param documentID The document which should be focussed.
	 * @throws ScriptException
	 */
	void setFocussed(@P("documentID") String documentID) throws ScriptException;
	
	/**
	 * Tells if the window of the given document is focussed by the user.
	 * @param documentID The document which should be checked.
	 * @return A boolean indicating if the document is currently focussed.
	 * @throws ScriptException
	 * @throws NoReturnValue 
	 */
	boolean isFocussed(@P("documentID") String documentID) throws ScriptException, NoReturnValue;
	
	/**
	 * Returns the title of the window for a given document.
	 * @param documentID The document for which the window title should be returned.
	 * @return The window title as a string.
	 * @throws ScriptException
	 * @throws NoReturnValue 
	 */
	String getWindowName(@P("documentID") String documentID) throws ScriptException, NoReturnValue;

	/**
	 * @deprecated Use {@link #setInteractionMode(String, String)} instead.
	 * @param documentID
	 * @throws ScriptException
	 */
	@Deprecated
	void startPresentation(@P("documentID") String documentID) throws ScriptException;

	/**
	 * @deprecated Use {@link #setInteractionMode(String, String)} instead.
	 * @param documentID
	 * @throws ScriptException
	 */
	@Deprecated
	void stopPresentation(@P("documentID") String documentID) throws ScriptException;

	/**
	 * Returns the open documents, mapping each POSIX path to its document id.
	 * @return The open documents.
	 * @throws ScriptException
	 */
	Map<String,String> getOpenDocuments() throws ScriptException; 
}
