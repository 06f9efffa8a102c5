/*
 * Wraps another Ubisense source and passes on, through its own fireEvent, only the events whose
 * tag id string equals the one tag given at construction. The constructor registers an inner
 * listener on the wrapped source, so filtering starts as soon as the object exists: events go from
 * the wrapped source to the listener, and on to this object's observers.
 */
package de.milaro.devices.ubisense.filter;

import de.milaro.core.base.event.AbstractObservable;
import de.milaro.core.base.event.Observable;
import de.milaro.core.base.event.Observer;
import de.milaro.core.base.filter.Filter;
import de.milaro.devices.ubisense.server.Ubisense;
import de.milaro.devices.ubisense.server.UbisenseEvent;

public class UbisenseFilter extends AbstractObservable<UbisenseEvent> implements Ubisense
{
	private Ubisense originalUbisense;
	
	private String tag;
	
	public UbisenseFilter(Ubisense originalUbisense, String tag)
	{
		this.originalUbisense = originalUbisense;
		this.tag = tag;
		
		// Registering here, not in a later call, means no event from the wrapped source reaches
		// the listener before tag is set, since both fields are assigned first.
		originalUbisense.addObserver(new UbisenseListener());
	}
	
	private class UbisenseListener implements Observer<UbisenseEvent>
	{
		@Override
		public void notify(
				Observable<? extends UbisenseEvent> sender,
				UbisenseEvent event, Filter filter)
		{
			// Exact string match against the tag given at construction; events without a tag
			// (calibration, radar requests, unknown packets) never match.
			if (tag.equals(event.getTag_id_string()))
			{
				fireEvent(event);
			}
		}
	}
}
