/*
 * Timed event carrying a set of enum types; the timestamp is the creation time shifted by the
 * static offset, unless a time is passed explicitly.
 */
package de.milaro.core.base.event2;

import de.milaro.core.base.event.TimedEvent;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;

public abstract class AbstractEvent<T extends Enum<T>> implements TimedEvent, TypedEvent<T> {

	public static long offset = 0;

	private long timeStamp = System.currentTimeMillis();

	private Set<T> types;

	public AbstractEvent(T... changedProperties) {
		// EnumSet.copyOf throws IllegalArgumentException for an empty array, so this constructor
		// needs at least one type.
		this(EnumSet.copyOf(Arrays.asList(changedProperties)));
	}

	public AbstractEvent(Set<T> changedProperties) {
		timeStamp += offset;
		types = changedProperties;
	}

	public AbstractEvent(long time, Set<T> changedProperties) {
		timeStamp = time;
		types = changedProperties;
	}

	@Override
	public long getEventMillis() {
		return timeStamp;
	}

	@Override
	public Set<T> getEventTypes() {
		return types;
	}
}
