/*
 * Declares setting and reading the number of external displays through script calls that can fail
 * with ScriptException or NoReturnValue.
 */
package de.milaro.devices.applescriptabstraction.applications;

import de.milaro.devices.applescriptabstraction.AppleScriptEngine.NoReturnValue;

import javax.script.ScriptException;

public interface SwitchResX {

	public void setNumberOfExternalDisplays(int numberOfExternalDisplays) throws ScriptException, NoReturnValue;

	public int getNumberOfExternalDisplays() throws ScriptException, NoReturnValue;
}
