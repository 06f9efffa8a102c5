/*
 * Event that only carries a Tree, as built by GenericObserver from an observed event.
 */
package de.milaro.core.base.event.generic;

import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.base.event.Event;

public class GenericObserverEvent implements Event {
	
	private final Tree content;

	public GenericObserverEvent(Tree content) {
		super();
		this.content = content;
	}

	public Tree getContent() {
		return content;
	}
}
