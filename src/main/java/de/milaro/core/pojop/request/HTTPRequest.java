package de.milaro.core.pojop.request;

import java.net.URI;
import java.util.Map;

/**
 * Representation of a request using the HTTP protocol.
 */
public class HTTPRequest implements Request {

	/**
	 * PML http request types.
	 */
	public static enum RequestType {
		Error, URI
	}

	/**
	 * Every public constructor goes through here, so type is always set; fields of the other kind
	 * stay null.
	 */
	private HTTPRequest(RequestType type) {
		this.type = type;
	}

	/**
	 * Only the exception is set; method, URI, protocol, headers and content stay null.
	 */
	public HTTPRequest(Exception exception) {
		this(RequestType.Error);
		this.exception = exception;
	}

	/**
	 * The header map and content array are kept as passed, so later changes by the caller show up
	 * in this request.
	 */
	public HTTPRequest(String method, URI uri, String protocol, Map<String, String> headers, byte[] content) {
		this(RequestType.URI);
		this.method = method;
		this.uri = uri;
		this.protocol = protocol;
		this.headers = headers;
		this.content = content;
	}

	private final RequestType type;
	private Exception exception;
	private String method;
	private URI uri;
	private String protocol;
	private Map<String, String> headers;
	private byte[] content;

	/**
	 * Get the PML http request type.
	 * 
	 * @return Returns the request type.
	 */
	public RequestType getType() {
		return type;
	}

	/**
	 * Get the HTTP request exception if request generation had an error.
	 * 
	 * @return Returns the exception or <code>null</code>.
	 */
	public Exception getException() {
		return exception;
	}

	/**
	 * Get the request URI.
	 * 
	 * @return Returns the request URI.
	 */
	public URI getURI() {
		return uri;
	}

	/**
	 * Get the HTTP method.
	 * 
	 * @return Returns the HTTP method.
	 */
	public String getMethod() {
		return method;
	}

	/**
	 * Get the HTTP protocol description.
	 * 
	 * @return Returns the HTTP protocol description.
	 */
	public String getProtocol() {
		return protocol;
	}

	/**
	 * Get the HTTP request byte content.
	 * 
	 * @return Returns the request byte content.
	 */
	public byte[] getContent() {
		return content;
	}

	/**
	 * Get the map of HTTP headers.
	 * 
	 * @return Returns the map of HTTP headers.
	 */
	public Map<String, String> getHeaders() {
		return headers;
	}

}
