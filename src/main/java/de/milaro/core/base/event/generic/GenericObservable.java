/*
 * Observable whose events arrive as Tree structures: fireEvent(Tree) deserializes the tree into an
 * object of the stored GClass using the stored class loader, then notifies matching observers
 * through the inherited dispatch. Without an explicit loader, the GClass's common class loader is
 * used. A tree that cannot be deserialized is logged and no observer is notified. Raw types are
 * used, so observers of any event type are accepted.
 */
package de.milaro.core.base.event.generic;

import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.base.event.AbstractObservable;
import de.milaro.core.base.event.Event;
import de.milaro.core.base.event.Observer;
import de.milaro.core.base.exception.DeserializableException;
import de.milaro.core.base.gclass.GClass;
import de.milaro.core.base.serialization.SerializerHelper;

import java.util.HashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GenericObservable extends AbstractObservable {

	private static final Logger LOGGER = LogManager.getLogger(GenericObservable.class);	

	private final GClass clazz;
	private final ClassLoader classLoader;

	public GenericObservable(GClass clazz) {
		this(clazz, clazz.getCommonClassLoader());
	}

	public GenericObservable(GClass clazz, ClassLoader classLoader) {
		super();
		this.clazz = clazz;
		this.classLoader = classLoader;
	}

	public GClass getClazz() {
		return clazz;
	}

	public void fireEvent(Tree event) {

		try {
			// The cast throws ClassCastException if the deserialized object is not an Event.
			Event eventobj = (Event) SerializerHelper.deserializeObject(event, clazz, classLoader, new HashMap<>());
			super.fireEvent(eventobj);
		} catch (DeserializableException e) {
			LOGGER.error("cannot deserialize event Tree" , e);
		}
	}

	@Override
	public void addObserver(Observer observer) {
		super.addObserver(observer);
	}

	@Override
	public void removeObserver(Observer observer) {
		super.removeObserver(observer);
	}

}
