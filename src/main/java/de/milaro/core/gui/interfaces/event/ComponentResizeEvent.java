/*
 * Declares a GUI event type that carries no data beyond its class.
 */
package de.milaro.core.gui.interfaces.event;

public class ComponentResizeEvent implements GUIEvent {
	
}
