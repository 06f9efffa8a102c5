/*
 * Tests UbisenseAdapter with packets sent over loopback UDP by a separate Java program launched
 * from stubs/UbisenseSender.java. send runs that program with a port and commands and waits for it
 * to exit. observe collects every event that an adapter, or a filter wrapped around one, fires
 * into a queue. Each test binds its own port so the adapters do not clash, and the other Ubisense
 * tests in this package reuse both helpers.
 */
package de.milaro.devices.ubisense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.milaro.core.base.event.Observable;
import de.milaro.core.base.event.Observer;
import de.milaro.core.base.filter.Filter;
import de.milaro.devices.ubisense.filter.UbisenseFilter;
import de.milaro.devices.ubisense.server.Ubisense;
import de.milaro.devices.ubisense.server.UbisenseAdapter;
import de.milaro.devices.ubisense.server.UbisenseEvent;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * UbisenseAdapter fed by the Ubisense stand-in (stubs/UbisenseSender.java) over loopback UDP.
 */
public class UbisenseAdapterTest {

	/** Runs the stand-in sender with ';'-separated commands and waits for it. */
	public static void send(int port, String commands) throws Exception {
		// Starts the sender with the running JVM's own java launcher, which runs the single source
		// file directly; inheritIO puts its output in the test log.
		Process p = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator
				+ "java", "stubs/UbisenseSender.java", Integer.toString(port), "--", commands).inheritIO().start();
		// A sender still running after 60 seconds, or one that exits with a non-zero code, fails
		// the calling test.
		assertTrue("sender did not finish", p.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, p.exitValue());
	}

	public static BlockingQueue<UbisenseEvent> observe(Ubisense ubisense) {
		// An unbounded queue, so no event is dropped; it also hands events from the notifying
		// thread to the test thread.
		final BlockingQueue<UbisenseEvent> events = new LinkedBlockingQueue<>();
		ubisense.addObserver(new Observer<UbisenseEvent>() {
			@Override
			public void notify(Observable<? extends UbisenseEvent> sender, UbisenseEvent event, Filter filter) {
				events.add(event);
			}
		});
		return events;
	}

	@Test
	public void adapterFiresLocationEvents() throws Exception {
		UbisenseAdapter adapter = new UbisenseAdapter(23601);
		BlockingQueue<UbisenseEvent> events = observe(adapter);
		send(23601, "location 010-000-002-255 1.5 2.25 0.75 0.3");

		UbisenseEvent e = events.poll(10, TimeUnit.SECONDS);
		assertEquals(UbisenseEvent.Type.LOCATION_MESSAGE, e.getEventType());
		assertEquals("010-000-002-255", e.getTag_id_string());
		// The first group goes to the top byte and the last two to the low bytes: 10<<24 + 2*256 +
		// 255 = 167772160 + 512 + 255 = 167772927.
		assertEquals((10 << 24) + 2 * 256 + 255, e.getTag_id_bottom());
		assertTrue(e.isValidLocation());
		assertEquals(1.5f, e.getX(), 0f);
		assertEquals(2.25f, e.getY(), 0f);
		assertEquals(0.75f, e.getZ(), 0f);
		assertEquals(0.3f, e.getError(), 0f);
	}

	@Test
	public void filterPassesOneTagAndSkipsTaglessPackets() throws Exception {
		UbisenseAdapter adapter = new UbisenseAdapter(23602);
		BlockingQueue<UbisenseEvent> all = observe(adapter);
		// The filter passes only tag 001-002-003-004, so this queue should get that tag's location
		// and button but not the calibration or the other tag's location.
		BlockingQueue<UbisenseEvent> tagged = observe(new UbisenseFilter(adapter, "001-002-003-004"));
		// Each sleep 50 spaces the packets 50 ms apart.
		send(23602, "calibration; sleep 50; location 009-009-009-009 3 3 0; sleep 50;"
				+ " location 001-002-003-004 1 2 0; sleep 50; button 001-002-003-004 true false");

		assertEquals(UbisenseEvent.Type.CALIBRATION_MESSAGE_CODE, all.poll(10, TimeUnit.SECONDS).getEventType());
		UbisenseEvent location = tagged.poll(10, TimeUnit.SECONDS);
		assertEquals(UbisenseEvent.Type.LOCATION_MESSAGE, location.getEventType());
		assertEquals(1f, location.getX(), 0f);
		UbisenseEvent button = tagged.poll(10, TimeUnit.SECONDS);
		assertEquals(UbisenseEvent.Type.BUTTON_MESSAGE, button.getEventType());
		assertTrue(button.isOrange());
		// Nothing further for the filtered tag within 200 ms.
		assertNull(tagged.poll(200, TimeUnit.MILLISECONDS));
		// The adapter fired four events: the calibration was polled above, and the other tag's
		// location, this tag's location and the button are still queued.
		assertEquals(3, all.size());
	}
}
