package de.milaro.core.base.serialization.serializer;

import de.milaro.core.base.abstracttree.InnerNode;
import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.base.exception.DeserializableException;
import de.milaro.core.base.gclass.GArray;
import de.milaro.core.base.gclass.GClass;
import de.milaro.core.base.gclass.GParameterized;
import de.milaro.core.base.serialization.Deserializer;
import de.milaro.core.base.serialization.Serializer;
import de.milaro.core.base.serialization.util.SerializerTools;
import de.milaro.core.base.type.Type;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.TreeSet;

/**
 * (de)serializes {@link java.lang.Iterable}.
 * 
 * Supported for deserialization are:
 * <ul>
 * <li>non-abstract implementors of {@link java.util.Collection} which have an accessible empty constructor</li>
 * <li>abstract types and interfaces that {@link java.util.ArrayList}, {@link java.util.LinkedList},
 * {@link java.util.HashSet} or {@link java.util.TreeSet} can be assigned to</li>
 * </ul>
 */
class IterableSerializer implements Serializer<Iterable<?>>, Deserializer<Iterable<?>> {

	final static IterableSerializer instance = new IterableSerializer();
	private final static Type type = new Type(Iterable.class);

	@Override
	public Tree serialize(final Iterable<?> object, final boolean explicit, final Map<Object, String> refmap,
			final ClassLoader classLoader) {
		InnerNode ret = SerializerTools.makeInnerNode(type, explicit);
		for (Object elem : object) {
			ret.add(Tree.fromObject(elem, explicit, refmap, classLoader));
		}
		return ret;
	}

	@Override
	public Iterable<?> deserialize(final Tree[] exps, final GClass toClass, final ClassLoader classLoader,
			final String id, final Map<String, Object> idmap) throws DeserializableException {

		// TODO if needed in the future: support iterate-able iterators (cyclic and non-cyclic), requires a kind of
		// re-ordering (smarter deserialize Method?, just cycle the data)

		if (toClass instanceof GArray) { // could be relaxed if there is a conversion method
			throw new DeserializableException(new InnerNode(exps), "can not convert iterable to array type: " + toClass);
		}
		final Class<?> base = toClass.getBaseClass(); // save some seek time ;) -- we will need it multiple times

		if (base.isInterface() || Modifier.isAbstract(base.getModifiers())) {

			if (base.isAssignableFrom(ArrayList.class)) {
				return deserialize(exps, new GParameterized(ArrayList.class, GClass.getGenericsOf(toClass,
						Iterable.class)), classLoader, id, idmap);
			}
			if (base.isAssignableFrom(LinkedList.class)) {
				return deserialize(exps, new GParameterized(LinkedList.class, GClass.getGenericsOf(toClass,
						Iterable.class)), classLoader, id, idmap);
			}
			if (base.isAssignableFrom(HashSet.class)) {
				return deserialize(exps,
						new GParameterized(HashSet.class, GClass.getGenericsOf(toClass, Iterable.class)), classLoader,
						id, idmap);
			}
			if (base.isAssignableFrom(TreeSet.class)) {
				return deserialize(exps,
						new GParameterized(TreeSet.class, GClass.getGenericsOf(toClass, Iterable.class)), classLoader,
						id, idmap);
			}

			throw new DeserializableException(new InnerNode(exps), "iterable type \"" + toClass
					+ "\" is abstract or an interface and there is no known method of instantiating a subclass of it");

		} else {

			GClass comptype;
			GClass[] comptypes = GClass.getGenericsOf(toClass, Collection.class);
			if (comptypes != null && comptypes.length == 1) {
				comptype = comptypes[0];
			} else {
				comptype = GClass.fromClass(Object.class);
			}

			// try to instantiate the built-in class and hope it is of a supported instance, and populate it with entries
			// from exps
			if (!Collection.class.isAssignableFrom(base)) {
				throw new DeserializableException(new InnerNode(exps), "iterable type \"" + toClass
						+ "\" is not a Collection");
			}
			Collection ret;
			try {
				ret = (Collection) base.newInstance();
			} catch (InstantiationException ex) {
				throw new DeserializableException(new InnerNode(exps), ex, "can not instantiate Collection of type: "
						+ toClass);
			} catch (IllegalAccessException ex) {
				throw new DeserializableException(new InnerNode(exps), ex, "can not instantiate Collection of type: "
						+ toClass);
			}
			if (id != null && idmap != null) {
				idmap.put(id, ret); // TODO: document: can the Collection be used afterwards or does it have to be copied
				// again (??)
			}
			for (int i = 0; i < exps.length; i++) {
				Object entry = exps[i].getAs(comptype, classLoader, idmap);
				ret.add(entry);
			}
			return ret;

		}

	}
}
