package de.milaro.core.logging.data;

public class XMLLogger {
    
    public final String name;
    public String level;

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
        // Writes a self-closing logger element with no appender references.
        return "<logger name=\"" + name + "\" level=\"" + level + "\" />\n";
    }
}
