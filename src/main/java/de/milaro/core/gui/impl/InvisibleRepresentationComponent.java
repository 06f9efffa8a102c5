/*
 * Representation that shows nothing: it shrinks itself to zero size, ignores every event and
 * reports no dimension.
 */
package de.milaro.core.gui.impl;

import de.milaro.core.base.event.Observable;
import de.milaro.core.base.filter.Filter;
import de.milaro.core.base.type.Position;
import de.milaro.core.gui.interfaces.event.GUIEvent;

/**
 * empty invisible representation component (i.e. a dummy representation component)
 */
public class InvisibleRepresentationComponent extends AbstractRepresentationComponent<Object> {

	/**
	 * create {@link InvisibleRepresentationComponent}
	 */
	public InvisibleRepresentationComponent() {
		super(-10,  Object.class, "keine");
	}

	@Override
	public void initialize() {
		setSize(0, 0);
	}

	@Override
	public void notify(Observable<? extends GUIEvent> sender, GUIEvent event, Filter filter) {
	}

	@Override
	public Position getRepresentationDimension() {
		// returns null instead of a Position, so callers reading the dimension must handle null.
		return null;
	}

	@Override
	public void close() {
	}	
}
