/*
 * Stand-in for macOS's javax.script engine "AppleScript" (Apple's AppleScriptEngine), which exists
 * only on macOS. It is no part of MiLaRo. Registered through
 * META-INF/services/javax.script.ScriptEngineFactory in this folder, so that
 * new ScriptEngineManager().getEngineByName("AppleScript") finds it. The engine itself is
 * AppleScriptStandIn; see there and README, "Stand-ins".
 */
package standin.applescript;

import java.util.Arrays;
import java.util.List;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineFactory;

public class AppleScriptStandInFactory implements ScriptEngineFactory {

	@Override
	public String getEngineName() {
		return "AppleScript stand-in";
	}

	@Override
	public String getEngineVersion() {
		return "1.0";
	}

	@Override
	public List<String> getExtensions() {
		return Arrays.asList("scpt", "applescript");
	}

	@Override
	public List<String> getMimeTypes() {
		return Arrays.asList("text/applescript");
	}

	@Override
	public List<String> getNames() {
		return Arrays.asList("AppleScript", "applescript");
	}

	@Override
	public String getLanguageName() {
		return "AppleScript";
	}

	@Override
	public String getLanguageVersion() {
		return "2.0";
	}

	@Override
	public Object getParameter(String key) {
		switch (key) {
		case ScriptEngine.ENGINE:
			return getEngineName();
		case ScriptEngine.ENGINE_VERSION:
			return getEngineVersion();
		case ScriptEngine.NAME:
			return getNames().get(0);
		case ScriptEngine.LANGUAGE:
			return getLanguageName();
		case ScriptEngine.LANGUAGE_VERSION:
			return getLanguageVersion();
		default:
			return null;
		}
	}

	@Override
	public String getMethodCallSyntax(String obj, String m, String... args) {
		return m + "(" + String.join(", ", args) + ") of " + obj;
	}

	@Override
	public String getOutputStatement(String toDisplay) {
		return "log \"" + toDisplay.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	@Override
	public String getProgram(String... statements) {
		return String.join("\n", statements);
	}

	@Override
	public ScriptEngine getScriptEngine() {
		return new AppleScriptStandIn(this);
	}
}
