/*
 * Carries one infrastructure notification: an event type plus an optional device, exception,
 * address and clean flag. The deserialization constructor fills all of them at once. toString
 * renders only the fields that matter for the event's type.
 */
package de.milaro.core.base.infrastructure;

import de.milaro.core.base.annotation.P;
import de.milaro.core.base.annotation.TypeName;
import de.milaro.core.base.annotation.serialization.DeserializationConstructor;
import de.milaro.core.base.event.AbstractTypedEvent;

import java.net.InetAddress;

@TypeName(value = "infrastructure-event")
public class InfrastructureEvent extends AbstractTypedEvent<InfrastructureEventType> {

	public PublishedDeviceDescription device;
	public Exception exception;
	public InetAddress address;
	public boolean clean;

	public InfrastructureEvent(InfrastructureEventType type) {
		super(type);
	}
	
	@DeserializationConstructor
	public InfrastructureEvent(@P("EventType") InfrastructureEventType type, @P("Device") PublishedDeviceDescription device, @P("Exception") Exception exception, @P("Address") InetAddress address, @P("Clean") boolean clean ){
		this(type);
		this.device = device;
		this.exception = exception;
		this.address = address;
		this.clean = clean;
	}

	public PublishedDeviceDescription getDevice() {
		return device;
	}

	public Exception getException() {
		return exception;
	}

	public InetAddress getAddress() {
		return address;
	}

	public boolean isClean() {
		return clean;
	}
	
	@Override
	public String toString() {
		String s = getEventType().toString();
		// The device types append the device without a null check, so they expect device to be
		// set; the SHUT_DOWN and machine types append only when their field is present.
		switch(getEventType()){
		
		case DEVICE_REMOVED:
		case ANSWER_DEVICE:
		case NEW_DEVICE:
			s += " "+this.device.toString();
			break;
			
		case SHUT_DOWN:
			if(exception!=null)
				s += " "+this.exception.toString();
			break;
			
		case NEW_MACHINE:
		case MIGRATED:
		case SHUT_DOWN_ANNOUNCEMENT:
		case HEARTBEAT:
			if(address!=null)
				s += " "+this.address.toString();
			break;
		}
		// A second pass adds the clean flag for DEVICE_REMOVED and MIGRATED. For example,
		// DEVICE_REMOVED with clean false gives the type, then the device, then " dirty".
		switch(getEventType()){
			
		case DEVICE_REMOVED:
		case MIGRATED:
			if(clean)
				s += " clean";
			else
				s+= " dirty";
			break;
		}
		return s;
	}	
}
