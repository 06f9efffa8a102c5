/*
 * Displays an HMM analyser's probability distribution as a heat map. When a connection event
 * reports the device as connected, a panel is built from the analyser's state names, and a daemon
 * timer starts polling the distribution into that panel every 200 ms. Every device access is
 * bracketed by tryEnsureAvailability and releaseAvailability, and close stops the polling.
 */
package de.milaro.services.hmmAnalyser.gui;

import de.milaro.core.base.event.Observable;
import de.milaro.core.base.filter.Filter;
import de.milaro.core.gui.impl.AbstractControlComponent;
import de.milaro.core.gui.impl.event.ConnectionStatusEvent;
import de.milaro.core.gui.interfaces.event.GUIEvent;
import de.milaro.services.hmmAnalyser.IHMMAnalyser;
import de.milaro.utilities.visualization.heatmap.rowheatmap.MultiRowHeatMapPanel;

import java.awt.BorderLayout;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HMMAnalyserControlcomponent extends AbstractControlComponent<IHMMAnalyser> {

	private static final Logger LOGGER = LogManager.getLogger(HMMAnalyserControlcomponent.class);

	private static final long serialVersionUID = -3242092512362634452L;

	private MultiRowHeatMapPanel heatmap;
	private Timer timer;

	public HMMAnalyserControlcomponent() {
		super(100, IHMMAnalyser.class, "HMMAnalyser");
	}

	@Override
	public void initialize() {}

	/**
	 * Runs on the timer thread. If the device is unavailable the tick is skipped, and the next
	 * tick 200 ms later tries again.
	 */
	private class HeatMapTimerTask extends TimerTask {
		@Override
		public void run() {
			if (!getDevice().tryEnsureAvailability())
				return;

			try {
				IHMMAnalyser analyser = getDevice().getDevice();
				double[] probabilites = analyser.getProbabilityDistribution();
				heatmap.updateHeatMap(probabilites);
			} finally {
				getDevice().releaseAvailability();
			}
		}
	}

	@Override
	public void notify(Observable<? extends GUIEvent> sender, GUIEvent event, Filter filter) {
		if (!(event instanceof ConnectionStatusEvent))
			return;

		// Only connect events act here; a disconnect event leaves the panel and the timer as they
		// are.
		if (((ConnectionStatusEvent) event).isConnected()) {
			if (!getDevice().tryEnsureAvailability())
				return;

			try {
				IHMMAnalyser analyser = getDevice().getDevice();
				// A reconnect replaces the panel and the timer of the connection before.
				if (heatmap != null)
					remove(heatmap);
				heatmap = new MultiRowHeatMapPanel(analyser.getStateNames());

				if (timer != null)
					timer.cancel();
				// A daemon timer does not keep the JVM alive. The first poll runs 200 ms after
				// scheduling, then every 200 ms.
				timer = new Timer(true);
				timer.schedule(new HeatMapTimerTask(), 200, 200);
				setLayout(new BorderLayout());
				add(heatmap, BorderLayout.CENTER);
				revalidate();
			} catch (IOException e) {
				LOGGER.error("could not instanciate the heatmap", e);
			} finally {
				// The release runs even after an IOException, so the availability taken above is
				// always given back.
				getDevice().releaseAvailability();
			}
		}
	}

	@Override
	public void close() {
		if (timer != null)
			timer.cancel();
	}

}
