/*
 * Event contract pairing a type and timestamp with a replaceable list of changed state property
 * names.
 */
package de.milaro.devices.projectors.DFA;

import de.milaro.core.base.event.TimedEvent;
import de.milaro.core.base.event.TypedEvent;

public interface DFAEvent<T extends Enum<T>> extends TypedEvent<T>, TimedEvent {
  String[] getChangedStateProperties();

  void setChangedStateProperties(String[] properties);
}
