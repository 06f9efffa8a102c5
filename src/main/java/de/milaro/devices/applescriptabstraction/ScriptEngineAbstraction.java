package de.milaro.devices.applescriptabstraction;

import javax.script.ScriptException;

/**
 * Minimal script execution interface that callers use in place of the engine itself.
 */
public interface ScriptEngineAbstraction {
	/**
	 * executes a script
	 * @param script the script to execute
	 * @return the result of the script, or null if it yields none
	 * @throws ScriptException
	 */
	public Object eval(String script) throws ScriptException;
}
