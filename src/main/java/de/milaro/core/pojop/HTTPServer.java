package de.milaro.core.pojop;

import de.milaro.core.base.ObjectDescriptor;
import de.milaro.core.base.Toolbox;
import de.milaro.core.pojop.logging.LoggingMode;
import de.milaro.core.sexpression.Atom;
import de.milaro.core.sexpression.SExpression;
import de.milaro.core.sexpression.SExpressionParser;
import de.milaro.core.sexpression.Struct;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * Provides a simple HTTP interface to communicate with objects using S-Expressions.
 * 
 * @see HTTPHeader
 * @see HTTPHeaderObserve
 */
public class HTTPServer extends SocketServer {

	/**
	 * This HTTP header is prepended to HTTP session when not observing.
	 */
	private static final String HTTPHeader = "HTTP/1.1 200 OK\r\n" + "Content-Type: text/plain; charset=utf-8\r\n"
			+ "Connection: close\r\n" + "\r\n";

	/**
	 * This HTTP header is prepended to HTTP session when observing some object.
	 */
	private static final String HTTPHeaderObserve = "HTTP/1.1 200 OK\r\n" + "Content-Type: text/plain; charset=utf-8\r\n"
			+ "Connection: keep-alive\r\n" + "\r\n";

	/**
	 * Constructs a new <code>HTTPServer</code> for the given object.
	 * 
	 * @param port
	 *            the port on which the {@link HTTPServer} should be available
	 * @param objectDescriptor
	 *            the {@link ObjectDescriptor} of the object of which class this <code>HTTPServer</code> offers methods.
	 * @param objectID
	 *            the ID of this object
	 * @param logmode
	 *            the <code>LoggingMode</code> to use for each session handler
	 * @param logout
	 *            the <code>OutputStream</code> to log to
	 * @param simulation
	 *            <code>true</code> if in simulation mode, which means that inputstream is not from a socket but from a
	 *            file or other non-interactive streams.
	 * @throws IOException
	 *             if creation of <code>ServerSocket</code> or logging file fails
	 */
	public HTTPServer(int port, ObjectDescriptor objectDescriptor, SExpression objectID, LoggingMode logmode,
			OutputStream logout, boolean simulation) throws IOException {
		super(port, objectDescriptor, objectID, logmode, logout, simulation);
	}

	/**
	 * Simple <code>SocketSessionHandler</code> implementation using HTTP. The first line of a request is read as an
	 * HTTP request line, and the path of its URI selects the service:
	 * <ul>
	 * <li>"/call": the query part of the URI is answered as an S-Expression request, then the session is closed.</li>
	 * <li>"/observe": observation on this object is started, optionally using the query part of the URI as filter
	 * S-Expression. The connection is kept open so that events can be sent.</li>
	 * <li>any other path: a help text in plain text is written and the session is closed.</li>
	 * </ul>
	 * If the request line is not valid, this session handler writes a <code>Struct</code> of an atom
	 * <code>:error</code> and an additional quoted atom containing the error message.
	 */
	private class HTTPSessionHandler extends SocketSessionHandler {

		/**
		 * Creates a <code>SocketSessionHandler</code> for the given socket and using the given parameters.
		 * 
		 * @param socket
		 *            the <code>Socket</code> of the client
		 * @param logmode
		 *            the <code>LoggingMode</code> to use for the session handler
		 * @param logout
		 *            the <code>OutputStream</code> for logging
		 * @param parentServer
		 *            the {@link SocketServer} for which this is a <code>SocketSessionHandler</code>
		 */
		public HTTPSessionHandler(Socket socket, LoggingMode logmode, OutputStream logout, HTTPServer parentServer) {
			super(socket, logmode, logout, parentServer);
		}

		/*
		 * No special commands are supported over HTTP.
		 * 
		 * @see
		 * de.milaro.core.pojop.SocketServer.SocketSessionHandler#answerWithSpecialCommand(de.milaro.core.sexpression.SExpression
		 * )
		 */
		@Override
		protected SExpression answerWithSpecialCommand(SExpression exp) throws IOException {
			return null;
		}

		/**
		 * Starts simple GET web server, see class description for more details.
		 * 
		 * @see java.lang.Runnable#run()
		 */
		@SuppressWarnings("deprecation")
		@Override
		public void run() {
			try {
				init();
				// reader needed for reading first line of HTTP, following bytes are sent to sexpression object
				BufferedReader br = new BufferedReader(new InputStreamReader(instream, "UTF-8"));

				// read first line for HTTP request
				String inline = br.readLine();

				// if first line is null, then there was no connection or an error
				if (inline == null) {
					close();
					return;
				}

				String[] header = inline.split(" ");

				if (header.length < 2) {
					String errorstring = "got invalid HTTP request: " + inline;
					System.err.println(errorstring);
					outwrite(new Struct(new Atom(":error"), new Atom(errorstring, Atom.Encoding.Quoted)));
					close();
					return;
				}

				URI uri = (new URI(header[1])).normalize();
				String query = uri.getQuery();

				String path = uri.getPath().isEmpty() ? "" : uri.getPath().substring(1);

				// if the requested service URI is "/call", then a SExpression call must have been sent.
				if (path.equalsIgnoreCase("call")) {
					// write HTTP header: succesfull execution is ok
					outwrite(Toolbox.toUTF8Bytes(HTTPHeader));

					outwrite(answerRequestUTF8(query));
				} else if (path.equalsIgnoreCase("observe")) {
					// write HTTP header: succesfull execution is ok
					outwrite(Toolbox.toUTF8Bytes(HTTPHeaderObserve));

					SExpression answer;

					if (query == null) {
						// simple observation to answer all events
						answer = startObservation(null);
					} else {
						SExpression filter;
						try {
							filter = SExpressionParser.parseUTF8(query);
							answer = startObservation(filter);
						} catch (SExpressionParser.SExpressionParserException e) {
							outwrite(new Struct(new Atom(":error"),
									new Atom("Error while parsing S-Expression \"" + query + "\": " + e.getMessage(),
											Atom.Encoding.Quoted)));
							close();
							return;
						}
					}
					outwrite(answer);
					return;
				} else {
					// write HTTP header: succesfull execution is ok
					outwrite(Toolbox.toUTF8Bytes(HTTPHeader));
					writeHelp();
				}

			} catch (IOException e) {
				e.printStackTrace();
			} catch (URISyntaxException e) {
				e.printStackTrace();
				try {
					outwrite(new Struct(new Atom(":error"),
							new Atom("got invalid HTTP request URI: " + e.getMessage(), Atom.Encoding.Quoted)));
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
			close();
		}
	}

	/**
	 * @see de.milaro.core.pojop.SocketServer#createSessionHandler(Socket, LoggingMode, OutputStream)
	 */
	@Override
	public SessionHandler createSessionHandler(Socket sock, LoggingMode logmode, OutputStream logout) {
		return new HTTPSessionHandler(sock, logmode, logout, this);
	}

}
