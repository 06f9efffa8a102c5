package de.milaro.core.logging.data;

import java.util.ArrayList;

public class XMLLogger {
    
    public final String name;
    public String level;
    public final ArrayList<String> appenderRefNames = new ArrayList<String>();

    /**
     * Creates a XMLLogger.
     * @param name points to a certain Appender
     * @param level defines the verbosity of the Logger (null: the parent's level)
     */
    public XMLLogger(String name, String level){
        this.name = name;
        // A null level writes no level, so log4j takes the parent's. name is fixed, but level can be changed later.
        this.level = level;
    }
    
    @Override
    public String toString(){
        // Writes a self-closing logger element when it has no appender references.
        String start = "<logger name=\"" + name + "\"" + (level != null ? " level=\"" + level + "\"" : "");
        if (appenderRefNames.isEmpty()) {
            return start + " />\n";
        }
        String str = start + ">\n";
        for (String x : appenderRefNames) {
            str += "<appender-ref ref=\"" + x + "\" />\n";
        }
        return str + "</logger>\n";
    }
}
