package de.milaro.core.base.event;

/**
 * Marker type of everything an {@link Observable} sends to its {@link Observer}s.
 */
public interface Event {
}
