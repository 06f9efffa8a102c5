package de.milaro.core.base.exception;

/**
 * The Class TreeParserException.
 */
public class TreeParserException extends Exception {

    /**
     * Whether an unexpected EOF (end of file) occurred.
     */
    private final boolean unexpectedEOF;

    /**
     * Whether no data was read before this Exception occurred.
     */
    private final boolean noDataRead;

    /**
     * Instantiates a new tree parser exception.
     *
     * @param string
     *            the string
     */
    public TreeParserException(String string) {
        this(string, false, false);
    }

    /**
     * Instantiates a new TreeParserException.
     *
     * Additionally, two booleans can be set to show whether an unexpected EOF occurred and whether
     * no data was read yet.
     *
     * @param message               the message
     *
     * @param unexpectedEOF         whether an unexpected EOF occurred while parsing
     *
     * @param noDataRead            whether no data was read before this Exception occurred
     */
    public TreeParserException(String message, boolean unexpectedEOF, boolean noDataRead) {
        super(message);
        this.unexpectedEOF = unexpectedEOF;
        this.noDataRead = noDataRead;
    }

    /**
     * Returns whether a clean end of stream occurred, i.e. the end of stream was reached
     * without any input being read.
     */
    public boolean cleanEndOfStreamOccurred() {

        return noDataRead && unexpectedEOF;
    }

    /**
     * Returns whether an unexpected end of stream (EOF) occurred.
     */
    public boolean unexpectedEndOfStreamOccurred() {
        return unexpectedEOF;
    }
}
