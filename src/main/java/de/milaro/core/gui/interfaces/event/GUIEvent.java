package de.milaro.core.gui.interfaces.event;

import de.milaro.core.base.event.Event;

/**
 * Base interface for all events which can be fired by {@link DeviceControlComponent}s or {@link DeviceRepresentationComponent}s.
 * 
 */
public interface GUIEvent extends Event {
	
}
