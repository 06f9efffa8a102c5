package de.milaro.core.pojop.server;

import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.base.event.Observable;
import de.milaro.core.base.event.Observer;
import de.milaro.core.base.filter.Filter;
import de.milaro.core.base.type.Pair;
import de.milaro.core.base.util.Toolbox;
import de.milaro.core.pojop.processor.RequestProcessorFactory;
import de.milaro.core.pojop.request.WebSocketRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Implementation of a WebSocketServer.
 * 
 */
public class WebSocketServer extends AbstractServer<WebSocketRequest> {

	private static final Logger LOGGER = LogManager
			.getLogger(WebSocketServer.class);

	/**
	 * Creates a new WebSocketServer.
	 * 
	 * @param port the port
	 * @param requestProcessorFactory the request processor factory
	 * @throws IOException
	 */
	public WebSocketServer(int port,
			RequestProcessorFactory<WebSocketRequest> requestProcessorFactory)
			throws IOException {
		super(port, requestProcessorFactory);
	}
	
	@Override
	public SessionHandler createSessionHandler(Socket socket) {
		return new WebSocketSessionHandler(socket,
				requestProcessorFactory.createRequestProcessor());
	}

	/**
	 * Handles one client connection. Requests are read as HTTP until a
	 * complete WebSocket handshake was received, then as WebSocket frames.
	 */
	protected class WebSocketSessionHandler
			extends
			AbstractSessionHandler
			implements
			Observer<RequestProcessorFactory.RequestProcessorEvent> {

		private boolean isUpgraded = false;

		/**
		 * Creates a new WebSocketSessionHandler for the specified socket and
		 * RequestProcessor.
		 * 
		 * @param socket the socket
		 * @param requestProcessor
		 */
		public WebSocketSessionHandler(Socket socket,
				RequestProcessorFactory.RequestProcessor<WebSocketRequest> requestProcessor) {
			super(socket, requestProcessor);
			this.requestProcessor.addObserver(this);
		}

		@Override
		public String getConnectionTypeName() {
			return "WebSocket";
		}

		@Override
		public void notify(
				Observable<? extends RequestProcessorFactory.RequestProcessorEvent> sender,
				RequestProcessorFactory.RequestProcessorEvent event, Filter filter) {
			try {
				outwrite(event.getAnswer(), null);
			} catch (IOException e) {
				LOGGER.error("IO error client socket", e);
				keepAnswering = false;
			}
		}

		@Override
		public Pair<WebSocketRequest, Tree> nextRequest() {
			Pair<WebSocketRequest, Tree> ret;
			if (isUpgraded) {
				ret = nextRequestWebSocket();
			} else {
				ret = nextRequestHTTP();
				if (ret != null
						&& ret.getFirst().getType() == WebSocketRequest.RequestType.HTTP) {
					if (checkForHandshake(ret.getFirst())) {
						isUpgraded = true;
					}
				}
			}
			return ret;
		}

		private Pair<WebSocketRequest, Tree> nextRequestHTTP() {

			try {
				String requestLine;
				while ((requestLine = readLine(instream)) != null
						&& requestLine.trim().isEmpty()) {
					// Robustness: "should ignore any empty lines received where
					// a Request-Line is expected"
					System.err.println("read: " + requestLine);
				}

				if (requestLine == null) {
					// no valid request
					return null;
				}

				String[] requestLineParts = requestLine.split(" ");
				if (requestLineParts.length < 2) {
					String errorstring = "got invalid HTTP request: "
							+ requestLine;
					LOGGER.error(errorstring);
					return new Pair<WebSocketRequest, Tree>(
							new WebSocketRequest(new Exception(errorstring)),
							null);
				}
				String method = requestLineParts[0];
				URI uri = new URI(requestLineParts[1]).normalize();
				String protocol = null;
				if (requestLineParts.length > 2) {
					protocol = requestLineParts[2];
				}

				// Headers
				Map<String, String> headers = new TreeMap<String, String>(
						String.CASE_INSENSITIVE_ORDER);
				String headerLine;
				while ((headerLine = readLine(instream)) != null
						&& !headerLine.isEmpty()) {
					String[] keyVal = headerLine.split(":", 2);
					if (keyVal.length != 2) {
						LOGGER.debug("HTTPServer: ignore invalid header line (no colon) \""
								+ headerLine + "\"");
					} else {
						headers.put(keyVal[0].trim(), keyVal[1].trim());
					}
				}

				// check Content-Length header
				int contentLength = 0;
				String contentLengthString = headers.get("Content-Length");
				if (contentLengthString != null) {
					try {
						contentLength = Integer.parseInt(contentLengthString
								.trim());
						if (contentLength < 0) {
							LOGGER.debug("HTTPServer: ignore invalid content length: \""
									+ contentLengthString + "\"");
							contentLength = 0;
						}
					} catch (NumberFormatException e) {
						LOGGER.debug("HTTPServer: ignore invalid content length: \""
								+ contentLengthString + "\"");
					}
				}
				ByteArrayOutputStream contentStream = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int actualLength = 0;
				while (actualLength < contentLength) {
					int n = instream.read(buffer, 0,
							Math.min(buffer.length, contentLength - actualLength));
					if (n == -1) {
						break;
					}
					contentStream.write(buffer, 0, n);
					actualLength += n;
				}
				if (actualLength < contentLength) {
					LOGGER.debug("HTTPServer: content length was "
							+ contentLength + ", but only " + actualLength
							+ " bytes transmitted");
				}
				byte[] content = contentStream.toByteArray();
				return new Pair<WebSocketRequest, Tree>(new WebSocketRequest(
						method, uri, protocol, headers, content), null);
			} catch (URISyntaxException e) {
				return new Pair<WebSocketRequest, Tree>(
						new WebSocketRequest(e), null);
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

		private Pair<WebSocketRequest, Tree> nextRequestWebSocket() {
			try {
				int data = instream.read();
				if (data == -1) {
					return null;
				}

				int fin = data & 0x80; // 1000 0000, fin indicates last frame
										// of the request
				int rsv = data & 0x70; // reserved bits, should all be 0 in the
										// absence of extensions
				int opcode = data & 0xf;

				data = instream.read();
				if (data == -1) {
					return null;
				}

				int mask = data & 0x80; // payload is masked if bit is set
				int len = data & 0x7f; // length (7 bit) or extended length flag
										// (7 bit + 16 bit) or (7bit+64bit)

				long length;
				if (len == 126) {
					// 16-bit length, padded to 8 bytes
					ByteBuffer bb = ByteBuffer.allocate(8);
					for (int i = 0; i < 6; i++) {
						bb.put((byte) 0);
					}
					for (int i = 0; i < 2; i++) {
						data = instream.read();
						if (data == -1) {
							return null;
						}
						bb.put((byte) data);
					}
					bb.rewind();
					length = bb.getLong();
				} else if (len == 127) {
					// 64-bit length
					ByteBuffer bb = ByteBuffer.allocate(8);
					for (int i = 0; i < 8; i++) {
						data = instream.read();
						if (data == -1) {
							return null;
						}
						bb.put((byte) data);
					}
					bb.rewind();
					length = bb.getLong();
					if (length < 0) {
						// RFC6455: "with the most significant bit MUST be
						// 0"
						LOGGER.warn("Client " + clientHost + ":" + clientPort
								+ " provided wrong frame length.");
						return null;
					}
				} else {
					// literal length 0-125
					length = len;
				}

				// RFC6455: "The client MUST mask all the frames that it sends
				// to the server"
				if (mask == 0) {
					LOGGER.warn("Mask flag was not set by client "
							+ clientHost + ":" + clientPort);
					return null;
				}

				byte[] maskingKey = new byte[4];
				for (int i = 0; i < 4; i++) {
					data = instream.read();
					if (data == -1) {
						return null;
					}
					maskingKey[i] = (byte) data;
				}

				if (length > Integer.MAX_VALUE) {
					throw new IllegalArgumentException(
							"Frame length is too big!");
				}

				// read and unmask the payload byte by byte
				ByteArrayOutputStream payLoadStream = new ByteArrayOutputStream();
				for (int i = 0; i < length; i++) {
					data = instream.read();
					if (data == -1) {
						return null;
					}
					payLoadStream.write((byte) ((byte) data ^ maskingKey[i % 4]));
				}
				byte[] payLoad = payLoadStream.toByteArray();

				WebSocketRequest.WSDataType dataType;
				switch (opcode) {
				case 0:
					// continuation frame
					dataType = WebSocketRequest.WSDataType.Continuation;
					break;
				case 1:
					// text frame
					dataType = WebSocketRequest.WSDataType.Text;
					break;
				case 2:
					// binary frame
					dataType = WebSocketRequest.WSDataType.Binary;
					break;
				case 8:
					// connection close frame
					dataType = WebSocketRequest.WSDataType.Close;
					break;
				case 9:
					// ping
					dataType = WebSocketRequest.WSDataType.Ping;
					break;
				case 10:
					// pong
					dataType = WebSocketRequest.WSDataType.Pong;
					break;
				default:
					// unknown
					LOGGER.warn("Unknown opcode " + opcode + " received from "
							+ clientHost + ":" + clientPort);
					return null;
				}

				return new Pair<WebSocketRequest, Tree>(new WebSocketRequest(
						fin, rsv, dataType, payLoad), null);
			} catch (IOException e) {
				LOGGER.error("IO error in client socket", e);

				keepAnswering = false;
			}

			return null;
		}

		private boolean checkForHandshake(WebSocketRequest request) {
			short c = 0;

			// RFC6455 "An |Upgrade| header field containing the value
			// "websocket", treated as an ASCII case-insensitive value"
			String value = request.getHeaders().get("Upgrade");
			if (value != null
					&& value.toLowerCase(Locale.ROOT).contains("websocket")) {
				c++;
			}

			// RFC6455 "A |Connection| header field that includes the token
			// "Upgrade", treated as an ASCII case-insensitive value"
			value = request.getHeaders().get("Connection");
			if (value != null
					&& value.toLowerCase(Locale.ROOT).contains("upgrade")) {
				c++;
			}

			// RFC6455 "A |Sec-WebSocket-Key| header field with a base64-encoded
			// (see Section 4 of [RFC4648]) value that, when decoded, is 16
			// bytes in length."
			// only the presence of the header is checked
			value = request.getHeaders().get("Sec-WebSocket-Key");
			if (value != null) {
				c++;
			}

			// RFC6455 "A |Sec-WebSocket-Version| header field, with a value of
			// 13."
			// other versions are not supported and only logged
			value = request.getHeaders().get("Sec-WebSocket-Version");
			if (value != null && value.equals("13")) {
				c++;
			} else if (value != null) {
				LOGGER.warn("Got unsupported Sec-WebSocket-Version (" + value
						+ ") from client " + clientHost + ":" + clientPort);
			}

			// must all be set
			if (c == 4) {
				request.setHandshake(true);
				return true;
			} else if (c > 0) {
				LOGGER.debug("Got incomplete handshake from client "
						+ clientHost + ":" + clientPort);
			}
			return false;
		}

		private String readLine(InputStream in) throws IOException {
			// read a line without CRLF

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int c;
			boolean readCR = false;

			while ((c = in.read()) != -1) {
				if (c == '\n')
					break;
				// CR not at the end -> just add to string
				if (readCR)
					baos.write('\r');

				readCR = c == '\r';

				// only write if we know that this is no CR
				if (!readCR)
					baos.write(c);
			}

			byte[] b = baos.toByteArray();
			if (c == -1 && b.length == 0) {
				return null;
			}

			return Toolbox.toUTF8String(b);
		}

	}

}
