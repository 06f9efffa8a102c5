/*
 * Serves one object over socket connections: each connection gets its own session handler that
 * reads S-expressions, answers each one and writes the reply back as a single line. Control
 * commands (help, quit, mode, observe, deobserve) are answered by the handler itself. Other
 * requests either call a method on the described object or, in simulation mode, take their answer
 * typed at the console. The handler also registers as an observer and sends matching events on the
 * same stream as `(:event content)`. All writes lock the output stream, so event lines and answers
 * never interleave; `init` must run before anything is written.
 */
package de.milaro.core.pojop;

import de.milaro.core.base.ObjectDescriptor;
import de.milaro.core.base.Toolbox;
import de.milaro.core.base.event.Observable;
import de.milaro.core.base.event.Observer;
import de.milaro.core.pojop.logging.LoggingMode;
import de.milaro.core.pojop.logging.SocketLogger;
import de.milaro.core.sexpression.Atom;
import de.milaro.core.sexpression.SExpression;
import de.milaro.core.sexpression.SExpressionParser;
import de.milaro.core.sexpression.SExpressionWriter;
import de.milaro.core.sexpression.Struct;
import de.milaro.core.sexpression.serialiser.SerialiserHelper;
import de.milaro.core.sexpression.util.event.GenericObserver;
import de.milaro.core.sexpression.util.event.GenericObserverEvent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

/**
 * Note: Socket interface must be stateful, because observation is a stateful feature. Therefore
 * the modifier mode set by a client applies to that single connection rather than to all 
 * connections.
 * The {@link #simulation} parameter is a global server setting and hence cannot be
 * controlled from the client.
 */
public class SocketServer extends AbstractServer {

	/**
	 * Boxed so it can serve as a lock in `answerRequest`. Autoboxing a `boolean` yields the shared
	 * `Boolean.TRUE` or `Boolean.FALSE` instance, so every session waiting at the console prompt
	 * queues on the same monitor.
	 */
	protected Boolean simulation;
	
	public SocketServer(int port, ObjectDescriptor objectDescriptor, SExpression id, LoggingMode logmode, OutputStream logout, boolean simulation) throws IOException {
		super(port, objectDescriptor, id, logmode, logout);
		this.simulation = simulation;
	}
	
	/**
	 * Holds per-connection state: the modifier mode and the observation filters set by one client
	 * do not affect other connections.
	 */
	protected class SocketSessionHandler implements SessionHandler, Observer<GenericObserverEvent> {
		protected Socket socket;
		protected boolean keepAnswering;
		protected OutputStream outstream;
		protected InputStream instream;
		/**
		 * Event patterns for this connection. Iteration happens inside an explicit
		 * `synchronized(filterlist)`, because the synchronized wrapper does not guard iteration on
		 * its own.
		 */
		protected List<SExpression> filterlist;
		protected boolean enableModifiers;
		protected SocketLogger logger;
		protected LoggingMode logmode;
		protected OutputStream logout;
		protected SocketServer server;
		protected String host;
		protected int port;
		protected GenericObserver<?> genericObserver;
		
		/**
		 * The logger and both streams stay null until `init` runs on the session thread.
		 */
		public SocketSessionHandler(Socket socket, LoggingMode logmode, OutputStream logout, SocketServer server) {
			this.socket = socket;
			this.keepAnswering = true;
			this.logmode = logmode;
			this.logout = logout;
			this.logger = null;
			this.filterlist = Collections.synchronizedList(new ArrayList<SExpression>());
			this.enableModifiers = false;
			this.server = server;
		}

		/**
		 * Serialises the expression, appends a newline and flushes, all under one lock, so an
		 * event cannot land between an answer and its line end. The nested `outwrite` calls
		 * re-enter the same monitor, which Java allows.
		 */
		protected void outwrite(SExpression exp) throws IOException {
			synchronized(outstream) {
				outwrite(SExpressionWriter.writeSExpression(exp));
				outwrite("\n");
				outflush();
			}
		}
		
		/**
		 * Encodes the text as UTF-8 bytes before writing.
		 */
		protected void outwrite(String s) throws IOException {
			outwrite(Toolbox.toUTF8Bytes(s));	
		}
		
		protected void outwrite(byte[] data) throws IOException {
			synchronized(outstream) {
				outstream.write(data);
			}
		}

		protected void outwrite(int data) throws IOException {
			synchronized(outstream) {
				outstream.write(data);
			}
		}

		protected void outflush() throws IOException {
			synchronized (outstream) {
				outstream.flush();
			}
		}

		/**
		 * The streams are taken from the logger, so all traffic passes through it. The observer is
		 * created with `enableModifiers` as it is at this point, which is always false because no
		 * request has been read yet. A null observer means observation commands answer with an
		 * error.
		 */
		protected void init() throws IOException {
			logger = (logout == null) ? new SocketLogger(socket, logmode, true) : new SocketLogger(socket, logout, logmode);
			this.host = socket.getInetAddress().getCanonicalHostName();
			this.port = socket.getPort();
			instream = logger.getInputStream();
			outstream = logger.getOutputStream();

			genericObserver = GenericObserver.createGenericObserver(getObjectDescriptor(), enableModifiers);
			if(genericObserver != null) {
				genericObserver.addObserver(this);
			}

			// Reports the new connection to the server's listeners before the first request is
			// read.
			server.fireEvent(new Server.ConnectionEvent(Server.ConnectionEvent.Type.CONNECTION_STARTED, host, port, true));
		}
		
		/**
		 * Loops until `:quit` clears `keepAnswering`. The `:ok` for `:quit` is still written,
		 * because `outwrite` follows `answerRequest` before the loop test. A `SocketException` is
		 * treated as the peer closing the connection, and `close` runs in every case.
		 */
		@Override
		public void run() {
			try {
				init();

				stdout("Start socket communication with " + socket.getInetAddress() + ":" + socket.getPort());

				while (this.keepAnswering) {
					SExpression answer = answerRequest(instream);
					outwrite(answer);
				}
				if (socket != null && !socket.isClosed()) {
					socket.close();
				}
			} catch(SocketException e) {
				//connection closed
				//ignored
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				stdout("Socket communication with " + socket.getInetAddress() + ":" + socket.getPort() + " ended");
				
				close();
			}
		}
		
		/**
		 * The observer is removed first, so no event is written to a stream that is being closed.
		 * The end event passes `!keepAnswering`, which is true after `:quit` and false when the
		 * connection dropped.
		 */
		protected void close() {
			if(genericObserver != null) {
				genericObserver.removeObserver(this);
			}
			if(logger != null) {
				try {
					logger.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(socket != null && !socket.isClosed()) {
				try {
					socket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				socket = null;
			}
			server.fireEvent(new Server.ConnectionEvent(Server.ConnectionEvent.Type.CONNECTION_ENDED, host, port, !this.keepAnswering));
		}
		
		
		/**
		 * Parses a complete request string. On a syntax error, the reply quotes the offending text
		 * instead of throwing.
		 */
		protected SExpression answerRequestUTF8(String requestString) throws IOException {
			SExpression request;
			try {
				request = SExpressionParser.parseUTF8(requestString);
			} catch(SExpressionParser.SExpressionParserException e) {
				Struct errormsg = new Struct(new SExpression[] {new Atom(":error"), new Atom("Error while parsing S-Expression \"" + requestString + "\": " + e.getMessage(), Atom.Encoding.Quoted) });
				return errormsg;
			}
			return answerRequest(request);
		}
		
		/**
		 * Reads one expression from the stream. A parse error becomes an `(:error ...)` answer, so
		 * the session loop goes on to the next request.
		 */
		protected SExpression answerRequest(InputStream in) throws IOException {
			SExpression exp;
			try {
				exp = SExpressionParser.parse(in, true);
			} catch(SExpressionParser.SExpressionParserException e) {
				Struct errormsg = new Struct(new SExpression[] {new Atom(":error"), new Atom("Error while parsing S-Expression: " + e.getMessage(), Atom.Encoding.Quoted) });
				return errormsg;
			}
			
			return answerRequest( exp );
		}
		
		/**
		 * Special commands are checked before the simulation branch, so they work in both modes.
		 */
		protected SExpression answerRequest(SExpression request) throws IOException {

			//check whether we have a base64 message
			request = request.unwrapBase64Container(false);
			
			SExpression answer = answerWithSpecialCommand(request);
			if(answer != null) {
				return answer;
			}

			//delegate to real EO
			if(simulation) {
				//pick object behaviour from console
				synchronized (simulation) {
					// Console reading blocks on `System.in`, and the prompt would be mixed with
					// log lines if logging were not silenced.
					silent = true; //turn log output temporarily off

					System.out.print("Method call: " + request.toString() + "\nAnswer: ");
					answer = null;
					// Repeats until the console input parses, so a typo costs a retype rather than
					// an error sent to the client.
					do {
						try {
							answer = SExpressionParser.parse(System.in, true);
						} catch (SExpressionParser.SExpressionParserException e) {
							e.printStackTrace();
							System.out.println("\nS-Expression syntax error, please retype answer:");
						}
					} while (answer == null);

					silent = false;
				}
				return answer;
			}
				
			try {
				// Invocation failures and missing methods are turned into S-expression answers, so
				// the client receives them as replies.
				answer = SerialiserHelper.invokeObjectMethod(getObjectDescriptor(), request, new Hashtable<>()).toSExpression(enableModifiers);
			} catch(SerialiserHelper.MethodInvocationException e) {
				answer = e.toSExpression();
			} catch (SerialiserHelper.NoMatchingMethodFoundException e) {
				answer = e.toSExpression();
			}
				
			// A method with no result still needs a reply line, so `:void` is sent.
			if(answer == null) {
				answer = new Atom(":void");
			}
			
			return answer;			
		}
		
		protected SExpression answerWithSpecialCommand(SExpression exp) throws IOException {
			
			// Returns null when the request is not a control command; `answerRequest` then handles
			// it. The bare-atom forms check only the text, but the two-element forms also require
			// the head atom to be Token-encoded.
			if(exp.getType() == SExpression.Type.Atom && ((Atom)exp).equalsUTF8String(":help")) {
				
				stdout("printing help");
				
				// The help text goes straight onto the stream before the `:ok` answer, so the
				// client reads the help and then an `:ok` line.
				synchronized (outstream) {
					writeHelp();
				}
				
				return new Atom(":ok");
				
			//:help with a method name as parameter
			} else if(
					exp.getType() == SExpression.Type.Struct && ((Struct)exp).getNumberOfSubExpressions() == 2 &&
					((Struct)exp).getSubExpression(0).getType() == SExpression.Type.Atom && ((Atom)((Struct)exp).getSubExpression(0)).getEncoding() == Atom.Encoding.Token && ((Atom)((Struct)exp).getSubExpression(0)).equalsUTF8String(":help") &&
					((Struct)exp).getSubExpression(1).getType() == SExpression.Type.Atom
				) {
				
				stdout("printing method help");
				//writes out methods w/ desired name
				
				synchronized (outstream) {
					// Method help is rendered into a buffer first, so that when no method matches,
					// only an error is written. For example, `(:help foo)` with no `foo` writes
					// `(:error "cannot find method 'foo'")` and then `:ok`.
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					OutputStreamWriter osw = new OutputStreamWriter(baos, "UTF-8");
					String methodName = ((Atom)((Struct)exp).getSubExpression(1)).getUTF8Data();
					int numMethodsFound = showMethodHelp(osw, methodName);
					if(numMethodsFound > 0) {
						osw.flush();
						outwrite(baos.toByteArray());
					} else {
						Struct errorMsg = new Struct(new SExpression[] {
								new Atom(":error"),
								new Atom("cannot find method '" + methodName + "'", Atom.Encoding.Quoted)
						});
						outwrite(errorMsg);
					}
				}
				
				outflush();
				
				return new Atom(":ok");
				
			} else if(exp.getType() == SExpression.Type.Atom && ((Atom)exp).equalsUTF8String(":quit")) {

				//only this connection ends here ...
				keepAnswering = false;
				
				return new Atom(":ok");
				
			} else if(exp.getType() == SExpression.Type.Atom && ((Atom)exp).equalsUTF8String(":mode")) {
				
				// Reports the mode of this connection only.
				if(enableModifiers) {
					return new Atom("java");
				} else {
					return new Atom("compatible");
				}
								
			} else if(
					exp.getType() == SExpression.Type.Struct && ((Struct)exp).getNumberOfSubExpressions() == 2 &&
					((Struct)exp).getSubExpression(0).getType() == SExpression.Type.Atom && ((Atom)((Struct)exp).getSubExpression(0)).getEncoding() == Atom.Encoding.Token && ((Atom)((Struct)exp).getSubExpression(0)).equalsUTF8String(":mode") &&
					((Struct)exp).getSubExpression(1).getType() == SExpression.Type.Atom
					) {

				// Any other mode name leaves `enableModifiers` unchanged and returns an error.
				if( ((Atom)((Struct)exp).getSubExpression(1)).equalsUTF8String("java") ) {
					enableModifiers = true;					
				} else if( ((Atom)((Struct)exp).getSubExpression(1)).equalsUTF8String("compatible") ) {
					enableModifiers = false;
				} else {
					return new Struct(new SExpression[] {
						new Atom(":error"), new Atom("only 'java' and 'compatible' are supported modes")
					});
				}

				return new Atom(":ok");

			} else if(exp.getType() == SExpression.Type.Atom && ((Atom)exp).equalsUTF8String(":observe")) {
				
				return startObservation(null);
				
			} else if(exp.getType() == SExpression.Type.Struct && ((Struct)exp).getNumberOfSubExpressions() > 0 && ((Struct)exp).getSubExpression(0).getType() == SExpression.Type.Atom && ((Atom)((Struct)exp).getSubExpression(0)).getEncoding() == Atom.Encoding.Token && ((Atom)((Struct)exp).getSubExpression(0)).equalsUTF8String(":observe")) {
				
				// Gives one answer per pattern, e.g. `(:observe a b)` answers `(:ok :ok)`. A bare
				// `(:observe)` adds nothing and answers an empty struct. The bare atom `:observe`
				// instead replaces all filters.
				Struct ret = new Struct();
				for(int i = 1; i < ((Struct)exp).getNumberOfSubExpressions(); i++) {
					ret.add(startObservation(((Struct)exp).getSubExpression(i)));
				}
				
				return ret;

				
			} else if( exp.getType() == SExpression.Type.Atom && ((Atom)exp).equalsUTF8String(":deobserve") ) {

				return stopObservation(null);
				
			} else if(exp.getType() == SExpression.Type.Struct && ((Struct)exp).getNumberOfSubExpressions() > 0 && ((Struct)exp).getSubExpression(0).getType() == SExpression.Type.Atom && ((Atom)((Struct)exp).getSubExpression(0)).getEncoding() == Atom.Encoding.Token && ((Atom)((Struct)exp).getSubExpression(0)).equalsUTF8String(":deobserve")) {
				
				// Removes one entry per argument and collects an `:ok` or `:error` for each.
				Struct ret = new Struct();
				for(int i = 1; i < ((Struct)exp).getNumberOfSubExpressions(); i++) {
					ret.add(stopObservation(((Struct)exp).getSubExpression(i)));
				}
				
				return ret;
				
			}
			
			return null;
		}

		
		/**
		 * Buffers the help so that it is written with one call while the caller holds the stream
		 * lock.
		 */
		protected void writeHelp() throws IOException {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			OutputStreamWriter osw = new OutputStreamWriter(baos, "UTF-8");
			showHelp(osw);
			osw.flush();
			outwrite(baos.toByteArray());
		}
		
		
		/**
		 * A null pattern clears every filter. Otherwise only the first equal entry is removed, and
		 * returning right away stops the for-each loop before the removal can upset the iteration.
		 */
		protected SExpression stopObservation(SExpression exp) throws IOException {
			if(genericObserver == null) {
				return new Struct(new SExpression[]{
					new Atom(":error"), new Atom("This object is not observable", Atom.Encoding.Quoted)
				});
			}
			
			synchronized(filterlist) {
				if(exp == null) {
					//remove all events
					filterlist.clear();
					return new Atom(":ok");
				}

				for(SExpression e : filterlist) {
					if(exp.equals(e)) {
						filterlist.remove(e);
						return new Atom(":ok");
					}
				}
			}
			
			return new Struct(new SExpression[] {
				new Atom(":error"), new Atom("specified filter not found", Atom.Encoding.Quoted)
			});
		}
			
		/**
		 * A null pattern clears the list and stores the token atom `?` in its place. Other
		 * patterns are appended without a duplicate check, so a pattern added twice needs two
		 * `:deobserve` calls to remove it.
		 */
		protected SExpression startObservation(SExpression exp) throws IOException {
			if(genericObserver == null) {
				return new Struct(new SExpression[]{
					new Atom(":error"), new Atom("This object is not observable", Atom.Encoding.Quoted)
				});
			}
			
			synchronized(filterlist) {	
				if(exp == null) {
					//remove all other events
					filterlist.clear();
				}
				
				filterlist.add(exp != null ? exp : new Atom(new byte[] { (byte)'?' }, Atom.Encoding.Token));
			}
			
			return new Atom(":ok");
		}

		/**
		 * The filters are checked under their lock, but the write happens after the lock is
		 * released. Write failures are printed and not passed back to the observable that sent the
		 * event.
		 */
		@Override
		public void notify(Observable<? extends GenericObserverEvent> sender, GenericObserverEvent event) {
			boolean notify = false;
			synchronized(filterlist) {
				for(SExpression pattern : filterlist) {
					if(event.getContent().matchPattern(pattern)) {
						notify = true;
						break;
					}
				}
			}
			
			if(notify) {
				try {
					Struct eventStruct = new Struct(new SExpression[]{ new Atom(":event"), event.getContent() });
					outwrite(eventStruct);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
	}

	/**
	 * Builds a new handler for each socket, passing this server so the handler can fire connection
	 * events.
	 */
	@Override
	public SessionHandler createSessionHandler(Socket socket, LoggingMode logmode, OutputStream logout) {
		return new SocketSessionHandler(socket, logmode, logout, this);
	}

}
