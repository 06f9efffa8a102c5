/*
 * Infrastructure event carrying a type plus public payload fields whose meaning depends on that
 * type. toString renders the type, then a type-specific payload, then for removals and migrations
 * whether they were clean.
 */
package de.milaro.core.sexpression.util.infrastructure;

import de.milaro.core.base.event.AbstractTypedEvent;
import de.milaro.core.sexpression.SExpression;

import java.net.InetAddress;

public class InfrastructureEvent extends AbstractTypedEvent<InfrastructureEvent.InfrastructureEventType> {
	public PublishedDeviceDescription device;
	public SExpression ID;
	public Exception exception;
	public InetAddress address;
	public boolean clean;
	
	public InfrastructureEvent(InfrastructureEventType type) {
		super(type);
	}

	@Override
	public String toString() {
		String s = getEventType().toString();
		switch (getEventType()) {
		case NEW_DEVICE:
		case DEVICE_REMOVED:
		case ANSWER_DEVICE:
			s = s + " " + SExpression.fromObject(device).toString();
			break;
		case NEW_MACHINE:
		case MIGRATED:
		case SHUT_DOWN_ANNOUNCEMENT:
			// These three types expect address to be set, since it is dereferenced here.
			s = s + " " + address.toString();
			break;
		case SHUT_DOWN:
			if (exception != null) {
				s = s + " " + exception.toString();
			}
			break;
		}
		
		// For example, a MIGRATED event with clean false prints as the type, then the address,
		// then dirty.
		switch (getEventType()) {
		
			case DEVICE_REMOVED:
			case MIGRATED:
				if (clean) {
					s = s + " clean";
				}
				else {
					s = s + " dirty";
				}
		}
		
		return s;
	}

	public enum InfrastructureEventType {
		NEW_DEVICE,
		DEVICE_REMOVED,
		ANSWER_DEVICE,
		NEW_MACHINE,
		MIGRATED,
		SHUT_DOWN_ANNOUNCEMENT,
		SHUT_DOWN
	}
}
