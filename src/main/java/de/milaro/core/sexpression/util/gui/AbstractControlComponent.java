/*
 * Base Swing panel for device control components: it serves itself as the control panel and relays
 * GUI events to a synchronized observer list. The two-argument initialize must run first, because
 * it creates that list and stores the device before calling the subclass's one-argument
 * initialize; observer calls made earlier hit a null list.
 */
package de.milaro.core.sexpression.util.gui;

import de.milaro.core.base.event.Observer;
import de.milaro.core.sexpression.util.Device;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JPanel;

public abstract class AbstractControlComponent<D> extends JPanel implements DeviceControlComponent<D> {

	private static final long serialVersionUID = 2175187174771912918L;

	public abstract void initialize(Class<?> clazz);

	@Override
	public JPanel getControlPanel() {
		return this;
	}

	protected List<Observer<GUIEvent<D>>> observers;
	
	protected void fireEvent(GUIEvent<D> event) {
		// Holding the list's lock while iterating keeps concurrent adds and removes out of the
		// loop.
		synchronized (observers) {
			for (Observer<GUIEvent<D>> observer : observers) {
				observer.notify(this, event);
			}
		}
	}


	@Override
	public void addObserver(Observer<GUIEvent<D>> observer) {
		synchronized (observers) {
			observers.add(observer);
		}
	}

	public void removeObserver(Observer<GUIEvent<D>> observer) {
		synchronized (observers) {
			observers.remove(observer);
		}
	}
	
	@Override
	public String toString() {
		return getDisplayName();
	}
	
	protected Device<D> device = null;
	@Override
	public void initialize(Class<?> clazz, Device<D> device) {
		observers = Collections.synchronizedList(new ArrayList<Observer<GUIEvent<D>>>());
		this.device = device;
		initialize(clazz);
	}
}
