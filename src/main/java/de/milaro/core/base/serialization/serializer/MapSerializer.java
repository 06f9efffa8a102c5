/*
 * Converts maps to trees and back. Serialization writes one two-element sub-tree per entry, key
 * first and value second, in the map's iteration order. Deserialization turns an abstract or
 * interface target into HashMap or TreeMap and calls itself again with that concrete type. It then
 * creates the map through its no-argument constructor, registers it under the id and fills it by
 * converting each pair with the key and value types taken from the target's generics.
 */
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
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * (de)serializes {@link java.util.Map}.
 * 
 * Essentially like {@link IterableSerializer}.<br>
 * 
 * TODO: make serialization a bit less space consuming. (but well known, long or hashed?)
 */
class MapSerializer implements Serializer<Map<?, ?>>, Deserializer<Map<?, ?>> {

	final static MapSerializer instance = new MapSerializer();
	private final static Type type = new Type(Map.class);

	@Override
	public Tree serialize(final Map<?, ?> object, final boolean explicit, final Map<Object, String> refmap,
			final ClassLoader classLoader) {
		InnerNode ret = SerializerTools.makeInnerNode(type, explicit);
		for (Map.Entry<?, ?> elem : object.entrySet()) {
			ret.add(new InnerNode(Tree.fromObject(elem.getKey(), explicit, refmap, classLoader), Tree.fromObject(
					elem.getValue(), explicit, refmap, classLoader)));
		}
		return ret;
	}

	@Override
	public Map<?, ?> deserialize(final Tree[] exps, final GClass toClass, final ClassLoader classLoader,
			final String id, final Map<String, Object> idmap) throws DeserializableException {

		if (toClass instanceof GArray) { // could be relaxed if there is a conversion method
			throw new DeserializableException(new InnerNode(exps), "can not convert map to array type: " + toClass);
		}
		final Class<?> base = toClass.getBaseClass(); // save some seek time ;) -- we will need it multiple times

		// Concrete types are tried in order. For Map or AbstractMap, HashMap is assignable and
		// wins; for SortedMap or NavigableMap only TreeMap fits. The generic arguments are carried
		// over, so Map<String,Integer> becomes HashMap<String,Integer>.
		if (base.isInterface() || Modifier.isAbstract(base.getModifiers())) {

			if (base.isAssignableFrom(HashMap.class)) {
				return deserialize(exps,
						new GParameterized(HashMap.class, GClass.getGenericsOf(toClass, Map.class)), classLoader,
						id, idmap);
			}
			if (base.isAssignableFrom(TreeMap.class)) {
				return deserialize(exps,
						new GParameterized(TreeMap.class, GClass.getGenericsOf(toClass, Map.class)), classLoader,
						id, idmap);
			}

			throw new DeserializableException(new InnerNode(exps), "map type \"" + toClass
					+ "\" is abstract or an interface and there is no known method of instantiating a subclass of it");

		} else {

			// Both types stay Object unless generics are known; with a single generic argument
			// only the key type is set and values stay Object.
			GClass comptypeKey = GClass.fromClass(Object.class);
			GClass comptypeValue = GClass.fromClass(Object.class);
			GClass[] comptypes = GClass.getGenericsOf(toClass, Map.class);
			if (comptypes != null && comptypes.length >= 1) {
				comptypeKey = comptypes[0];
			}
			if (comptypes != null && comptypes.length >= 2) {
				comptypeValue = comptypes[1];
			}
			// try to instantiate the built-in class and hope it is of a supported instance, and populate it with entries
			// from exps
			if (!Map.class.isAssignableFrom(base)) {
				throw new DeserializableException(new InnerNode(exps), "map type \"" + toClass + "\" is not a Map");
			}
			Map ret;
			try {
				// newInstance needs an accessible no-argument constructor; its failures are
				// rethrown as DeserializableException.
				ret = (Map) base.newInstance();
			} catch (InstantiationException ex) {
				throw new DeserializableException(new InnerNode(exps), ex, "can not instantiate Map of type " + toClass);
			} catch (IllegalAccessException ex) {
				throw new DeserializableException(new InnerNode(exps), ex, "can not instantiate Map of type " + toClass);
			}
			// The map is registered before its entries are read, so entries converted below with
			// the same idmap can find it under this id.
			if (id != null && idmap != null) {
				idmap.put(id, ret); // TODO: document: can the Map be used afterwards or does it have to be copied
				// again (??)
			}

			for (int i = 0; i < exps.length; i++) {
				if (exps[i].getType() != Tree.Type.INNER) {
					throw new DeserializableException(exps[i], "Map tree has wrong format: Sub-tree " + i
							+ " is no InnerNode");
				}
				InnerNode inner = (InnerNode) exps[i];
				// Each entry must be an inner node of exactly two sub-trees, matching what
				// serialize writes; anything else aborts the whole map.
				if (inner.getNumberOfSubTrees() != 2) {
					throw new DeserializableException(exps[i], "Map tree has wrong format: Sub-tree " + i
							+ " has not 2 elements");
				}
				Object key = inner.getSubTree(0).getAs(comptypeKey, classLoader, idmap);
				Object value = inner.getSubTree(1).getAs(comptypeValue, classLoader, idmap);
				// On duplicate keys, put keeps the later value.
				ret.put(key, value);
			}
			return ret;

		}
	}
}
