package de.milaro.devices.ubisense.server;

import de.milaro.core.base.annotation.NoProperty;
import de.milaro.core.base.event.AbstractObservable;
import de.milaro.core.gui.device.StaticDevice;
import de.milaro.devices.ubisense.gui.UbisenseControlComponent;
import de.milaro.devices.ubisense.gui.UbisenseRepresentationComponent;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import javax.swing.JPanel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The Ubisense Adapter takes the raw data from the Ubisense receiver PC
 * and sends processed Ubisense events to all its listeners.
 */
public class UbisenseAdapter extends AbstractObservable<UbisenseEvent> implements Ubisense, Runnable {

	/**
	 * Packets received by the socket are queued up to  this queue,
	 * in order to separate low level packet receiving from
	 * local high level event processing.
	 */
	public class PacketReceiver implements Runnable {

		/** the packet queue */
		private LinkedBlockingQueue<DatagramPacket> packets = new LinkedBlockingQueue<DatagramPacket>();

		/** the socket used for receiving packets */
		private DatagramSocket socket = null;

		/**
		 * Create a new packet receiver reading packets from a given port.
		 * @param port the port
		 * @throws SocketException in case the socket cannot be opened
		 */
		public PacketReceiver(int port) throws SocketException {
			// Binds to the given port on all local addresses. Fails with a SocketException if the
			// port is already in use.
			socket = new DatagramSocket(port);
		}

		/**
		 * Start the receiver. Should be used inside its own thread.
		 */
		@Override
		public void run() {
			// Errors are logged and receiving goes on. This thread is a daemon, so the endless
			// loop does not keep the JVM alive.
			while(true) {
				try {
					final DatagramPacket packet = nextPacket();
					// The queue has no set capacity, so the receive thread only ever waits on the
					// socket, never on a slow event thread.
					packets.put(packet);
					LOGGER.trace("Server packet-queue: " + packets.size());
				} catch (IOException e) {
					LOGGER.error(e);
				} catch (InterruptedException e) {
					LOGGER.error(e);
				}
			}
		}

		/**
		 * Get the next packet, waiting if none is available yet.
		 * <p>
		 * It must NOT be called by the thread running the receiver!
		 *
		 * @return The next packet, or {@code null} if interrupted while waiting
		 */
		public DatagramPacket getPacket() {
			try {
				// Blocks until the receive thread has queued a packet.
				return packets.take();
			} catch (InterruptedException e) {
				// The caller skips a null packet and waits again.
				return null;
			}
		}

		/**
		 * @return    The next received packet
		 * @throws IOException    in case the socket cannot be read from
		 */
		private DatagramPacket nextPacket() throws IOException {
			// A fresh buffer is needed for each packet, because queued packets still refer to
			// their arrays. Reusing one would overwrite packets not yet processed. Datagrams
			// longer than 256 bytes are cut to 256.
			byte[] receivedData = new byte[256];
			final DatagramPacket packet = new DatagramPacket(receivedData, receivedData.length);
			socket.receive(packet);
			return packet;
		}

	}

	/** the packet receiver */
	private PacketReceiver receiver = null;

	/** the thread used for receiving packets (wrapped around the packet receiver) */
	private Thread receiverThread = null;

	/** the thread used by the adapter to process ubisense events */
	private Thread eventThread = null;

	/** the logger */
	private static final Logger LOGGER = LogManager.getLogger(UbisenseAdapter.class);

	/**
	 * Create a new ubisense adapter.
	 * 
	 * @param port		the port listening for packets from the receiver PC
	 * @throws SocketException in case the socket cannot be opened
	 */
	public UbisenseAdapter(int port) throws SocketException {
		// create child objects
		receiver = new PacketReceiver(port);
		// Both threads are daemons. The receiver starts first, but the event thread simply blocks
		// on the queue until data arrives.
		receiverThread = new Thread(receiver);
		receiverThread.setDaemon(true);
		receiverThread.start();
		eventThread = new Thread(this);
		eventThread.setDaemon(true);
		eventThread.start();
	}

	/**
	 * Event loop: takes queued packets, checks the header and fires one event per accepted packet.
	 */
	@Override
	public void run() {
		while (true) {
			final DatagramPacket packet = receiver.getPacket();
			if (packet != null) {
				// The stream is limited to the received length, so the parser never reads the
				// unused tail of the 256-byte buffer.
				ByteArrayInputStream bytesIn = new ByteArrayInputStream(packet.getData(), 0, packet.getLength());
				if (checkMagic0(bytesIn)) {
					UbisenseEvent event = extractMessage(bytesIn);
					fireEvent(event);
					LOGGER.debug("Ubisense packet:\n" + event.toString());
				} else {
					LOGGER.warn("Unknown packet:\n" + packet.getAddress() + "\n" + packet.getData() + "\n" + packet.getLength());
				}
			}
		}
	}
	
	/**
	 * Reads the first two bytes big-endian and leaves the stream just after them, where the type
	 * code starts. For example, bytes 0xE2, 0x98 give 0xE298, which equals MAGIC_0.
	 */
	private static boolean checkMagic0(ByteArrayInputStream b) {
		int i = 0;
		i += b.read() << 8;
		i += b.read() << 0;
		return i == UbisenseEvent.MAGIC_0;
	}
	
	private UbisenseEvent extractMessage(ByteArrayInputStream byteIn) {
		UbisenseEvent event;
		DataInputStream dis = new DataInputStream(byteIn);
		try {
			// readShort is signed. The codes still match because every type constant is below
			// 0x8000.
			int magic_1 = dis.readShort();
			switch (magic_1) {
				case UbisenseEvent.BUTTON_MESSAGE_MAGIC_1:
					event = new UbisenseEvent(UbisenseEvent.Type.BUTTON_MESSAGE, System.currentTimeMillis());
					extractButtonMsgVal(dis, event);
					break;
				case UbisenseEvent.CALIBRATION_MESSAGE_CODE_MAGIC_1:
					event = new UbisenseEvent(UbisenseEvent.Type.CALIBRATION_MESSAGE_CODE,System.currentTimeMillis());
					break;
				case UbisenseEvent.CELL_ENTRY_MESSAGE_MAGIC_1:
					event = new UbisenseEvent(UbisenseEvent.Type.CELL_ENTRY_MESSAGE,System.currentTimeMillis());
					extractCellEntryMsgVal(dis, event);
					break;
				case UbisenseEvent.CELL_EXIT_MESSAGE_MAGIC_1:
					event = new UbisenseEvent(UbisenseEvent.Type.CELL_EXIT_MESSAGE, System.currentTimeMillis());
					extractCellExitMsgVal(dis, event);
					break;
				case UbisenseEvent.LOCATION_MESSAGE_MAGIC_1:
					event = new UbisenseEvent(UbisenseEvent.Type.LOCATION_MESSAGE, System.currentTimeMillis());
					extractLocationMsgVal(dis, event);
                    break;
                case UbisenseEvent.UPLINK_ONLY_MESSAGE_MAGIC_1:
                    event = new UbisenseEvent(UbisenseEvent.Type.UPLINK_ONLY_MESSAGE, System.currentTimeMillis());
                    extractUplinkOnlyMsgVal(dis, event);
                    break;
                case UbisenseEvent.REQUEST_TAG_RADAR_MESSAGE_CODE_MAGIC_1:
                    // TODO: What is this message for?
                    event = new UbisenseEvent(UbisenseEvent.Type.REQUEST_TAG_RADAR_MESSAGE_CODE, System.currentTimeMillis());
                    break;
                // An unknown type code still produces an event, of type UNIDENTIFIED_MESSAGE, with
                // no payload fields.
                default:
                    event = new UbisenseEvent(UbisenseEvent.Type.UNIDENTIFIED_MESSAGE, System.currentTimeMillis());
                    break;
            }
        } catch (IOException ex) {
            // A packet that ends before its payload is complete (EOFException) is replaced by an
            // empty UNIDENTIFIED_MESSAGE event. Fields already read are dropped.
            LOGGER.error("IOException while converting byte array into ubisense message");
            event = new UbisenseEvent(UbisenseEvent.Type.UNIDENTIFIED_MESSAGE, System.currentTimeMillis());
        }
        return event;
    }

    /**
     * Reads the 4-byte tag id, most significant byte first. For example, bytes 1, 2, 3, 4 give
     * bottom 0x01020304 (16909060) and the string "001-002-003-004". A first byte of 128 or more
     * makes the int negative.
     */
    private void extractTagID(DataInputStream dis, UbisenseEvent event) throws IOException {
		// parse the Tag-ID: read all bytes;
		int[] tag = new int[4]; 
		// Unsigned reads keep each part in 0..255, so each fits the three-digit format.
		tag[0] = dis.readUnsignedByte();
		tag[1] = dis.readUnsignedByte();
		tag[2] = dis.readUnsignedByte();
		tag[3] = dis.readUnsignedByte();		
		// convert to integers
		event.setTag_id_bottom((tag[0] << (8*3)) + (tag[1] << (8*2)) + (tag[2] << 8) + tag[3]);
		event.setTag_id_string(String.format("%03d-%03d-%03d-%03d", new Integer(tag[0]), new Integer(tag[1]), new Integer(tag[2]), new Integer(tag[3])));
	}

	
	/**
	 * Layout: tag (4 bytes), slot (int), then one byte each for orange and blue. Any nonzero byte
	 * counts as true.
	 */
	private void extractButtonMsgVal(DataInputStream dis, UbisenseEvent event) throws IOException {
        extractTagID(dis, event);
        event.setSlot(dis.readInt());
        event.setOrange(dis.readBoolean());
        event.setBlue(dis.readBoolean());
    }

    /**
     * Layout: tag, slot, cell, dump. That is 16 bytes after the 4-byte header.
     */
    private void extractCellEntryMsgVal(DataInputStream dis, UbisenseEvent event) throws IOException {
		extractTagID(dis, event);
		event.setSlot(dis.readInt());
		event.setCell(dis.readInt());	
		event.setDump(dis.readInt());
    }

    private void extractCellExitMsgVal(DataInputStream dis, UbisenseEvent event) throws IOException {
		extractTagID(dis, event);
		event.setSlot(dis.readInt());
		event.setCell(dis.readInt());
    }

    /**
     * Layout: 48 payload bytes after the 4-byte header: top id, bottom id, flags, five floats,
     * then slot, interval, delay and cell.
     */
    private void extractLocationMsgVal(DataInputStream dis, UbisenseEvent event) throws IOException {
		// top 4 bytes of 8-byte-tag-ID
		event.setTag_id_top(dis.readInt());
		// bottom 4 bytes of 8-byte-tag-ID
		extractTagID(dis, event);
		event.setFlags(dis.readInt());
		// Tests the lowest bit of flags. This also holds for negative flags, where % 2 gives -1.
		event.setValidLocation(event.getFlags() % 2 != 0);
		// Floats are read as big-endian IEEE 754 values.
		event.setX(dis.readFloat());
		event.setY(dis.readFloat());
		event.setZ(dis.readFloat());
		event.setGdop(dis.readFloat());
		event.setError(dis.readFloat());
		event.setSlot(dis.readInt());
		event.setSlot_interval(dis.readInt());
		event.setSlot_delay(dis.readInt());
		event.setCell(dis.readInt());
    }

    private void extractUplinkOnlyMsgVal(DataInputStream dis, UbisenseEvent event) throws IOException {
    	event.setTag_id_top(dis.readInt());
		extractTagID(dis, event);
		event.setSlot(dis.readInt());
		event.setCell(dis.readInt());
		event.setTremble_switch_on(dis.readBoolean());
		// Unsigned read keeps RSSI in 0..65535.
		event.setRssi(dis.readUnsignedShort());
	}

	/**
	 * Every call builds two new panels on this adapter, so panels are never shared between calls.
	 */
	@NoProperty
	public Map<String, JPanel> getControlPanels()
	{
		Map<String, JPanel> map = new HashMap<String, JPanel>();

		UbisenseRepresentationComponent repPanel = new UbisenseRepresentationComponent();
		repPanel.initialize(new StaticDevice(this, "Ubisense"), getClass().getClassLoader());

		map.put("Ubisense Representation", repPanel);

		UbisenseControlComponent controlPanel = new UbisenseControlComponent();
		controlPanel.initialize(new StaticDevice(this, "Ubisense"), getClass().getClassLoader());

		map.put("Ubisense Control", controlPanel);
		
		// Each panel observes the other, so a change in either reaches both.
		repPanel.addObserver(controlPanel);
		controlPanel.addObserver(repPanel);

		return map;
	}

}
