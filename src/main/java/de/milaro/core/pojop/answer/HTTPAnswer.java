package de.milaro.core.pojop.answer;

import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.base.util.Toolbox;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Answer that wraps another answer and prepends an HTTP header to it.
 */
public class HTTPAnswer implements Answer {

    /**
	 * Default type of the HTTP protocol to be used for new HTTP-Answers:
	 * Dictates according stream settings and the type of the first answer line.
	 */
    public static final String DEFAULT_PROTOCOL_TYPE = "HTTP/1.1";

    /**
     * Default content type to be used for new HTTP-Answers.
     */
    public static final String DEFAULT_CONTENT_TYPE = "text/plain; charset=utf-8";

    /**
     * Default status type of an HTTP-Answer.
     * @see #DEFAULT_PROTOCOL_TYPE
     */
    public static final String DEFAULT_STATUS = "200 OK";

    /**
     * Default keep-alive setting of an HTTP-Answer.
     */
    public static final boolean DEFAULT_KEEPALIVE = false;

	protected AbstractAnswer answer;
    protected boolean writeHeader;

	protected boolean keepAlive;
    protected String status, protocolType;
    protected Map<String, String> headers;

    /**
     * Creates a new HTTP Answer which wraps a given answer and takes care of necessary headers etc.
     * Simple variant that does not allow much configuration. Only specifies whether or not the header should be
     * written.
     * For more configuration, see the constructors
     * {@link #HTTPAnswer(String, String, boolean, java.util.Map, AbstractAnswer)} and
     * {@link #HTTPAnswer(boolean, AbstractAnswer)}.
     * @param answer answer the HTTP answer shall wrap
     * @param writeHeader whether or not the header shall be written
     */
    public HTTPAnswer(AbstractAnswer answer, boolean writeHeader) {
		// Set after delegating, because the delegated constructor always sets writeHeader to true.
		this(DEFAULT_PROTOCOL_TYPE, DEFAULT_STATUS, DEFAULT_KEEPALIVE, null, answer);
        this.writeHeader = writeHeader;

	}

    /**
     * Creates a new HTTP Answer which wraps a given answer and takes care of necessary headers etc.
     * Simple variant that does not allow much configuration.
     * For more configuration, see the constructor
     * {@link #HTTPAnswer(String, String, boolean, java.util.Map, AbstractAnswer)}
     * @param answer answer the HTTP answer shall wrap
     */
	public HTTPAnswer(AbstractAnswer answer) {
		this(DEFAULT_PROTOCOL_TYPE, DEFAULT_STATUS, DEFAULT_KEEPALIVE, null, answer);

	}

    /**
     * Creates a new HTTP Answer which wraps a given answer and takes care of necessary headers etc.
     * Simple variant that does not allow much configuration.
     * For more configuration, see the constructor
     * {@link #HTTPAnswer(String, String, boolean, java.util.Map, AbstractAnswer)}
     * @param answer answer the HTTP answer shall wrap
     * @param keepAlive whether or not to keep alive
     */
	public HTTPAnswer(boolean keepAlive, AbstractAnswer answer) {
		this(DEFAULT_PROTOCOL_TYPE, DEFAULT_STATUS, keepAlive, null, answer);

	}

    /**
     * Creates a new HTTP Answer which wraps a given answer and takes care of necessary headers etc.
     * Variant with some level of customization in order to allow to send specific headers to the client.
     * For more configuration, see the constructor
     * {@link #HTTPAnswer(String, String, boolean, java.util.Map, AbstractAnswer)}
     * @param headers header elements to write to the client
     * @param answer answer the HTTP-answer shall wrap
     */
	public HTTPAnswer(Map<String, String> headers, AbstractAnswer answer) {
		this(DEFAULT_PROTOCOL_TYPE, DEFAULT_STATUS, DEFAULT_KEEPALIVE, headers, answer);

	}

    /**
     * Creates a new HTTP-Answer which wraps another answer
     * @param protocolType protocol version (e.g. "HTTP/1.1") to be used
     * @param status status of the returned answer
     * @param keepAlive whether or not the session shall stay open
     * @param headers headers (key-keyValue-pairs) to be sent to the client
     * @param answer answer to handle; will be written directly into the output stream
     */
    public HTTPAnswer(String protocolType, String status, boolean keepAlive, Map<String, String> headers,
            AbstractAnswer answer) {

		// A caller's map is modified in place: Content-Type and Connection are added to it.
		if (headers == null) {
			headers = new HashMap<String, String>();
		}
		// A caller-supplied Content-Type is kept, but Connection is always overwritten from
		// keepAlive.
		if (!headers.containsKey("Content-Type")) {
			headers.put("Content-Type", DEFAULT_CONTENT_TYPE);
		}
		headers.put("Connection", (keepAlive ? "keep-alive" : "close"));

		this.protocolType = protocolType;
		this.status = status;
		this.keepAlive = keepAlive;
		this.headers = headers;
        this.answer = answer;
        this.writeHeader = true;
	}

    @Override
    public void writeTo(OutputStream out, Tree id) throws IOException {
        // When false only the body is written, but keepAlive still decides
        // isEndOfSessionRequested.
        if (writeHeader) {
            writeHeader(out);
        }
        answer.writeTo(out, id);
	}


	private void writeHeader(OutputStream out) throws IOException {

		StringBuilder sb = new StringBuilder();
		// Status line, e.g. "HTTP/1.1 200 OK\r\n" with the defaults.
		sb.append(protocolType + " " + status + "\r\n");

		// Header order follows map iteration, which is unordered for the default HashMap.
		for (Map.Entry<String, String> e : headers.entrySet()) {
			sb.append(e.getKey());
			sb.append(": ");
			sb.append(e.getValue());
			sb.append("\r\n");
		}
		// The empty line ends the header. Content-Length is sent only when the given headers hold
		// it, as HTTPHelper's do; otherwise the body's end is marked only by closing the connection.
		sb.append("\r\n");
        // The header is encoded as UTF-8.
        out.write(Toolbox.toUTF8Bytes(sb.toString()));
    }

    @Override
    public boolean isEndOfSessionRequested() {
        // Without keep-alive the session ends after this answer is written.
        return !keepAlive;
    }
}
