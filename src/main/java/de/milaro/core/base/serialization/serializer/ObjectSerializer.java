package de.milaro.core.base.serialization.serializer;

import de.milaro.core.base.abstracttree.InnerNode;
import de.milaro.core.base.abstracttree.LeafNode;
import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.base.cache.ClassDescriptorCache;
import de.milaro.core.base.descriptor.ClassDescriptor;
import de.milaro.core.base.exception.DeserializableException;
import de.milaro.core.base.exception.MethodInvocationException;
import de.milaro.core.base.exception.NoMatchingMethodFoundException;
import de.milaro.core.base.gclass.GClass;
import de.milaro.core.base.gclass.GParameterized;
import de.milaro.core.base.serialization.Deserializer;
import de.milaro.core.base.serialization.Serializer;
import de.milaro.core.base.serialization.SerializerHelper;
import de.milaro.core.base.serialization.util.ObjectTools;
import de.milaro.core.base.serialization.util.SerializerTools;
import de.milaro.core.base.type.Type;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.lang.reflect.TypeVariable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Supports serialization and deserialization of general objects. This may be used to call public constructors of custom classes and to call getters and further initialization methods.
 */
class ObjectSerializer implements Serializer<Object>, Deserializer<Object> {
	/** instance of this serializer */
	static final ObjectSerializer instance = new ObjectSerializer();

	private static final Type type = new Type(Object.class);

	/**
	 * Tries to serialize the given object. It makes use of the Java object tree representation as described and specified in the class documentation.
	 *
	 * @param object
	 *            Object given as java.lang.Object
	 * @param explicit
	 *            shall explicit information about all occurring objects be serialized
	 * @return Tree representation of the object
	 */
	@Override
	public Tree serialize(Object object, boolean explicit, Map<Object, String> refmap, ClassLoader classLoader) {
		InnerNode ret = SerializerTools.makeInnerNode(type, explicit);
		ret.add(new LeafNode(new Type(object.getClass(), classLoader).getAbstractName()));

		ObjectTools.appendSerializedGetters(ret, object, explicit, refmap, classLoader);
	
		return ret;
	}

	/**
	 * Deserialize a java object in generalized form using a public constructor and subsequent invocations of initialization methods
	 *
	 * @param exps
	 *            subtrees describing the object; the first one gives the class and the constructor parameters, the following ones describe initialization methods
	 * @param toClass
	 *            class that is expected as deserialization result (not used, the class is taken from the first subtree)
	 * @return deserialized object
	 */
	@Override
	public Object deserialize(Tree[] exps, GClass toClass, ClassLoader classLoader, String id, Map<String, Object> idmap) throws DeserializableException {
		if (exps.length == 0)
			throw new DeserializableException(new InnerNode(exps), "java-object Tree needs at least one parameter");

		Object object = null;
		Tree first = exps[0];

		GClass c = null;
		ArrayList<Tree> params = new ArrayList<Tree>();
		if (first.getType() == Tree.Type.LEAF) {
			c = first.getAs(GClass.class);

			// SerializerTools.makeInnerNode writes a class with a serializer of its own as
			// ($java-object class trees...); that class's deserializer reads the trees
			if (ClassDeserializerMap.hasOwnDeserializer(c.getBaseClass())) {
				GClass target = c.getBaseClass().isAssignableFrom(toClass.getBaseClass()) ? toClass : c;
				return ClassDeserializerMap.getDeserializer(c.getBaseClass(), classLoader).deserialize(
						Arrays.copyOfRange(exps, 1, exps.length), target, classLoader, id, idmap);
			}
		} else {
			if (first.getType() == Tree.Type.INNER) {
				InnerNode inner = (InnerNode) first;

				if (inner.getNumberOfSubTrees() == 0) {
					throw new DeserializableException(new InnerNode(exps), "object class is no valid atom or struct");
				}

				c = inner.getSubTree(0).getAs(GClass.class);

				for (int i = 1; i < inner.getNumberOfSubTrees(); i++)
					params.add(inner.getSubTree(i));
			} else
				throw new DeserializableException(new InnerNode(exps), "object class is no valid atom or struct");
		}

		Class<?> baseClass = c.getBaseClass();
		if (baseClass == null)
			throw new DeserializableException(new InnerNode(exps), "cannot handle arrays here");

		HashMap<TypeVariable<?>, GClass> typevarmap = new HashMap<TypeVariable<?>, GClass>();
		if (c instanceof GParameterized)
			for (int i = 0; i < ((GParameterized) c).getTypeParameters().length; i++)
				typevarmap.put(baseClass.getTypeParameters()[i], ((GParameterized) c).getTypeParameters()[i]);

		GClass.fromType(baseClass, typevarmap);

		List<DeserializableException> exlist = new ArrayList<DeserializableException>();

		boolean done = false;
		for (Constructor<?> cons : baseClass.getConstructors()) {
			// for all public constructors
			if (Modifier.isPublic(cons.getModifiers())) {
				// check the number of parameters
				java.lang.reflect.Type[] paras = cons.getGenericParameterTypes();
				if (paras.length == params.size()) {
					// convert all treees to the parameters
					Object[] paraObjects = new Object[paras.length];
					boolean ok = true;
					for (int i = 0; i < paras.length; i++) {
						try {
							paraObjects[i] = SerializerHelper.deserializeObject(params.get(i), GClass.fromType(paras[i], typevarmap), classLoader, idmap);
						} catch (DeserializableException e) {
							exlist
									.add(new DeserializableException(new InnerNode(exps), e, "parameter " + (i + 1) + " of constructor " + cons + " failed to deserialize"));
							ok = false;
							break;
						}
					}

					// if all parameters can be derived, create the object
					if (ok)
						try {
							object = cons.newInstance(paraObjects);
							done = true;
							break;
						} catch (IllegalArgumentException e) {
							exlist.add(new DeserializableException(new InnerNode(exps), e, "cannot create object instance with specified constructor " + cons
									+ " (IllegalArgumentException)"));
							e.printStackTrace();
						} catch (InstantiationException e) {
							exlist.add(new DeserializableException(new InnerNode(exps), e, "cannot create object instance with specified constructor " + cons
									+ " (InstantiationException)"));
							e.printStackTrace();
						} catch (IllegalAccessException e) {
							exlist.add(new DeserializableException(new InnerNode(exps), e, "cannot create object instance with specified constructor " + cons
									+ " (IllegalAccessException)"));
							e.printStackTrace();
						} catch (InvocationTargetException e) {
							exlist.add(new DeserializableException(new InnerNode(exps), e, "cannot create object instance with specified constructor " + cons
									+ " (InvocationTargetException)"));
							e.printStackTrace();
						}
				}
			}
		}

		if (done && (object != null)) {
			if ((id != null) && (idmap != null))
				idmap.put(id, object);

			// apply following elements as invocation of init-functions - if present
			ClassDescriptor od = ClassDescriptorCache.getClassDescriptor(object.getClass());
			for (int nextindex = 1; nextindex < exps.length; nextindex++) {
				try {
					SerializerHelper.invokeObjectMethod(object, od, exps[nextindex], classLoader, idmap);
				} catch (MethodInvocationException e) {
					throw new DeserializableException(new InnerNode(exps), e, "error invoking initialization method " + exps[nextindex]);
				} catch (NoMatchingMethodFoundException e) {
					throw new DeserializableException(new InnerNode(exps), e, "error invoking initialization method " + exps[nextindex]);
				}
			}

			return object;
		} else if (exlist.isEmpty())
			throw new DeserializableException(new InnerNode(exps), "no public constructor with " + params.size() + " parameters found for class " + baseClass);
		else {
			DeserializableException e = new DeserializableException(new InnerNode(exps), "all " + exlist.size() + " matching constructors failed");
			for (DeserializableException cause : exlist)
				e.addSuppressed(cause);
			throw e;
		}
	}
}
