package de.milaro.core.pojop;

import de.milaro.core.base.MethodDescriptor;
import de.milaro.core.base.ObjectDescriptor;
import de.milaro.core.base.event.AbstractObservable;
import de.milaro.core.pojop.logging.LoggingMode;
import de.milaro.core.sexpression.SExpression;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

/**
 * Abstract class offering a socket based <code>Server</code> that publishes a single object.
 * 
 * 
 */
public abstract class AbstractServer extends AbstractObservable<Server.ConnectionEvent> implements Server {

	/** The <code>ServerSocket</code> of this <code>Server</code>. */
	private ServerSocket serverSocket;

	/** If <code>false</code> this <code>Server</code> will terminate after the next socket event. */
	private volatile boolean keepListening = true;

	/**
	 * <code>true</code> if this <code>SocketServer</code> should not write anything to stdout.
	 */
	protected boolean silent;

	/** The <code>ObjectDescriptor</code> of the object given to this server. */
	private ObjectDescriptor objectDescriptor;

	/** The ID of the object provided by this server. */
	private SExpression objectID;

	/** The log mode for each connection to this server. */
	private LoggingMode logmode;

	/** A <code>OutputStream</code> to which all communication from and to this server should be copied to. */
	private OutputStream logout;

	/**
	 * Creates a <code>AbstractServer</code> listening on the given port and publishing the object described by the
	 * given <code>ObjectDescriptor</code>.
	 * 
	 * @param port
	 *            the port to listen to
	 * @param objectDescriptor
	 *            the <code>ObjectDescriptor</code> of the object to be published
	 * @param objectID
	 *            the object's ID
	 * @param logmode
	 *            the log mode for each connection to this server
	 * @param logout
	 *            a <code>OutputStream</code> to which all communication from and to this server should be copied to
	 * @throws IOException
	 *             if the <code>ServerSocket</code> cannot be created
	 */
	public AbstractServer(int port, ObjectDescriptor objectDescriptor, SExpression objectID, LoggingMode logmode,
			OutputStream logout) throws IOException {
		serverSocket = new ServerSocket(port, 10);
		this.logmode = logmode;
		this.logout = logout;
		this.silent = false;
		this.objectDescriptor = objectDescriptor;
		this.objectID = objectID;
	}

	/**
	 * Prints the given message to stdout unless this server is silent.
	 * 
	 * @param s
	 *            the message to print
	 */
	public void stdout(String s) {
		if (!silent) {
			System.out.println(s);
		}
	}

	/**
	 * Starts this <code>Server</code> and starts listening to clients in a new thread.
	 * 
	 * @return the <code>Thread</code> that this <code>AbstractServer</code> is listening in.
	 */
	@Override
	public Thread start() {
		Thread t = new Thread(this);
		t.start();
		return t;
	}

	/**
	 * Creates a <code>SessionHandler</code> based on this <code>AbstractServer</code> and the given
	 * <code>Socket</code>.
	 * 
	 * @param sock
	 *            the <code>Socket</code> to use to create the <code>SessionHandler</code>
	 * @param logmode
	 *            the <code>LoggingMode</code> to use for the session handler
	 * @param logout
	 *            the <code>OutputStream</code> for logging
	 * @return the <code>SessionHandler</code>
	 */
	public abstract SessionHandler createSessionHandler(Socket sock, LoggingMode logmode, OutputStream logout);

	/**
	 * The main service method that listens to the given socket and starts new <code>SessionHandler</code>s for incoming
	 * connections.
	 */
	@Override
	public void run() {
		while (keepListening) {
			try {
				stdout("Wait for incomming connections on " + serverSocket.getLocalPort() + "...");
				Socket socket = serverSocket.accept();
				SessionHandler sh = createSessionHandler(socket, logmode, logout);
				Thread t = new Thread(sh);
				t.start();
			} catch (SocketException e) {
				if (keepListening) {
					e.printStackTrace();
				}
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
	}

	/**
	 * Stops the listening loop of this server.
	 */
	@Override
	public void stopListening() {
		this.keepListening = false;
		try {
			serverSocket.close();
		} catch (IOException e) {
		}
	}

	/**
	 * Gets the port on which this <code>AbstractServer</code> is listening.
	 * 
	 * @return the port
	 */
	@Override
	public int getPort() {
		return serverSocket.getLocalPort();
	}

	/**
	 * Returns the <code>ObjectDescriptor</code> of the object published by this server.
	 * 
	 * @return the <code>ObjectDescriptor</code>
	 */
	@Override
	public ObjectDescriptor getObjectDescriptor() {
		return objectDescriptor;
	}

	/**
	 * Writes help for each method with the given name to the given <code>Writer</code>.
	 * 
	 * @param out
	 *            the <code>Writer</code> to write to
	 * @param methodName
	 *            the name of the method for which help should be shown
	 * @return the number of methods found for the given name
	 * @throws IOException
	 *             if writing to the given <code>Writer</code> fails
	 */
	protected int showMethodHelp(Writer out, String methodName) throws IOException {
		int ret = 0;
		for (MethodDescriptor md : objectDescriptor.getMethodDescriptors()) {
			if (md.getName().equals(methodName)) {
				out.write(md.toString(true) + '\n' + '\n');
				++ret;
			}
		}
		return ret;
	}

	/**
	 * Writes a help text to the given <code>Writer</code>.
	 * 
	 * @param out
	 *            the <code>Writer</code> to write to.
	 * @throws IOException
	 *             if writing to the <code>Writer</code> fails
	 */
	protected void showHelp(Writer out) throws IOException {
		out.write("The following object is published on this socket:\n" + '\n' + "  ID     : " + objectID + '\n'
				+ "  Class  : " + objectDescriptor.getObject().getClass().getCanonicalName() + '\n' + "  Object : "
				+ objectDescriptor.getObject() + '\n');

		if (objectDescriptor.getObservableClass() != null) {
			out.write("  The object is observable giving events of type "
					+ objectDescriptor.getObservableClass().getSimpleName() + '\n');
		}

		if (objectDescriptor.getClassHelp() != null) {
			out.write("\nhelp text: " + objectDescriptor.getClassHelp() + '\n');
		}

		out.write("\nOffering the following methods:" + '\n' + '\n');

		for (MethodDescriptor md : objectDescriptor.getMethodDescriptors()) {
			out.write("  " + md + '\n');
		}
	}

	/**
	 * A <code>Runnable</code> to handle a single client.
	 * 
	 */
	public interface SessionHandler extends Runnable {

	}

}
