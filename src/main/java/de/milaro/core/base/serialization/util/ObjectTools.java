/*
 * Serializes an object's getter results into a tree. A class descriptor for the runtime class
 * supplies the getters, each getter is invoked, and each result is wrapped with its getter name
 * and appended to a target node. Failed invocations are logged and skipped.
 */
package de.milaro.core.base.serialization.util;

import de.milaro.core.base.abstracttree.InnerNode;
import de.milaro.core.base.abstracttree.LeafNode;
import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.base.cache.ClassDescriptorCache;
import de.milaro.core.base.descriptor.ClassDescriptor;
import de.milaro.core.base.descriptor.MethodDescriptor;
import de.milaro.core.base.gclass.GClass;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.TypeVariable;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class ObjectTools {
	private static final Logger LOGGER = LogManager
			.getLogger(ObjectTools.class);

	/**
	 * Appends one node per getter of the given object, each holding the getter
	 * name and the serialized return value. Getters that fail are skipped.
	 */
	public static InnerNode appendSerializedGetters(InnerNode s, Object object,
			boolean explicit, Map<Object, String> refmap, ClassLoader classLoader) {
		// A null target gets a fresh node, so callers must use the returned node.
		if (s == null) {
			s = new InnerNode();
		}

		Map<TypeVariable<?>, GClass> typevarmap = new HashMap<TypeVariable<?>, GClass>();
		// Called only to fill typevarmap for the descriptor lookup below; its return value is
		// discarded.
		GClass.fromType(object.getClass(), typevarmap);

		ClassDescriptor od = ClassDescriptorCache.getClassDescriptor(
				object.getClass(), typevarmap);

		for (MethodDescriptor md : od.getGetterMethodDescriptors()) {
			try {
				Object retval = md.invoke(object);

				InnerNode temp = new InnerNode();
				// For example, getter name Name becomes the leaf !Name, followed by the value
				// subtree.
				temp.add(new LeafNode('!' + md.getGetterName()));
				temp.add(Tree.fromObject(retval, explicit, refmap, classLoader));
				s.add(temp);
			} catch (IllegalAccessException e) {
				LOGGER.warn("error while invoking method " + md.getName()
						+ ", skipping", e);
			} catch (InvocationTargetException e) {
				LOGGER.warn("error while invoking method " + md.getName()
						+ ", skipping", e);
			}
		}

		return s;
	}

}
