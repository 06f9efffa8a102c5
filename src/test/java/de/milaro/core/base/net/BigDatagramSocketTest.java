/*
 * Tests messages larger than one datagram over loopback. The first test uses a
 * UDPBroadcastProtocol subclass that queues each received payload. The second uses two
 * BigDatagramSocket instances, with compression and a packet-rate limit switched on for the sender
 * through system properties. Both send a 150000-byte payload from a fixed-seed Random, so its
 * content is the same on each run.
 */
package de.milaro.core.base.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import de.milaro.core.base.Constants;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.util.Random;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class BigDatagramSocketTest {
	private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
	
	/** receives through the project's broadcast protocol */
	static class Receiver extends UDPBroadcastProtocol {
		/**
		 * Capacity is 10. add throws if the queue is full, and the test's poll waits up to 10 s
		 * for the first message.
		 */
		final BlockingQueue<byte[]> received = new ArrayBlockingQueue<byte[]>(10);
		
		Receiver(int port) {
			super(port);
		}
		
		@Override
		protected void parseBroadcastPacket(byte[] data, InetAddress sender) {
			received.add(data);
		}
	}
	
	private static byte[] message(int size) {
		byte[] data = new byte[size];
		new Random(7).nextBytes(data);
		return data;
	}
	
	@Test(timeout = 20000)
	public void messageLargerThanDatagramArrivesWhole() throws Exception {
		Receiver r = new Receiver(23001);
		r.startListen(LOOPBACK);
		
		try {
			byte[] data = message(150000);
			r.sendUnicast(data, LOOPBACK);
			
			byte[] got = r.received.poll(10, TimeUnit.SECONDS);
			assertArrayEquals(data, got);
		} finally {
			r.stopListen();
		}
	}
	
	@Test(timeout = 20000)
	public void compressedRateLimitedMessageArrivesWhole() throws Exception {
		// The properties are set only around the sender's construction and cleared in finally. The
		// receiver built next, and any later test, therefore run without them.
		System.setProperty(Constants.BDS_PROP_COMP, "true");
		System.setProperty(Constants.BDS_PROP_PPS, "20");
		BigDatagramSocket sender;
		try {
			sender = new BigDatagramSocket(23002, LOOPBACK);
		} finally {
			System.clearProperty(Constants.BDS_PROP_COMP);
			System.clearProperty(Constants.BDS_PROP_PPS);
		}
		BigDatagramSocket receiver = new BigDatagramSocket(23003, LOOPBACK);
		
		try {
			// random bytes do not compress, so the message still takes several datagrams
			byte[] data = message(150000);
			long start = System.currentTimeMillis();
			sender.send(new DatagramPacket(data, data.length, LOOPBACK, 23003));
			
			DatagramPacket p = receiver.receive();
			
			// Only the part given by the packet's offset and length holds the message, so that
			// range is compared rather than the whole buffer.
			assertArrayEquals(data, java.util.Arrays.copyOfRange(p.getData(), p.getOffset(), p.getOffset() + p.getLength()));
			// The reported source port is the sender's 23002.
			assertEquals(23002, p.getPort());
			// three datagrams at 20 per second take at least 100 ms
			assertEquals(true, System.currentTimeMillis() - start >= 100);
		} finally {
			sender.close();
			receiver.close();
		}
	}
}
