/*
 * Serves HTTP on the base server's accept loop, giving each socket an HTTPSessionHandler with a
 * fresh request processor from the factory. The base reader thread calls nextRequest again and
 * again; it reads a request line, headers and a Content-Length body into an HTTPRequest with a
 * null id. Answers to requests are written by the base request tasks, while notify writes answers
 * that the processor pushes as events.
 */
package de.milaro.core.pojop.server;

import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.base.event.Observable;
import de.milaro.core.base.event.Observer;
import de.milaro.core.base.filter.Filter;
import de.milaro.core.base.type.Pair;
import de.milaro.core.base.util.Toolbox;
import de.milaro.core.pojop.processor.RequestProcessorFactory;
import de.milaro.core.pojop.request.HTTPRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HTTPServer extends AbstractServer<HTTPRequest> {

	private static final Logger LOGGER = LogManager.getLogger(HTTPServer.class);

	public HTTPServer(int port, RequestProcessorFactory<HTTPRequest> requestProcessorFactory) throws IOException {
		super(port, requestProcessorFactory);
	}

	@Override
	public SessionHandler createSessionHandler(Socket socket) {
		return new HTTPSessionHandler(socket, requestProcessorFactory.createRequestProcessor());
	}

	public class HTTPSessionHandler extends AbstractSessionHandler implements Observer<RequestProcessorFactory.RequestProcessorEvent> {

		public HTTPSessionHandler(Socket socket, RequestProcessorFactory.RequestProcessor<HTTPRequest> requestProcessor) {
			super(socket, requestProcessor);

			this.requestProcessor.addObserver(this);
		}

		/**
		 * Reads bytes up to '\n' and decodes them as UTF-8; a '\r' just before the '\n' is
		 * dropped, but a '\r' before any other byte is kept. "ab\r\n" gives "ab". Returns null
		 * only when the stream ends with no bytes collected for the line.
		 */
		public String readLine(InputStream in) throws IOException {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int c;
			boolean readCR = false;
			while ((c = in.read()) != -1) {
				if (c == '\n') {
					break;
				}

				if (readCR) {
					baos.write('\r');
				}

				readCR = c == '\r';

				if (!readCR) {
					baos.write(c);
				}
			}

			byte[] b = baos.toByteArray();
			if (c == -1 && b.length == 0) {
				return null;
			}

			return Toolbox.toUTF8String(b);
		}

		@Override
		public Pair<HTTPRequest, Tree> nextRequest() {
			try {
				String requestLine;
				// Blank lines before the request line are skipped; null means the peer closed the
				// stream, which ends the base run loop.
				while ((requestLine = readLine(instream)) != null && requestLine.trim().isEmpty()) {
					System.err.println("read: " + requestLine);
				}

				if (requestLine == null) {
					return null;
				}

				// Split on single spaces, "GET /x HTTP/1.1" gives three parts; fewer than two
				// parts becomes an error request rather than ending the session.
				String[] requestLineParts = requestLine.split(" ");

				if (requestLineParts.length < 2) {
					String errorstring = "got invalid HTTP request: " + requestLine;
					LOGGER.error(errorstring);
					return new Pair<HTTPRequest, Tree>(new HTTPRequest(new Exception(errorstring)), null);
				}

				String method = requestLineParts[0];
				URI uri = new URI(requestLineParts[1]).normalize();

				// protocol is optional for HTTP/0.9 requests
				String protocol = null;
				if (requestLineParts.length > 2) {
					protocol = requestLineParts[2];
				}

				// Case-insensitive keys let the Content-Length lookup match any spelling; a
				// repeated header keeps its last value, and the split limit of 2 keeps colons
				// inside values.
				Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
				String headerLine;
				while ((headerLine = readLine(instream)) != null && !headerLine.isEmpty()) {
					String[] keyVal = headerLine.split(":", 2);

					if (keyVal.length != 2) {
						LOGGER.debug("HTTPServer: ignore invalid header line (no colon) \"" + headerLine + "\"");
						continue;
					}

					headers.put(keyVal[0].trim(), keyVal[1].trim());
				}

				// A missing, non-numeric or negative length gives an empty body.
				int contentLength = 0;
				String contentLengthString = headers.get("Content-Length");
				if (contentLengthString != null) {
					try {
						contentLength = Integer.parseInt(contentLengthString.trim());
					} catch (NumberFormatException e) {
						LOGGER.debug("HTTPServer: ignore invalid content length: \"" + contentLengthString + "\"");
					}
					if (contentLength < 0) {
						LOGGER.debug("HTTPServer: ignore invalid content length: \"" + contentLengthString + "\"");
						contentLength = 0;
					}
				}

				ByteArrayOutputStream body = new ByteArrayOutputStream();
				// Each read asks for at most 8192 bytes: Content-Length 10000 asks for 8192, then
				// 1808. Length 0 makes an empty buffer and skips the loop.
				byte[] buffer = new byte[Math.min(contentLength, 8192)];
				// read until the announced length is complete or the stream ends
				int actualLength = 0;
				int read;
				while (actualLength < contentLength
						&& (read = instream.read(buffer, 0, Math.min(buffer.length, contentLength - actualLength))) != -1) {
					body.write(buffer, 0, read);
					actualLength += read;
				}

				if (actualLength < contentLength) {
					LOGGER.debug("HTTPServer: content length was " + contentLength + ", but only " + actualLength + " bytes transmitted");
				}

				byte[] content = body.toByteArray();

				// The id is always null, so every request reaches the scheduler under the same
				// key.
				return new Pair<HTTPRequest, Tree>(new HTTPRequest(method, uri, protocol, headers, content), null);
			} catch (URISyntaxException e) {
				return new Pair<HTTPRequest, Tree>(new HTTPRequest(e), null);
			} catch (SocketException e) {
				if (keepAnswering) {
					LOGGER.error("Socket error in client socket", e);
				}
				keepAnswering = false;
			} catch (IOException e) {
				LOGGER.error("IO error in client socket", e);
				keepAnswering = false;
			}
			return null;
		}

		/**
		 * Writes answers the processor pushes on its own, with a null id; a failed write clears
		 * keepAnswering so reading stops.
		 */
		@Override
		public void notify(Observable<? extends RequestProcessorFactory.RequestProcessorEvent> sender, RequestProcessorFactory.RequestProcessorEvent event, Filter filter) {
			try {
				outwrite(event.getAnswer(), null);
			} catch (IOException e) {
				LOGGER.error("IO error client socket", e);
				keepAnswering = false;
			}
		}

		@Override
		public String getConnectionTypeName() {
			return "HTTP";
		}

	}

}
