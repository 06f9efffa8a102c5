package de.milaro.devices.projectors.implementations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.milaro.core.gui.device.StaticDevice;
import de.milaro.core.gui.impl.event.ConnectionStatusEvent;
import de.milaro.devices.projectors.Projector;
import de.milaro.devices.projectors.ProjectorEvent;
import de.milaro.devices.projectors.gui.ProjectorControlComponent;

import java.awt.Component;
import java.awt.Container;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.nio.channels.SocketChannel;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import javax.swing.JTable;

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
		/**
		 * Never counted down, so await on it only returns when the waiting thread is interrupted.
		 */
		private final CountDownLatch never = new CountDownLatch(1);
		/**
		 * Volatile because close runs on the test thread while read runs on the driver's reader
		 * thread.
		 */
		private volatile boolean parked;

		ParkingChannel(SocketChannel channel) {
			this.channel = channel;
		}

		@Override
		public int read(ByteBuffer dst) throws IOException {
			// Once parked, the closed socket is never touched again.
			int read = parked ? 0 : channel.read(dst);
			// End of stream (-1) or a closed channel blocks the caller instead of returning, so
			// the reader cannot spin.
			if (parked || read < 0)
				try {
					never.await();
				} catch (InterruptedException e) {
					// An interrupt releases the blocked reader with zero bytes read.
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
			// Set before the socket is closed, so any read that starts afterwards parks.
			parked = true;
			channel.close();
		}
	}

	/**
	 * Depth-first search through nested containers for the first JTable; returns null when there
	 * is none.
	 */
	private static JTable table(Container in) {
		for (Component c : in.getComponents()) {
			JTable t = c instanceof JTable ? (JTable) c : c instanceof Container ? table((Container) c) : null;
			if (t != null)
				return t;
		}
		return null;
	}

	@Test
	public void setsAndReadsBackTheProjector() throws Exception {
		try (StandInProcess standIn = new StandInProcess("StandInInFocusProjector", PORT).awaitLine("listening")) {
			ParkingChannel channel = new ParkingChannel(SocketChannel.open(new InetSocketAddress("127.0.0.1", PORT)));
			// The driver works on the given channel instead of opening its own connection.
			InFocusProjector projector = new InFocusProjector(channel, 1000);
			List<ProjectorEvent> events = new CopyOnWriteArrayList<ProjectorEvent>();
			projector.addObserver((sender, event, filter) -> events.add(event));
			try {
				projector.waitForInitialization();
				projector.setPower("on");
				// The power event is expected to be recorded by the time setPower returns.
				assertEquals("on", events.get(0).getPower());
				projector.setInput("HDMI1");
				standIn.awaitLine("pwr=1").awaitLine("src=5");
				assertEquals("HDMI1", projector.getInput());
				assertEquals("off", projector.getMute());
				try {
					projector.setInput("DVI");
					throw new AssertionError("unknown input accepted");
				} catch (Projector.ProjectorException e) {
					// The refusal is recognised by the text of the exception message.
					assertTrue(e.getMessage().contains("Unknown value"));
				}

				// the control panel's Extended table lists every state
				ProjectorControlComponent control = new ProjectorControlComponent();
				control.initialize(new StaticDevice<Projector>(projector, "infocus"), getClass().getClassLoader());
				// A connected-status event makes the panel fill its views from the driver.
				control.notify(null, new ConnectionStatusEvent(true), null);
				JTable states = table(control);
				// The table fills asynchronously, so the test waits for the expected 4 rows.
				assertTrue(StandInProcess.waitFor(() -> states.getModel().getRowCount() == 4, 10000));
			} finally {
				projector.quit();
				// Closing the wrapper parks the driver's reader thread.
				channel.close();
			}
		}
	}
}
