package de.milaro.core.logging.data;

/**
 * Renders a Log4j2 RandomAccessFile appender element. All values are inserted between quotes
 * unchanged, so they must not contain double quotes or '&'.
 */
public class FileAppender extends XMLAppender{
    /**
     * Kept as text and written verbatim, so callers pass "true" or "false".
     */
    public final String append;
    public final String fileName;
    public final String pattern;
    
    /**
     * Creates a FileAppender
     * @param name used to refer to the Appender.
     * @param fileName log messages are appended to this file
     * @param pattern log messages will appear in this pattern
     * @param append log messages will be appended to the given file, if file 
     * already exists
     * @param filter (optional)
     */
    public FileAppender (String name, String fileName, String pattern, String append, Filter filter){
        super(name, filter);
        this.append = append;
        this.fileName = fileName;
        this.pattern = pattern;
    }

    @Override
    public String toString() {
        // A null fileName or append is written as the text "null".
        String str = "<RandomAccessFile name=\"" + name + "\" fileName=\"" + fileName + "\" append=\"" + append + "\">\n";
        str += "<patternLayout pattern=\"" + pattern + "\" />\n";
        str += filtersToString();
        str += "</RandomAccessFile>\n";
        return str;
    }
}
