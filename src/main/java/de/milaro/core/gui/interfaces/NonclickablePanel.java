package de.milaro.core.gui.interfaces;

/**
 * Implement this interface if you want the panel of your {@link DeviceRepresentationComponent}s to ignore mouse click events of the GUI.
 *  
 */
public interface NonclickablePanel {

}
