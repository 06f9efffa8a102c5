/*
 * Runs AppleScript through the javax.script engine registered under the name "AppleScript" and
 * converts results to Java types. The constructor looks up that engine, throwing ScriptException
 * when none exists, then runs a Finder check for each given application ID and throws
 * IllegalStateException if the check returns false or nothing. eval logs each script and its
 * result; the eval2 helpers call eval, throw NoReturnValue on a null result and cast the result to
 * the expected Java type.
 */
package de.milaro.devices.applescriptabstraction;

import java.util.ArrayList;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AppleScriptEngine implements ScriptEngineAbstraction {
    private ScriptEngine engine;

    /**
     * Carries the script text so a caller can report which script returned nothing; toString
     * quotes it.
     */
    public static class NoReturnValue extends Exception {
        private static final long serialVersionUID = 590678199065627610L;
        private String script;

        public NoReturnValue(String script) {
            this.script = script;
        }

        public String getScript() {
            return script;
        }

        @Override
        public String toString() {
            return "the Script '" + script + "' did not yield a return value";
        }
    }

    private static final Logger LOGGER = LogManager.getLogger(AppleScriptEngine.class);

    /**
     * With no application IDs, only the engine lookup is done.
     */
    public AppleScriptEngine(String... requiredApplicationsIDs) throws ScriptException, IllegalStateException {
        ScriptEngineManager mgr = new ScriptEngineManager();
        engine = mgr.getEngineByName("AppleScript");

        if (engine == null) {
            throw new ScriptException("no engine of type applescript found.");
        }

        // check if required applications are available
        for (String appID : requiredApplicationsIDs) {
            LOGGER.debug("test if application " + appID + " exists.");

            boolean isThere = false;

            try {
                // The script returns true if Finder can resolve the id and false on any error
                // inside its try block, so a missing application normally shows up as false rather
                // than as an exception.
                isThere = eval2boolean(new StringBuilder().append("try \n tell application \"Finder\" to name of ")
                        .append("application file id \"").append(appID).append("\"\n").append(" \treturn true \n")
                        .append(" on error err_msg number err_num \n").append(" \treturn false \n")
                        .append(" end try").toString());
            } catch (NoReturnValue e) {
                // A null result is treated as a failed check rather than as proof the application
                // is missing, hence the softer message.
                throw new IllegalStateException(new StringBuilder().append("Application ").append(appID)
                        .append(" is probably not installed on this system. ")
                        .append("An error occured while checking it.").toString(), e);
            }

            if (!isThere)
                throw new IllegalStateException("Application " + appID + " is not installed on this system");
        }
    }

    @Override
    public Object eval(String script) throws ScriptException {
        LOGGER.debug("execute applescript: \n" + script);
        Object ret = engine.eval(script);
        if (ret == null)
            LOGGER.debug("no return value");
        else
            LOGGER.debug("return value is " + ret + " of class " + ret.getClass());
        return ret;
    }

    /**
     * Throws ClassCastException if the script yields something other than a Long.
     */
    public long eval2long(String script) throws ScriptException, NoReturnValue {
        Object ret = eval(script);
        if (ret == null)
            throw new NoReturnValue(script);
        return ((Long) ret).longValue();
    }

    @SuppressWarnings("unchecked")
    public long[] eval2longs(String script) throws ScriptException, NoReturnValue {
        Object ret = eval(script);
        if (ret == null)
            throw new NoReturnValue(script);
        ArrayList<Long> lsa = (ArrayList<Long>) ret;
        long[] ls = new long[lsa.size()];
        for (int i = 0; i < lsa.size(); i++) {
            ls[i] = lsa.get(i).longValue();
        }
        return ls;
    }

    public String eval2string(String script) throws ScriptException, NoReturnValue {
        Object ret = eval(script);
        if (ret == null)
            throw new NoReturnValue(script);
        return (String) ret;
    }

    public boolean eval2boolean(String script) throws ScriptException, NoReturnValue {
        Object ret = eval(script);
        if (ret == null)
            throw new NoReturnValue(script);
        // The result is expected as a Long: 1 gives true, while 0 or any negative value gives
        // false.
        return (Long) ret > 0;
    }
}
