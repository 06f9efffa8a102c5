package de.milaro.core.pojop.util;

import de.milaro.core.pojop.answer.AbstractAnswer;
import de.milaro.core.pojop.answer.HTTPAnswer;

import java.util.HashMap;
import java.util.Map;

/**
 * Helpers for HTTP
 */
public final class HTTPHelper {

	/**
	 * Creates a HTTP answer for the given message with the given content type,
	 * protocol version 1.1, Keep-Alive not set, and status code 200 (OK).
	 * 
	 * @param message the byte array message
	 * @param contentType the HTTP response header content type
	 * @return the HTTP answer
	 */
	public static HTTPAnswer createAnswer(byte[] message, String contentType) {
		return createAnswer("HTTP/1.1", "200 OK", false, message, contentType);
	}

	/**
	 * Creates a HTTP answer for the given message with the given content type,
	 * protocol version 1.1, Keep-Alive not set, and status code 200 (OK).
	 * 
	 * @param message the string message
	 * @param contentType the HTTP response header content type
	 * @return the HTTP answer
	 */
	public static HTTPAnswer createAnswer(String message, String contentType) {
		return createAnswer("HTTP/1.1", "200 OK", false, message.getBytes(),
				contentType);
	}

	/**
	 * Creates a HTTP answer for the given message with the given content type,
	 * protocol version 1.1 and status code 200 (OK).
	 * 
	 * @param message the byte array message
	 * @param contentType the HTTP response header content type
	 * @param keepAlive use Keep-Alive?
	 * @return the HTTP answer
	 */
	public static HTTPAnswer createAnswer(byte[] message, String contentType,
			boolean keepAlive) {
		return createAnswer("HTTP/1.1", "200 OK", keepAlive, message,
				contentType);
	}

	/**
	 * Creates a HTTP answer for the given message with the given content type,
	 * protocol version 1.1 and status code 200 (OK).
	 * 
	 * @param message the string message
	 * @param contentType the HTTP response header content type
	 * @param keepAlive use Keep-Alive?
	 * @return the HTTP answer
	 */
	public static HTTPAnswer createAnswer(String message, String contentType,
			boolean keepAlive) {
		return createAnswer("HTTP/1.1", "200 OK", keepAlive,
				message.getBytes(), contentType);
	}

	/**
	 * Creates a HTTP answer for the given message with the given content type,
	 * protocol version 1.1 and the given status.
	 * 
	 * @param message the byte array message
	 * @param contentType the HTTP response header content type
	 * @param keepAlive use Keep-Alive?
	 * @param status the HTTP response status
	 * @return the HTTP answer
	 */
	public static HTTPAnswer createAnswer(byte[] message, String contentType,
			boolean keepAlive, String status) {
		return createAnswer("HTTP/1.1", status, keepAlive, message,
				contentType);
	}

	/**
	 * Creates a HTTP answer for the given message with the given content type,
	 * protocol version 1.1 and the given status.
	 * 
	 * @param message the string message
	 * @param contentType the HTTP response header content type
	 * @param keepAlive use Keep-Alive?
	 * @param status the HTTP response status
	 * @return the HTTP answer
	 */
	public static HTTPAnswer createAnswer(String message, String contentType,
			boolean keepAlive, String status) {
		return createAnswer("HTTP/1.1", status, keepAlive,
				message.getBytes(), contentType);
	}

	/**
	 * Creates a HTTP answer for the given message with the given content type,
	 * protocol version, and status.
	 * 
	 * @param protocolType the protocol version
	 * @param status the HTTP response status line
	 * @param keepAlive use Keep-Alive?
	 * @param message the byte array message
	 * @param contentType the HTTP response header content type
	 * @return the HTTP answer
	 */
	public static HTTPAnswer createAnswer(String protocolType, String status,
			boolean keepAlive, byte[] message, String contentType) {
		AbstractAnswer aa = new AbstractAnswer(message);
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Content-Type", contentType);
		// Content-Length is always sent, so a client on a kept-alive connection finds the body's end
		headers.put("Content-Length", String.valueOf(message.length));
		return new HTTPAnswer(protocolType, status, keepAlive, headers, aa);
	}
	
}
