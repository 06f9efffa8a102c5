/*
 * An Event carrying its original class name, a set of class names, per-key event data trees and
 * the whole serialized event. The deserializer rebuilds it through the annotated constructor,
 * whose @P names match the getters.
 */
package de.milaro.core.base.type;

import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.base.annotation.P;
import de.milaro.core.base.annotation.TypeName;
import de.milaro.core.base.annotation.serialization.DeserializationConstructor;
import de.milaro.core.base.event.Event;

import java.util.Map;
import java.util.Set;

@TypeName("plain-event")
public class PlainEvent implements Event {

	private final String originalClass;

	private final Set<String> classes;

	private final Map<String, Tree> eventData;

	private final Tree serializedEvent;

	/**
	 * Constructor taking all parameters.
	 * 
	 * @param originalClass
	 * @param classes
	 * @param eventData
	 * @param serializedEvent
	 */
	@DeserializationConstructor
	public PlainEvent(@P("OriginalClass") String originalClass,
			@P("Classes") Set<String> classes,
			@P("EventData") Map<String, Tree> eventData,
			@P("SerializedEvent") Tree serializedEvent) {
		// The collections are stored as given, not copied, so callers that keep them can still
		// change them.
		super();
		this.originalClass = originalClass;
		this.classes = classes;
		this.eventData = eventData;
		this.serializedEvent = serializedEvent;
	}

	public String getOriginalClass() {
		return originalClass;
	}

	public Set<String> getClasses() {
		return classes;
	}

	public Map<String, Tree> getEventData() {
		return eventData;
	}

	public Tree getSerializedEvent() {
		return serializedEvent;
	}

	@Override
	public String toString() {
		// Renders the event by serializing the whole object in non-explicit mode.
		return Tree.fromObject(this, false).toString();
	}

}
