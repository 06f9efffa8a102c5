package de.milaro.core.logging.data;

/**
 * Renders a Log4j2 Socket appender element. port and reconnectionDelay are text written verbatim,
 * so they must already be numeric strings; reconnectionDelay is in milliseconds.
 */
public class SocketAppender extends XMLAppender{
    public final String host;
    public final String port;
    public final String reconnectionDelay;
    public final String protocol;
    public final String pattern;

    /**
     * Creates a SocketAppender which sends log messages to the given host.
     * The host should run Log4j2.
     * @param name used to refer to the appender
     * @param host the host running Log4j2
     * @param port the port on which the remote host is listening
     * @param reconnectionDelay if a connection can't be established the system
     * waits the specified amount of milliseconds, until it reconnects to the
     * host
     * @param protocol "TCP" (loss-free connection) or "UDP" to be used
     * @param pattern log messages will appear in this pattern
     * @param filter (optional)
     */
    public SocketAppender(String name, String host, String port, String reconnectionDelay, String protocol, String pattern, Filter filter){
        super(name, filter);
        this.host = host;
        this.port = port;
        this.reconnectionDelay = reconnectionDelay;
        this.protocol = protocol;
        this.pattern = pattern;
    }
    
    @Override
    public String toString(){
        // No escaping is applied, so none of these values may contain double quotes or '&'.
        String str = "<Socket name=\""+ name + "\" host=\"" + host + "\" port=\"" + port + "\" reconnectionDelay=\""
                + reconnectionDelay + "\" protocol=\"" + protocol + "\">\n";
        str += "<patternLayout pattern=\"" + pattern + "\"/>\n";
        str += filtersToString();
        // This closing tag has no trailing newline, so whatever is appended next starts on the
        // same line.
        str += "</Socket>";
        return str;
    }

}
