/*
 * Base Swing panel for device representation components: it returns itself as the representation
 * panel, labels itself by display name and relays GUI events to observers held in a synchronized
 * list. That list exists only after the two-argument initialize, which also stores the device and
 * then hands over to the subclass's one-argument initialize.
 */
package de.milaro.core.sexpression.util.gui;

import de.milaro.core.base.event.Observer;
import de.milaro.core.sexpression.util.Device;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JPanel;

public abstract class AbstractRepresentationComponent<D> extends JPanel implements DeviceRepresentationComponent<D> {

	private static final long serialVersionUID = -8145746761387570594L;

	public abstract void initialize(Class<?> clazz);
	
	@Override
	public JPanel getRepresentationPanel() {
		return this;
	}

	protected List<Observer<GUIEvent<D>>> observers;
	
	protected void fireEvent(GUIEvent<D> event) {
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

	protected Device<D> device = null;
	
	@Override
	public void initialize(Class<?> clazz, Device<D> device) {
		// A repeated call replaces the list and drops all registered observers.
		observers = Collections.synchronizedList(new ArrayList<Observer<GUIEvent<D>>>());
		this.device = device;
		initialize(clazz);
	}

	@Override
	public String toString() {
		return getDisplayName();
	}
	
}
