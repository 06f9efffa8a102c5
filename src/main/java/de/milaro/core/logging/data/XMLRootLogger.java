package de.milaro.core.logging.data;

import java.util.ArrayList;

/**
 * Holds the root logger level and the appender names it references.
 */
public class XMLRootLogger {
    
    public String level;
    public final ArrayList<String> appenderRefNames; // references the name of the appenders to be used, eg. "CONSOLE"

    /**
     * Creates a XMLRootLogger.
     * @param level sets the logging level from OFF to TRACE
     * while OFF register nothing.
     * @param appenderRefName the names of the appenders to be used.
     */
    public XMLRootLogger(String level, ArrayList<String> appenderRefName){
        this.level = level;
        // The caller's list is kept by reference, so later changes to it show up in toString.
        this.appenderRefNames = appenderRefName;
    }
    
    public void registerNewLogger(String loggerName){
        // Appends the name as an appender reference. Duplicates are not checked, so the same ref
        // can appear twice.
        appenderRefNames.add(loggerName);
    }
    
    @Override
    public String toString(){
        String str = "<root level=\"" + level + "\">\n";
        for(String x : appenderRefNames){
            str += "<appender-ref ref=\"" + x + "\" />\n";
        }
        str += "</root>\n";
        return str;
    }

}
