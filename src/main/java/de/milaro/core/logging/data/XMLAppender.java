/*
 * Base for the XML-writing appender classes: holds a name and an optional threshold filter, and
 * renders that filter inside a filters element, or nothing when it is null.
 */
package de.milaro.core.logging.data;

public abstract class XMLAppender {
    /**
     * name: Used to refer to the Appender.
     */
    public final String name;
    
    /**
     * (optional)
     */
    public final Filter filter;

    public XMLAppender(String name, Filter filter){
        this.name = name;
        this.filter = filter;
    }
    
    public String filtersToString(){
        if(filter != null){
            String str = "<filters>\n";
            str += filter;
            str += "</filters>\n";
            return str;
        } else {
            return "";
        }
    }
    
    
}
