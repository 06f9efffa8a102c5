package de.milaro.core.infrastructure;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * This class represent a client object of the server including client socket object and additional data needed by the
 * infrastructure server.
 */
class Client {
	/** socket to the client */
	protected Socket socket;

	/** buffered input stream from client socket. */
	protected BufferedInputStream input;
	/** buffered output stream to client socket. */
	protected BufferedOutputStream output;

	/** thread holding the client. */
	Thread thread;

	/** String representation of the socket to the client. */
	private String string;

	/**
	 * Constructs a client object for the given client socket. This implies creating buffered input and output streams from the socket.
	 * 
	 * @param socket
	 *            socket to the client.
	 * @throws IOException
	 *             thrown if the input or output streams of the socket cannot be obtained.
	 */
	public Client(Socket socket) throws IOException {
		// The streams are created once here, so every later read and write on this client goes
		// through the same buffers.
		this.socket = socket;
		input = new BufferedInputStream(socket.getInputStream());
		output = new BufferedOutputStream(socket.getOutputStream());
		// Called while string is still null, so this stores socket.toString() as it reads at
		// construction and every later call returns that same text.
		string = toString();
	}

	/**
	 * Sets the thread of the client which is generally set after the constructor is called.
	 * 
	 * @param thread
	 *            thread of the client.
	 */
	public void setThread(Thread thread) {
		this.thread = thread;
	}

	@Override
	public String toString() {
		// Once cached, the text never changes, even if the socket's state does.
		if (string != null) {
			return string;
		}
		return string = socket.toString();
	}
}
