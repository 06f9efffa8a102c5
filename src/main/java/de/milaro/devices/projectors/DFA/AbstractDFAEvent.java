/*
 * Timed, enum-typed event that also carries the names of the state properties it changed; the
 * array reference is kept and handed back as given, so callers share it.
 */
package de.milaro.devices.projectors.DFA;

import de.milaro.core.base.annotation.P;
import de.milaro.core.base.annotation.TypeName;
import de.milaro.core.base.annotation.serialization.DeserializationConstructor;
import de.milaro.core.base.event.AbstractTypedTimedEvent;

@TypeName("abstractDFA-event")
public class AbstractDFAEvent<T extends Enum<T>> extends AbstractTypedTimedEvent<T> implements DFAEvent<T> {
  private String[] _changedProperties;

  @DeserializationConstructor
  public AbstractDFAEvent(@P("ChangedStateProperties") String[] changedProperties, @P("EventType") T eventType,
      @P("EventMillis") long currentTime) {
    super(eventType, currentTime);
    _changedProperties = changedProperties;
  }

  @Override
  public String[] getChangedStateProperties() {
    return _changedProperties;
  }

  @Override
  public void setChangedStateProperties(String[] properties) {
    _changedProperties = properties;
  }

}
