/*
 * Bridges a typed observable to generic listeners: the constructor registers this object on the
 * given observable, and each event it is notified of is converted with Tree.fromObject and fired
 * again to its own observers as a GenericObserverEvent. The explicit flag is passed through
 * unchanged to that conversion.
 */
package de.milaro.core.base.event.generic;

import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.base.cache.ClassDescriptorCache;
import de.milaro.core.base.descriptor.ClassDescriptor;
import de.milaro.core.base.event.AbstractObservable;
import de.milaro.core.base.event.Event;
import de.milaro.core.base.event.Observable;
import de.milaro.core.base.event.Observer;
import de.milaro.core.base.filter.Filter;

public class GenericObserver<E extends Event> extends AbstractObservable<GenericObserverEvent> implements Observer<E> {

	private final Observable<E> observable;
	private final boolean explicit;


	public GenericObserver(Object o, boolean explicit) {
		this.explicit = explicit;
		// An argument that is not an Observable throws ClassCastException here.
		this.observable = (Observable<E>) o;

		// register as observer for the given observable object
		observable.addObserver(this);

	}

	@Override
	public void notify(Observable<? extends E> sender, E event, Filter filter) {
		// forwards the event as a tree to all observers of this object

		Tree exp = Tree.fromObject(event, explicit);

		fireEvent(new GenericObserverEvent(exp));
	}
	
	public static GenericObserver<?> createGenericObserver(Object object, boolean explicit) {

		ClassDescriptor od = ClassDescriptorCache.getClassDescriptor(object.getClass());		

		// Returns null when the object's class descriptor reports no event type, so callers must
		// check the result.
		if(od.getEventType() != null){
			return new GenericObserver<>(object, explicit);			
		}else{
			return null;
		}


	}
}
