/*
 * Observable source of UbisenseEvent objects; it declares no members of its own.
 */
package de.milaro.devices.ubisense.server;

import de.milaro.core.base.event.Observable;

public interface Ubisense extends Observable<UbisenseEvent> {

}
