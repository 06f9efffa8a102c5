/*
 * Wraps a SocketChannel to a fixed address and swaps in a freshly opened channel when I/O fails.
 * write retries up to redoTrys times, reopening the channel and sleeping waitDelay ms between
 * attempts. read reopens once and reports 0 bytes. close clears the stored address and closes the
 * channel, after which read and write throw.
 */
package de.milaro.devices.projectors.util;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.nio.channels.SocketChannel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ReconnectingSocketChannel implements ByteChannel {

	private static final Logger LOGGER = LogManager.getLogger(ReconnectingSocketChannel.class);

	private SocketAddress socketAddress;
	private SocketChannel socketChannel;
	private int redoTrys;
	private long waitDelay;

	public ReconnectingSocketChannel(SocketAddress socketAddress, int redoTrys, long waitDelay, boolean confBlocking)
			throws IOException {
		this.socketAddress = socketAddress;
		// At least one attempt is always made, because 0 or a negative count becomes 1.
		this.redoTrys = (redoTrys < 1) ? 1 : redoTrys;
		this.waitDelay = waitDelay;

		// With a null address no channel is opened, and read and write throw an IOException
		// because socketChannel stays null.
		if (socketAddress != null) {
			this.socketChannel = SocketChannel.open(socketAddress);
			this.socketChannel.configureBlocking(confBlocking);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void close() throws IOException {
		socketAddress = null;
		socketChannel.close();

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isOpen() {
		return socketChannel.isOpen();

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int write(ByteBuffer buffer) throws IOException {
		if ((socketChannel != null) && (socketChannel.isOpen())) {
			// Example with redoTrys 3: failures on attempts 1 and 2 each reopen the channel and
			// sleep, and a failure on attempt 3 is rethrown.
			for (int i = 0; i < redoTrys; i++) {
				try {
					return socketChannel.write(buffer);
				} catch (IOException e) {
					if (i != redoTrys - 1) {
						if (socketAddress != null) {
							SocketChannel old = socketChannel;
							socketChannel = SocketChannel.open(socketAddress);
							// The replacement keeps the old channel's blocking mode, so callers
							// see no mode change after a reconnect.
							socketChannel.configureBlocking(old.isBlocking());
							try { old.close(); } catch (IOException ignored) { }
							try {
								Thread.sleep(waitDelay);
							} catch (InterruptedException e1) {
								e1.printStackTrace();
								// An interrupt during the pause restores the interrupt flag and
								// goes on with the next attempt.
								Thread.currentThread().interrupt();
							}
						} else {
							throw e;
						}

					} else {
						throw e;
					}

				}
			}

		} else {
			throw new IOException("The Reconnectablechannel is not open at the moment.");
		}

		return -1;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * <code>read</code> doesn't retry like <code>write</code> does. Instead it just reconnects and returns 0 , when a
	 * transmission problem has occured.
	 */

	@Override
	public int read(ByteBuffer buffer) throws IOException {
		if ((socketChannel != null) && (socketChannel.isOpen())) {

			int ret = 0;
			try {
				ret = socketChannel.read(buffer);
			} catch (IOException e) {
				if (socketAddress == null) {
					throw e;
				}
				SocketChannel old = socketChannel;
				socketChannel = SocketChannel.open(socketAddress);
				socketChannel.configureBlocking(old.isBlocking());
				try { old.close(); } catch (IOException ignored) { }
				LOGGER.debug("In read() a IOException was catched: now reopening the channel:"
						+ socketChannel.isOpen());
			}

			return ret;
		} else {
			throw new IOException("The Reconnectablechannel is not open at the moment.");
		}

	}
}
