package de.milaro.core.pojop.request;

import java.net.URI;
import java.util.Map;

/**
 * Representation of a request using the web socket protocol.
 */
public class WebSocketRequest implements Request {

	/**
	 * Web socket PML request types.
	 */
	public static enum RequestType {
		/**
		 * Getters that apply per type: Error uses getException; HTTP uses method, URI, protocol,
		 * headers and content; WebSocket uses data type, fin and payload. The rest return null or
		 * false.
		 */
		Error, HTTP, WebSocket
	}

	/**
	 * Web socket types.
	 */
	public static enum WSDataType {
		Continuation, Text, Binary, Close, Ping, Pong
	}

	public WebSocketRequest(Exception exception) {
		this.type = RequestType.Error;
		this.exception = exception;
	}

	/**
	 * The handshake flag always starts false here; only setHandshake changes it.
	 */
	public WebSocketRequest(String method, URI uri, String protocol, Map<String, String> headers, byte[] content) {
		this.type = RequestType.HTTP;

		this.content = content;
		this.headers = headers;
		this.handshake = false;
		this.method = method;
		this.protocol = protocol;
		this.uri = uri;
	}

	/**
	 * Any nonzero fin counts as set, e.g. 1 gives true. The HTTP fields stay null and handshake
	 * stays false.
	 */
	public WebSocketRequest(int fin, int rsv, WSDataType dataType, byte[] payLoad) {
		this.type = RequestType.WebSocket;

		this.dataType = dataType;
		this.fin = (fin != 0);
		this.payLoad = payLoad;
	}

	private final RequestType type;
	private Exception exception;
	private byte[] content;
	private boolean handshake;
	private Map<String, String> headers;
	private String method;
	private String protocol;
	private URI uri;
	private WSDataType dataType;
	private boolean fin;
	private byte[] payLoad;

	/**
	 * Get the request type.
	 * 
	 * @return Returns the request type.
	 */
	public RequestType getType() {
		return type;
	}

	/**
	 * Get the request content.
	 * 
	 * @return Returns the request content.
	 */
	public byte[] getContent() {
		return content;
	}

	/**
	 * Get the web socket request type.
	 * 
	 * @return Returns the web socket request type.
	 */
	public WSDataType getDataType() {
		return dataType;
	}

	/**
	 * Get the exception of the web socket request.
	 * 
	 * @return Returns the exception of the web socket request.
	 */
	public Exception getException() {
		return exception;
	}

	/**
	 * Get the map of HTTP headers.
	 * 
	 * @return Returns the map of HTTP headers.
	 */
	public Map<String, String> getHeaders() {
		return headers;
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
	 * Get the web socket request pay load data.
	 * 
	 * @return Returns the web socket request pay load data.
	 */
	public byte[] getPayLoad() {
		return payLoad;
	}

	/**
	 * Get the HTTP protocol name.
	 * 
	 * @return Returns the HTTP protocol name.
	 */
	public String getProtocol() {
		return protocol;
	}

	/**
	 * Get the HTTP request URI.
	 * 
	 * @return Returns the HTTP request URI.
	 */
	public URI getUri() {
		return uri;
	}

	/**
	 * Flag that the request ends.
	 * 
	 * @return Returns <code>true</code> if the request ends.
	 */
	public boolean isFin() {
		return fin;
	}

	/**
	 * Get the handshake flag.
	 * 
	 * @return Returns <code>true</code> if the request is a handshake.
	 */
	public boolean isHandshake() {
		return handshake;
	}

	/**
	 * Set the handshake flag.
	 * 
	 * @param value
	 *            The value to be set.
	 */
	public void setHandshake(boolean value) {
		// This is the only field that can change after construction.
		this.handshake = value;
	}

}
