/*
 * Provides the Swing control panel for devices whose type is a Tuplespace. initialize stores the
 * device and queues construction of a TuplespaceBrowserPanel on the event dispatch thread.
 * getControlPanel blocks on a one-shot latch until that construction finishes or fails. initialize
 * must run before getControlPanel, or the caller waits forever. getControlPanel must also not be
 * called on the event dispatch thread before the queued build has run, because the build needs
 * that same thread.
 */
package de.milaro.core.tuplespace.gui;

import de.milaro.core.base.event.AbstractObservable;
import de.milaro.core.base.event.Observable;
import de.milaro.core.base.event.Observer;
import de.milaro.core.base.filter.Filter;
import de.milaro.core.gui.device.Device;
import de.milaro.core.gui.interfaces.DeviceControlComponent;
import de.milaro.core.gui.interfaces.event.GUIEvent;
import de.milaro.core.tuplespace.Tuplespace;
import de.milaro.core.tuplespace.TuplespaceException;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ControlComponent extends AbstractObservable<GUIEvent> implements DeviceControlComponent<Tuplespace> {

	private static final Logger LOGGER = LogManager.getLogger(ControlComponent.class);

	private Device<Tuplespace> device;

	private TuplespaceBrowserPanel panel_browser;
	/**
	 * Starts at 1 and is counted down exactly once, either after the panel is built or after
	 * building fails.
	 */
	private CountDownLatch panel_browser_initalized = new CountDownLatch(1);

	protected List<Observer<GUIEvent>> observers = new LinkedList<>();

	public ControlComponent() {
		super();
	}

	@Override
	public boolean isApplicableForControlling(Class<?> clazz) {
		// Accepts Tuplespace itself and any subtype of it.
		return Tuplespace.class.isAssignableFrom(clazz);
	}

	@Override
	public String getDisplayName(String languageCode) {
		return "Tuplespace";
	}

	@Override
	public long getPriority() {
		return 100;
	}

	@Override
	public void notify(Observable<? extends GUIEvent> sender, GUIEvent event, Filter filter) {
	}

	@Override
	public void initialize(final Device<Tuplespace> device, ClassLoader cl) {
		this.device = device;
		// invokeLater returns at once, so initialize does not wait for the panel. The panel is
		// built later on the event dispatch thread.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				try {
					initGUI();
				} catch (TuplespaceException e) {
					LOGGER.error("error initializing GUI", e);
					// Counting down on failure too releases threads blocked in getControlPanel.
					// panel_browser stays null, so they receive null.
					panel_browser_initalized.countDown();
				}
			}
		});
	}

	private void initGUI() throws TuplespaceException {
		panel_browser = new TuplespaceBrowserPanel(device);

		// On success the latch is counted down only after panel_browser is assigned, so a thread released
		// from await sees the built panel.
		panel_browser_initalized.countDown();
	}

	@Override
	public JPanel getControlPanel() {
		// blocks until the panel has been created on the event dispatch thread
		while (panel_browser_initalized.getCount() > 0) {
			try {
				// An interrupt is swallowed and the loop checks the count and waits again, so only
				// the latch reaching zero ends the wait.
				panel_browser_initalized.await();
			} catch (InterruptedException e) {
			}
		}
		return panel_browser;
	}

	@Override
	public void close() {
	}

}
