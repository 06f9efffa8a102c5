package de.milaro.core.logging.data;

/**
 * Renders one Log4j2 ThresholdFilter element. toString ends without a newline, so the closing
 * filters tag follows on the same line.
 */
public class Filter {
    
    public final String level; //ThresholdFilter like: level="error"
    public final String onMatch; //defines the behavior of the logger when the filter "triggers", eg. onMatch="DENY" should drop the event
    /**
     * Written into the onMismatch attribute as given; a null value appears as the text "null".
     */
    public final String onMismatch;
    
    /**
     * Define the ThresholdFilter to be used.
     * @param level is used as threshold to filter the log events
     * @param onMatch defines the filters behavior when the threshold is met
     * @param onMismatch defines the filters behavior when the threshold is
     * not met
     */
    public Filter(String level, String onMatch, String onMismatch){
        this.level = level;
        this.onMatch = onMatch;
        this.onMismatch = onMismatch;
    }
    
    @Override
    public String toString(){
        return "<ThresholdFilter level=\"" + level + "\" onMatch=\"" + onMatch + "\" onMismatch=\""+ onMismatch + "\" />";
    }
    
}
