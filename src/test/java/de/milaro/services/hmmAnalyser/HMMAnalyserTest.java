package de.milaro.services.hmmAnalyser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.milaro.core.base.event.AbstractObservable;
import de.milaro.core.base.event.Observable;
import de.milaro.core.base.event.Observer;
import de.milaro.core.base.filter.Filter;
import de.milaro.core.base.type.Pair;
import de.milaro.core.base.type.Position;
import de.milaro.devices.ubisense.server.Ubisense;
import de.milaro.devices.ubisense.server.UbisenseEvent;
import de.milaro.core.gui.device.StaticDevice;
import de.milaro.core.gui.impl.event.ConnectionStatusEvent;
import de.milaro.devices.user.UserImpl;
import de.milaro.services.hmmAnalyser.gui.HMMAnalyserControlcomponent;
import de.milaro.utilities.visualization.heatmap.rowheatmap.MultiRowHeatMapPanel;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The HMM analyser on Ubisense locations: UbisenseHMMFilterHandler builds its pipeline around the
 * filter program (the stand-in stubs/ahmm/ahmm-room-filter), HMMAnalyser gives the MAP state and
 * the distribution, PositionsToUsers moves a user.
 */
public class HMMAnalyserTest {

	/** Ubisense locations as the adapter fires them. */
	static class Locations extends AbstractObservable<UbisenseEvent> implements Ubisense {
		void send(String tag, float x, float y) {
			fireEvent(new UbisenseEvent(UbisenseEvent.Type.LOCATION_MESSAGE, System.currentTimeMillis(), 0, 0, tag, 0, x, y, 1f,
					0f, 0f, 0, 0, 0, 0, 0, 0));
		}
	}

	private HMMAnalyser analyser;

	@After
	public void tearDown() {
		if (analyser != null)
			analyser.quit();
	}

	/** Sends the position every 50 ms until the MAP state is the given one. */
	private static void walkTo(Locations ubisense, HMMAnalyser analyser, String state, float x, float y) throws InterruptedException {
		while (!state.equals(analyser.getMAPStateName())) {
			ubisense.send("tag-1", x, y);
			Thread.sleep(50);
		}
	}

	@Test(timeout = 60000)
	public void mapStateFollowsTheTagAndMovesTheUser() throws Exception {
		UbisenseHMMFilterHandler handler = new UbisenseHMMFilterHandler(100, new String[] { "tag-1" },
				new File("stubs/ahmm/ahmm-room-filter").getAbsolutePath(), false);
		analyser = new HMMAnalyser(handler);
		assertArrayEquals(new String[] { "door", "desk", "window" }, analyser.getStateNames());
		assertEquals("tag-1", analyser.getHmmFilterHandlerTag());

		final List<String> changes = new ArrayList<>();
		analyser.addObserver(new Observer<IHMMAnalyser.Event>() {
			@Override
			public void notify(Observable<? extends IHMMAnalyser.Event> sender, IHMMAnalyser.Event event, Filter filter) {
				synchronized (changes) {
					changes.add(event.toString());
					changes.notifyAll();
				}
			}
		});
		Map<String, Pair<Position, Position>> places = new HashMap<>();
		places.put("window", new Pair<>(new Position(5, 1.5), new Position(0, 0)));
		PositionsToUsers positionsToUsers = new PositionsToUsers(places);
		UserImpl user = new UserImpl("tag-1", new Position(0, 0), new Position(0, 0));
		positionsToUsers.addUser(user, "user1");
		positionsToUsers.addHMM(analyser);

		Locations ubisense = new Locations();
		analyser.addUbisense(ubisense, "ubisense");
		// metres; the door covers 0..1 m, the window 4..6 m of the stand-in's model room.model
		walkTo(ubisense, analyser, "door", 0.5f, 1.5f);
		assertTrue(analyser.getProbability("door") > 0.5);
		double sum = 0;
		for (double p : analyser.getProbabilityDistribution())
			sum += p;
		assertEquals(1.0, sum, 1e-6);

		walkTo(ubisense, analyser, "window", 5f, 1.5f);
		synchronized (changes) {
			// the analyser tells its observers after it has taken the new state
			while (!changes.contains("MAP_STATE_CHANGED: window"))
				changes.wait();
			assertEquals("MAP_STATE_CHANGED: window", changes.get(changes.size() - 1));
			assertTrue(changes.toString(), changes.contains("MAP_STATE_CHANGED: door"));
		}
		// PositionsToUsers hears of the change after the observer above
		while (user.getPosition().getX() != 5.0)
			Thread.sleep(10);
		assertEquals(5.0, user.getPosition().getX(), 1e-9);
	}

	@Test(timeout = 60000)
	public void controlComponentShowsTheDistribution() throws Exception {
		analyser = new HMMAnalyser(new UbisenseHMMFilterHandler(100, new String[] { "tag-1" },
				new File("stubs/ahmm/ahmm-room-filter").getAbsolutePath(), false));
		Locations ubisense = new Locations();
		analyser.addUbisense(ubisense, "ubisense");
		walkTo(ubisense, analyser, "desk", 2.5f, 1.5f);

		final HMMAnalyserControlcomponent component = new HMMAnalyserControlcomponent();
		SwingUtilities.invokeAndWait(new Runnable() {
			@Override
			public void run() {
				component.initialize(new StaticDevice<IHMMAnalyser>(analyser, "hmm"), getClass().getClassLoader());
				component.notify(null, new ConnectionStatusEvent(true), null);
			}
		});
		assertTrue(component.getComponent(0) instanceof MultiRowHeatMapPanel);
		// the timer hands the distribution to the heat map every 200 ms
		Thread.sleep(500);
		MultiRowHeatMapPanel heatmap = (MultiRowHeatMapPanel) component.getComponent(0);
		heatmap.setSize(300, 150);
		BufferedImage image = new BufferedImage(300, 150, BufferedImage.TYPE_INT_RGB);
		heatmap.paint(image.getGraphics());
		// a reconnect puts a new heat map in place of the old one
		SwingUtilities.invokeAndWait(() -> component.notify(null, new ConnectionStatusEvent(true), null));
		assertEquals(1, component.getComponentCount());
		component.close();
	}
}
