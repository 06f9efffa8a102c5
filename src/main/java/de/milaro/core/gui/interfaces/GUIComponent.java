package de.milaro.core.gui.interfaces;

import de.milaro.core.base.event.Observable;
import de.milaro.core.base.event.Observer;
import de.milaro.core.gui.device.Device;
import de.milaro.core.gui.interfaces.event.GUIEvent;

/**
 * Components both receive and fire GUIEvents, so the GUI and a component can notify each other.
 */
public interface GUIComponent<D> extends Observer<GUIEvent>, Observable<GUIEvent> {
	/**
	 * 
	 * @param language the language of the requested name
	 * @return the display name of this component
	 */
	String getDisplayName(String language);
	
	void initialize(Device<D> device, ClassLoader classLoader);
	
	long getPriority();
	void close();
}
