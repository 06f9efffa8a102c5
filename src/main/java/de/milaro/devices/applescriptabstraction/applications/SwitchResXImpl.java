/*
 * Sets and reads the active display set of the SwitchResX daemon through AppleScript, run by an
 * AppleScriptEngine created with the daemon's bundle id. A display set's ID stands for the count
 * of external displays. Setting looks up the set whose ID equals the count, and reading returns
 * the ID of the active set.
 */
package de.milaro.devices.applescriptabstraction.applications;

import de.milaro.devices.applescriptabstraction.AppleScriptEngine;
import de.milaro.devices.applescriptabstraction.AppleScriptEngine.NoReturnValue;

import javax.script.ScriptException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SwitchResXImpl implements SwitchResX {

	private static final Logger LOGGER = LogManager.getLogger(SwitchResXImpl.class);

	private final AppleScriptEngine ase;

	public SwitchResXImpl() throws ScriptException, IllegalStateException {
		String daemonId = "fr.madrau.switchresx.daemon";
		ase = new AppleScriptEngine(daemonId);
	}

	@Override
	public void setNumberOfExternalDisplays(int numberOfExternalDisplays) throws ScriptException {
		LOGGER.debug("set number of external displays to" + numberOfExternalDisplays);

		// The set is activated only when exactly one display set has that ID. Otherwise the script
		// returns the text error, which eval's result is not checked for here, so no set changes.
		String script = "tell application \"SwitchResX Daemon\"\n" + "set names to name of every display set whose ID = "
				+ numberOfExternalDisplays + " \n" + "if 1 is number of items of names then \n"
				+ "set desiredset to item 1 of names \n" + "use display set desiredset \n" + "else \n"
				+ "return \"error\" \n" + "end if \n" + "end tell";

		ase.eval(script);
	}

	@Override
	public int getNumberOfExternalDisplays() throws ScriptException, NoReturnValue {
		LOGGER.debug("determine number of external displays");

		// Needs exactly one active set; with none or several, the script returns the text error
		// instead of an ID.
		String script = "tell application \"SwitchResX Daemon\" \n" + "set IDs to ID of every display set whose active = true \n"
				+ "if 1 is number of items of IDs then \n" + "get item 1 of IDs \n" + "else \n" + "return \"error\" \n"
				+ "end if \n" + "end tell \n";

		long result = ase.eval2long(script);
		return (int) result;
	}

}
