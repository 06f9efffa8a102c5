/*
 * Implements the Skim interface with constant results and keeps no state between calls, so no call
 * affects a later one. Every query returns zero, false, null or an empty map. Every setter or
 * command does nothing. The exception is openDocument, which hands back the filename it was given.
 * Callers that use the returned document ID later pass that same string back in, and it is
 * ignored.
 */
package de.milaro.meta.fakelab;

import de.milaro.core.base.annotation.P;
import de.milaro.devices.applescriptabstraction.AppleScriptEngine;
import de.milaro.devices.applescriptabstraction.applications.Skim;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.FileNotFoundException;
import java.util.Collections;
import java.util.Map;

import javax.script.ScriptException;

/**
 * Skim mock.
 */
public class SuperSimpleSkim implements Skim {

    @Override
    public String openDocument(String filename) throws ScriptException, FileNotFoundException, AppleScriptEngine.NoReturnValue {
        // The filename itself becomes the document ID, so no file is opened or checked for
        // existence.
        return filename;
    }

    @Override
    public long getNumberOfPages(@P("documentID") String fileName) throws ScriptException, AppleScriptEngine.NoReturnValue {
        // A page count of 0 means any caller that loops over pages does no iterations.
        return 0;
    }


    @Override
    public long getCurrentPageIndex(@P("documentID") String fileName) throws ScriptException, AppleScriptEngine.NoReturnValue {
        // This is always 0, so it never reflects an earlier setCurrentPageIndex, forward or
        // backward call.
        return 0;
    }

    @Override
    public long setCurrentPageIndex(@P("documentID") String fileName, @P("page index") long page) throws ScriptException, AppleScriptEngine.NoReturnValue {
        // This returns 0 whatever page was requested, e.g. asking for page 5 still yields 0.
        return 0;
    }

    @Override
    public void revert(@P("documentID") String fileName) throws ScriptException {

    }

    @Override
    public long forward(@P("documentID") String fileName) throws ScriptException, AppleScriptEngine.NoReturnValue {
        // Because the result is 0 and no index is stored, stepping forward never advances the
        // page.
        return 0;
    }

    @Override
    public long backward(@P("documentID") String fileName) throws ScriptException, AppleScriptEngine.NoReturnValue {
        // Like forward, stepping backward reports 0 and leaves nothing changed.
        return 0;
    }

    @Override
    public void setPosition(@P("documentID") String fileName, @P("x-position") int x, @P("y-position") int y) throws ScriptException {

    }

    @Override
    public void startPresentation(@P("documentID") String fileName) throws ScriptException {

    }

    @Override
    public void stopPresentation(@P("documentID") String fileName) throws ScriptException {

    }

    @Override
    public Map<String, String> getOpenDocuments() throws ScriptException {
        // Collections.emptyMap is immutable, so callers that try to add to the result get an
        // UnsupportedOperationException.
        return Collections.emptyMap();
    }

    @Override
    public Point getPosition(@P("documentID") String fileName) throws ScriptException, AppleScriptEngine.NoReturnValue {
        // A null Point is returned, so callers must check for null before reading coordinates.
        return null;
    }

    @Override
    public boolean isPosition(@P("documentID") String fileName, @P("x-position") int x, @P("y-position") int y) throws ScriptException, AppleScriptEngine.NoReturnValue {
        // This is false even right after setPosition with the same x and y, since setPosition
        // stores nothing.
        return false;
    }

    @Override
    public void setBounds(@P("documentID") String fileName, @P("x-position") int x, @P("y-position") int y, @P("width") int width, @P("height") int height) throws ScriptException, AppleScriptEngine.NoReturnValue {

    }

    @Override
    public Rectangle getBounds(@P("documentID") String fileName) throws ScriptException, AppleScriptEngine.NoReturnValue {
        // A null Rectangle is returned, so callers must handle null rather than an empty
        // rectangle.
        return null;
    }

    @Override
    public boolean isBounds(@P("documentID") String fileName, @P("x-position") int x, @P("y-position") int y, @P("width") int width, @P("height") int height) throws ScriptException, AppleScriptEngine.NoReturnValue {
        // This is false for any bounds, including those just passed to setBounds.
        return false;
    }

    @Override
    public void setSize(@P("documentID") String fileName, @P("width") int width, @P("height") int height) throws ScriptException, AppleScriptEngine.NoReturnValue {

    }

    @Override
    public Dimension getSize(@P("documentID") String fileName) throws ScriptException, AppleScriptEngine.NoReturnValue {
        // A null Dimension is returned for every document.
        return null;
    }

    @Override
    public boolean isSize(@P("documentID") String fileName, @P("width") int width, @P("height") int height) throws ScriptException, AppleScriptEngine.NoReturnValue {
        // Every size check fails, because setSize keeps nothing to compare against.
        return false;
    }

    @Override
    public void setInteractionMode(@P("documentID") String fileName, @P("interactionMode") String interactionMode) throws ScriptException {

    }

    @Override
    public String getInteractionMode(@P("documentID") String fileName) throws ScriptException, AppleScriptEngine.NoReturnValue {
        // A null mode is returned, so any comparison on it must guard against null.
        return null;
    }

    @Override
    public boolean isInteractionMode(@P("documentID") String fileName, @P("interactionMode") String interactionMode) throws ScriptException, AppleScriptEngine.NoReturnValue {
        // This is false even after setInteractionMode with the same mode string.
        return false;
    }

    @Override
    public void setFocussed(@P("documentID") String fileName) throws ScriptException {

    }

    @Override
    public boolean isFocussed(@P("documentID") String fileName) throws ScriptException, AppleScriptEngine.NoReturnValue {
        // Focus is never reported, even after setFocussed.
        return false;
    }

    @Override
    public void raiseWindow(@P("documentID") String fileName) throws ScriptException {

    }

    @Override
    public String getWindowName(@P("documentID") String fileName) throws ScriptException, AppleScriptEngine.NoReturnValue {
        // A null name is returned, so callers matching windows by name find none.
        return null;
    }
}
