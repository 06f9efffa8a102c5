package de.milaro.core.logging.data;

import java.util.ArrayList;

public class XMLLogger {
    
    public final String name;
    public String level;
    public final ArrayList<String> appenderRefNames = new ArrayList<String>();

    /**
     * Creates a XMLLogger.
     * @param name points to a certain Appender
     * @param level defines the verbosity of the Logger (default="DEBUG")
     */
    public XMLLogger(String name, String level){
        this.name = name;
        // A null level falls back to "DEBUG". name is fixed, but level can be changed later.
        this.level = level != null ? level : "DEBUG";
    }
    
    @Override
    public String toString(){
        // Writes a self-closing logger element when it has no appender references.
        if (appenderRefNames.isEmpty()) {
            return "<logger name=\"" + name + "\" level=\"" + level + "\" />\n";
        }
        String str = "<logger name=\"" + name + "\" level=\"" + level + "\">\n";
        for (String x : appenderRefNames) {
            str += "<appender-ref ref=\"" + x + "\" />\n";
        }
        return str + "</logger>\n";
    }
}
