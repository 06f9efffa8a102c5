package de.milaro.devices.projectors.implementations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.base.abstracttree.parser.SExpressionParser;
import de.milaro.core.base.cache.ClassDescriptorCache;
import de.milaro.core.base.serialization.SerializerHelper;
import de.milaro.devices.projectors.Projector;
import de.milaro.devices.projectors.ProjectorEvent;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

/**
 * EpsonEMP_82 against the Epson stand-in projector.
 */
public class EpsonEMP_82Test {

	private static final int PORT = 23320;

	private static void await(String what, java.util.function.BooleanSupplier condition) {
		assertTrue(what, StandInProcess.waitFor(condition, 10000));
	}

	@Test
	public void setsAndPollsTheProjector() throws Exception {
		try (StandInProcess standIn = new StandInProcess("StandInEpsonProjector", PORT).awaitLine("listening")) {
			EpsonEMP_82 projector = new EpsonEMP_82("127.0.0.1", PORT, 3, 200, 300);
			List<ProjectorEvent> events = new CopyOnWriteArrayList<ProjectorEvent>();
			projector.addObserver((sender, event, filter) -> events.add(event));
			try {
				projector.waitForInitialization();
				await("standby", () -> "off".equals(projector.getPower()));

				projector.setPower("on");
				// A non-null vertical reverse shows that a full poll ran after power-on.
				await("power on", () -> "on".equals(projector.getPower()) && projector.getVReverse() != null);
				await("event", () -> events.stream().anyMatch(e -> "on".equals(e.getPower())));
				assertEquals(Long.valueOf(420), projector.getLampAge());

				// an extra function runs as the control panel runs it
				Tree mmis = SExpressionParser.parseUTF8("(setMuteScreen \"mmis\")");
				// The parsed tree must equal one of the trees the driver lists, so the function
				// name and argument have to match exactly.
				assertTrue(Arrays.asList(projector.getApplicableFunctions()).contains(mmis));
				// Resolves setMuteScreen through the class descriptor and calls it with "mmis", as
				// the control panel would.
				SerializerHelper.invokeObjectMethod(projector, ClassDescriptorCache.getClassDescriptor(EpsonEMP_82.class), mmis,
						getClass().getClassLoader(), null);
				await("mute screen", () -> "mmis".equals(projector.getMuteScreen()));

				projector.setInput("input2");
				projector.setMute("on");
				projector.setMuteScreen("blue");
				projector.setAutoKeyStone("off");
				projector.setColorMode("theater");
				projector.setLuminance("low");
				projector.setFreeze("on");
				projector.setHReverse("on");
				projector.setVReverse("on");
				await("settings polled", () -> "input2".equals(projector.getInput()) && "on".equals(projector.getMute())
						&& "blue".equals(projector.getMuteScreen()) && "off".equals(projector.getAutoKeyStone())
						&& "theater".equals(projector.getColorMode()) && "low".equals(projector.getLuminance())
						&& "on".equals(projector.getFreeze()) && "on".equals(projector.getHReverse())
						&& "on".equals(projector.getVReverse()));

				// settings without a polled state: checked on the stand-in
				projector.setAspect("16:9");
				projector.setVolume("increment");
				projector.setBrightness("decrement");
				projector.setContrast("initialise");
				projector.setColor("increment");
				projector.setVKeystone("decrement");
				projector.setAutoSetup();
				standIn.awaitLine("aspect=20").awaitLine("vol=129").awaitLine("bright=127").awaitLine("contrast=128")
						.awaitLine("tint=129").awaitLine("vkeystone=127").awaitLine("key=4A");

				projector.setPower("off");
				// A null input after power off shows that the driver has dropped its polled
				// settings.
				await("power off", () -> "off".equals(projector.getPower()) && projector.getInput() == null);
				// the projector refuses settings in standby
				try {
					projector.setFreeze("on");
					throw new AssertionError("ERR accepted");
				} catch (Projector.ProjectorException e) {
					// The raw answer bytes carried by the exception are exactly "ERR".
					assertEquals("ERR", new String(e.getByteAnswer()));
				}
			} finally {
				projector.quit();
			}
		}
	}

	/** A projector that stops answering, and then refuses the restart's new connection for a while. */
	@Test
	public void pollingReconnectsAfterARefusedRestart() throws Exception {
		// Stays null if the ServerSocket cannot be opened, so the finally block knows whether
		// there is a driver to quit.
		EpsonEMP_82 projector = null;
		try (ServerSocket silent = new ServerSocket(PORT + 1)) {
			// This driver uses different numeric arguments from the first test (1, 100, 300)
			// instead of 3, 200, 300.
			projector = new EpsonEMP_82("127.0.0.1", PORT + 1, 1, 100, 300);
			try (Socket first = silent.accept()) {
				// Closing the listening socket while keeping the accepted one means the driver's
				// next connection attempts are refused.
				silent.close();
				// the restart closes the connection on which the poll waits for an answer
				InputStream in = first.getInputStream();
				// Reads until the driver closes this connection; end of stream marks the restart.
				while (in.read() != -1) {
				}
			}
			// Keeps the port closed for a moment so at least one reconnection attempt is refused.
			Thread.sleep(500);
			try (ServerSocket back = new ServerSocket()) {
				// Reuse-address lets the port be bound again even though the previous connection
				// may still hold it.
				back.setReuseAddress(true);
				back.bind(new InetSocketAddress(PORT + 1));
				// If the driver never reconnects, accept throws after 10 s and the test fails.
				back.setSoTimeout(10000);
				// Any accepted connection passes the test; it is closed at once.
				back.accept().close();
			}
		} finally {
			if (projector != null)
				projector.quit();
		}
	}
}
