/*
 * A GUI event without any data; its type alone carries the signal.
 */
package de.milaro.core.gui.impl.event;

import de.milaro.core.gui.interfaces.event.GUIEvent;

public class DeviceInformationUpdateEvent implements GUIEvent {

}
