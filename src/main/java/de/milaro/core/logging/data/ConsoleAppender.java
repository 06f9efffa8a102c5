package de.milaro.core.logging.data;

/**
 * Renders a Log4j2 Console appender element. Every field is inserted between quotes unchanged, so
 * values must not contain double quotes or '&'.
 */
public final class ConsoleAppender extends XMLAppender{
    public final String pattern;
    public final String target;

    /**
     * Creates a ConsoleAppender.
     * @param name used to refer to the Appender
     * @param pattern the log messages will appear in this pattern
     * @param target "SYSTEM_OUT" or "SYSTEM_ERR"
     * @param filter (optional)
     */
    public ConsoleAppender(String name, String pattern, String target, Filter filter){
        super(name, filter);
        this.pattern = pattern;
        this.target = target;
    }
    
    @Override
    public String toString(){
        // follow="true" is always written, whatever target is.
        String str = "<Console name=\""+ name + "\" target=\"" + target + "\" follow=\"true\">\n";
        // The filters block comes after the layout and is left out entirely when no filter was
        // given.
        str += "<patternLayout pattern=\"" + pattern + "\" />\n";
        str += filtersToString();
        str += "</Console>\n";
        return str;
    }

}
