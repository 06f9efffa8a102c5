/*
 * Wraps a method's result together with a void flag and the class loader used to serialize it.
 */
package de.milaro.core.base.type;

import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.base.serialization.SerializerHelper;

import java.util.IdentityHashMap;

public class MethodReturnValue {
	private final Object object;
	private final boolean isVoid;
	private final ClassLoader classLoader;

	public MethodReturnValue(Object object, boolean isVoid,
			ClassLoader classLoader) {
		this.object = object;
		this.isVoid = isVoid;
		this.classLoader = classLoader;
	}

	public Object getObject() {
		return object;
	}

	public boolean isVoid() {
		return isVoid;
	}

	public Tree toTree(boolean explicit) {
		// A void result serializes to null rather than to a tree for a null value; otherwise each
		// call starts a fresh identity map of references.
		if (isVoid) {
			return null;
		} else {
			return SerializerHelper.serializeObject(object, explicit,
					new IdentityHashMap<Object, String>(), classLoader);
		}
	}

}
