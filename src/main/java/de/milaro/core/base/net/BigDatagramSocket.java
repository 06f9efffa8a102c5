package de.milaro.core.base.net;

import de.milaro.core.base.Constants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A datagram socket for messages of any size. A message larger than one datagram is split into
 * parts, each sent with a small header, and the receiver puts the parts together again. Parts of
 * a message that is not complete within the message timeout are dropped.
 * <p>
 * Settings (system properties):
 * <ul>
 * <li>{@link Constants#BDS_PROP_COMP}: "true" compresses messages before sending (default false)</li>
 * <li>{@link Constants#BDS_PROP_MSGTO}: milliseconds to wait for the missing parts of a message
 * (default 5000)</li>
 * <li>{@link Constants#BDS_PROP_PPS}: at most this many datagrams per second are sent; 0 means no
 * limit (default 0)</li>
 * </ul>
 */
public class BigDatagramSocket {

	private static final Logger LOGGER = LogManager.getLogger(BigDatagramSocket.class);

	/** marks a datagram as a part of a message */
	private static final int MAGIC = 0x4244534d;

	/** magic, message id, part index, part count, flags */
	private static final int HEADER_SIZE = 4 + 4 + 4 + 4 + 1;

	/** payload bytes per datagram */
	private static final int MAX_PAYLOAD = 60000;

	/** largest datagram this socket receives */
	private static final int MAX_DATAGRAM = 65536;

	private static final byte FLAG_COMPRESSED = 1;

	/** largest size a compressed message may inflate to */
	private static final int MAX_INFLATED = 64 * 1024 * 1024;

	private final DatagramSocket socket;

	private final boolean compress;

	private final long messageTimeout;

	private final int packetsPerSecond;

	private int nextMessageId = new Random().nextInt();

	/** time the last datagram was sent, for the rate limit */
	private long lastSendNanos = 0;

	/** messages being put together, by sender and message id */
	private final Map<List<Object>, PartialMessage> partial = new HashMap<List<Object>, PartialMessage>();

	private final byte[] receiveBuffer = new byte[MAX_DATAGRAM];

	/** The parts of one message received so far. */
	private static class PartialMessage {
		final byte[][] parts;
		final boolean compressed;
		final long started = System.currentTimeMillis();
		int received = 0;

		PartialMessage(int count, boolean compressed) {
			this.parts = new byte[count][];
			this.compressed = compressed;
		}
	}

	/**
	 * Creates a socket bound to the given port on all addresses.
	 */
	public BigDatagramSocket(int port) throws SocketException {
		this(new DatagramSocket(port));
	}

	/**
	 * Creates a socket bound to the given port and address.
	 */
	public BigDatagramSocket(int port, InetAddress bind) throws SocketException {
		this(new DatagramSocket(port, bind));
	}

	private BigDatagramSocket(DatagramSocket socket) {
		this.socket = socket;
		this.compress = Boolean.parseBoolean(System.getProperty(Constants.BDS_PROP_COMP, "false"));
		this.messageTimeout = Long.parseLong(System.getProperty(Constants.BDS_PROP_MSGTO, "5000"));
		this.packetsPerSecond = Integer.parseInt(System.getProperty(Constants.BDS_PROP_PPS, "0"));
	}

	public void setBroadcast(boolean on) throws SocketException {
		socket.setBroadcast(on);
	}

	public void setSendBufferSize(int size) throws SocketException {
		socket.setSendBufferSize(size);
	}

	public int getSendBufferSize() throws SocketException {
		return socket.getSendBufferSize();
	}

	public void setReceiveBufferSize(int size) throws SocketException {
		socket.setReceiveBufferSize(size);
	}

	public int getReceiveBufferSize() throws SocketException {
		return socket.getReceiveBufferSize();
	}

	/**
	 * Sends the packet's data as one message to the packet's address, in as many datagrams as
	 * needed.
	 */
	public void send(DatagramPacket p) throws IOException {
		byte[] data = p.getData();
		int offset = p.getOffset();
		int length = p.getLength();
		byte flags = 0;

		if (compress) {
			data = deflate(data, offset, length);
			offset = 0;
			length = data.length;
			flags |= FLAG_COMPRESSED;
		}

		int count = Math.max(1, (length + MAX_PAYLOAD - 1) / MAX_PAYLOAD);
		int id;

		synchronized (this) {
			id = nextMessageId++;
		}

		SocketAddress target = p.getSocketAddress();

		for (int i = 0; i < count; i++) {
			int partOffset = i * MAX_PAYLOAD;
			int partLength = Math.min(MAX_PAYLOAD, length - partOffset);

			ByteBuffer buf = ByteBuffer.allocate(HEADER_SIZE + partLength);
			buf.putInt(MAGIC).putInt(id).putInt(i).putInt(count).put(flags);
			buf.put(data, offset + partOffset, partLength);

			waitForRate();
			socket.send(new DatagramPacket(buf.array(), buf.position(), target));
		}
	}

	/**
	 * Blocks until a whole message has arrived and returns it. The packet's address and port are
	 * the sender's. A compressed message that inflates to more than 64 MiB ends the call with an
	 * IOException.
	 */
	public DatagramPacket receive() throws IOException {
		while (true) {
			DatagramPacket p = new DatagramPacket(receiveBuffer, receiveBuffer.length);
			socket.receive(p);

			dropExpired();

			ByteBuffer buf = ByteBuffer.wrap(p.getData(), p.getOffset(), p.getLength());

			if (p.getLength() < HEADER_SIZE || buf.getInt() != MAGIC) {
				LOGGER.debug("ignoring datagram without message header from " + p.getSocketAddress());
				continue;
			}

			int id = buf.getInt();
			int index = buf.getInt();
			int count = buf.getInt();
			boolean compressed = (buf.get() & FLAG_COMPRESSED) != 0;

			if (count < 1 || count > Integer.MAX_VALUE / MAX_PAYLOAD + 1 || index < 0 || index >= count) {
				LOGGER.debug("ignoring datagram with bad part " + index + "/" + count + " from " + p.getSocketAddress());
				continue;
			}

			byte[] payload = new byte[buf.remaining()];
			buf.get(payload);

			byte[] message = null;

			if (count == 1) {
				message = payload;
			} else {
				List<Object> key = new ArrayList<Object>(2);
				key.add(p.getSocketAddress());
				key.add(id);

				PartialMessage pm = partial.get(key);
				if (pm == null || pm.parts.length != count) {
					pm = new PartialMessage(count, compressed);
					partial.put(key, pm);
				}

				if (pm.parts[index] == null) {
					pm.parts[index] = payload;
					pm.received++;
				}

				if (pm.received == count) {
					partial.remove(key);

					ByteArrayOutputStream out = new ByteArrayOutputStream();
					for (byte[] part : pm.parts) {
						out.write(part);
					}
					message = out.toByteArray();
				}
			}

			if (message == null) {
				continue;
			}

			if (compressed) {
				message = inflate(message);
			}

			return new DatagramPacket(message, message.length, p.getAddress(), p.getPort());
		}
	}

	public void close() {
		socket.close();
	}

	/**
	 * Drops the messages whose parts did not all arrive within the timeout.
	 */
	private void dropExpired() {
		long now = System.currentTimeMillis();

		for (Iterator<Map.Entry<List<Object>, PartialMessage>> it = partial.entrySet().iterator(); it.hasNext();) {
			Map.Entry<List<Object>, PartialMessage> e = it.next();

			if (now - e.getValue().started > messageTimeout) {
				LOGGER.debug("dropping incomplete message " + e.getKey() + ": " + e.getValue().received + " of "
						+ e.getValue().parts.length + " parts received");
				it.remove();
			}
		}
	}

	/**
	 * Sleeps so that no more than packetsPerSecond datagrams are sent per second.
	 */
	private synchronized void waitForRate() throws IOException {
		if (packetsPerSecond <= 0) {
			return;
		}

		long interval = 1000000000L / packetsPerSecond;
		long wait = lastSendNanos + interval - System.nanoTime();

		if (wait > 0) {
			try {
				Thread.sleep(wait / 1000000, (int) (wait % 1000000));
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new IOException("interrupted while sending", e);
			}
		}

		lastSendNanos = System.nanoTime();
	}

	private static byte[] deflate(byte[] data, int offset, int length) {
		Deflater deflater = new Deflater();
		deflater.setInput(data, offset, length);
		deflater.finish();

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];

		while (!deflater.finished()) {
			int n = deflater.deflate(buf);
			out.write(buf, 0, n);
		}
		deflater.end();

		return out.toByteArray();
	}

	private static byte[] inflate(byte[] data) throws IOException {
		Inflater inflater = new Inflater();
		inflater.setInput(data);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];

		try {
			while (!inflater.finished()) {
				int n = inflater.inflate(buf);
				if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
					throw new IOException("truncated compressed message");
				}
				out.write(buf, 0, n);
				if (out.size() > MAX_INFLATED) {
					throw new IOException("compressed message inflates to more than " + MAX_INFLATED + " bytes");
				}
			}
		} catch (DataFormatException e) {
			throw new IOException("bad compressed message", e);
		} finally {
			inflater.end();
		}

		return out.toByteArray();
	}
}
