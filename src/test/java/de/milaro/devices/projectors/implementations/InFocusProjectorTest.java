package de.milaro.devices.projectors.implementations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.milaro.devices.projectors.Projector;
import de.milaro.devices.projectors.ProjectorEvent;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.nio.channels.SocketChannel;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;

/**
 * InFocusProjector against the InFocus stand-in projector.
 */
public class InFocusProjectorTest {

	private static final int PORT = 23360;

	/**
	 * The driver's reader thread never ends; once the test is over its reads block for good
	 * instead of spinning on a closed connection.
	 */
	private static class ParkingChannel implements ByteChannel {
		private final SocketChannel channel;
		private final CountDownLatch never = new CountDownLatch(1);
		private volatile boolean parked;

		ParkingChannel(SocketChannel channel) {
			this.channel = channel;
		}

		@Override
		public int read(ByteBuffer dst) throws IOException {
			int read = parked ? 0 : channel.read(dst);
			if (parked || read < 0)
				try {
					never.await();
				} catch (InterruptedException e) {
					return 0;
				}
			return read;
		}

		@Override
		public int write(ByteBuffer src) throws IOException {
			return channel.write(src);
		}

		@Override
		public boolean isOpen() {
			return channel.isOpen();
		}

		@Override
		public void close() throws IOException {
			parked = true;
			channel.close();
		}
	}

	@Test
	public void setsAndReadsBackTheProjector() throws Exception {
		try (StandInProcess standIn = new StandInProcess("StandInInFocusProjector", PORT).awaitLine("listening")) {
			ParkingChannel channel = new ParkingChannel(SocketChannel.open(new InetSocketAddress("127.0.0.1", PORT)));
			InFocusProjector projector = new InFocusProjector(channel, 1000);
			List<ProjectorEvent> events = new CopyOnWriteArrayList<ProjectorEvent>();
			projector.addObserver((sender, event, filter) -> events.add(event));
			try {
				projector.waitForInitialization();
				projector.setPower("on");
				assertEquals("on", events.get(0).getPower());
				projector.setInput("HDMI1");
				standIn.awaitLine("pwr=1").awaitLine("src=5");
				assertEquals("HDMI1", projector.getInput());
				assertEquals("off", projector.getMute());
				try {
					projector.setInput("DVI");
					throw new AssertionError("unknown input accepted");
				} catch (Projector.ProjectorException e) {
					assertTrue(e.getMessage().contains("Unknown value"));
				}
			} finally {
				projector.quit();
				channel.close();
			}
		}
	}
}
