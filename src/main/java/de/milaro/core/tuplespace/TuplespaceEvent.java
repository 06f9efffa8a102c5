/*
 * Notification event passed to a tuplespace's observers, carrying the Command, WRITE or TAKE, that
 * triggered it. NOTIFICATION is the only event type, and newNotification builds an event of that
 * type for a given command.
 */
package de.milaro.core.tuplespace;

import de.milaro.core.base.annotation.P;
import de.milaro.core.base.annotation.TypeName;
import de.milaro.core.base.annotation.serialization.DeserializationConstructor;
import de.milaro.core.base.event.AbstractTypedEvent;

/**
 * event fired by a tuplespace, carrying the command (write or take)
 * that caused the notification.
 */
@TypeName("tuplespace-event")
public class TuplespaceEvent extends AbstractTypedEvent<TuplespaceEvent.TYPE> {

  public static enum TYPE {
    NOTIFICATION
  }

  private Command notifyCmd;

  @DeserializationConstructor
  public TuplespaceEvent(@P("EventType") TYPE type, @P("NotificationCommand") Command notifyCmd) {
    super(type);
    this.notifyCmd = notifyCmd;
  }

  public static TuplespaceEvent newNotification(Command cmd) {
    return new TuplespaceEvent(TYPE.NOTIFICATION, cmd);
  }

  public Command getNotificationCommand() {
    return notifyCmd;
  }

  @Override
  public String toString() {
    return "TuplespaceEvent [notifyCmd=" + notifyCmd + ", eventType=" + getEventType() + "]";
  }
}
