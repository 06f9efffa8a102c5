/*
 * Converts objects whose class carries @TypeName to and from trees of key/value pairs.
 * Serialization writes an optional type tag and then the entries that ObjectTools builds from the
 * object's getters. Deserialization first indexes each two-element inner node by its leaf key. It
 * then builds the instance through a public @DeserializationConstructor whose @P-named parameters
 * all have keys present. If none qualifies, it uses the public nullary constructor, registers the
 * object in idmap and passes matching entries to one-argument set methods.
 */
package de.milaro.core.base.serialization.serializer;

import de.milaro.core.base.abstracttree.InnerNode;
import de.milaro.core.base.abstracttree.LeafNode;
import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.base.annotation.P;
import de.milaro.core.base.annotation.TypeName;
import de.milaro.core.base.annotation.serialization.DeserializationConstructor;
import de.milaro.core.base.cache.ClassDescriptorCache;
import de.milaro.core.base.descriptor.ClassDescriptor;
import de.milaro.core.base.descriptor.MethodDescriptor;
import de.milaro.core.base.exception.DeserializableException;
import de.milaro.core.base.gclass.GArray;
import de.milaro.core.base.gclass.GClass;
import de.milaro.core.base.serialization.Deserializer;
import de.milaro.core.base.serialization.Serializer;
import de.milaro.core.base.serialization.util.ObjectTools;
import de.milaro.core.base.util.Toolbox;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.HashMap;
import java.util.Map;

class TypeNameSerializer implements Serializer<Object>, Deserializer<Object> {


	static final TypeNameSerializer			instance	= new TypeNameSerializer();

	@Override
	public Tree serialize(Object object, boolean explicit, Map<Object, String> refmap,
			ClassLoader classLoader) {

		// The annotation is read from the runtime class of the object, so the declared type used
		// by the caller does not matter.
		TypeName tn = object.getClass().getAnnotation(TypeName.class);

		if (tn == null) {
			throw new IllegalArgumentException("given object " + object
					+ " is not annotated with @TypeName");
		}

		InnerNode ret = new InnerNode();

		// The tag is written only in explicit mode; for example, a @TypeName value of Point gives
		// the leaf $Point ahead of the getter entries.
		if (explicit) {
			ret.add(new LeafNode('$' + tn.value()));
		}

		ObjectTools.appendSerializedGetters(ret, object, explicit, refmap, classLoader);

		return ret;
	}

	@Override
	public Object deserialize(
			Tree[] exps,
			GClass toClass,
			ClassLoader classLoader,
			String id,
			Map<String, Object> idmap
	) throws DeserializableException {

		// Arrays are rejected because the object is built from the base class's constructors and
		// setters.
		if (toClass instanceof GArray) {
			throw new DeserializableException(new InnerNode(exps),
					"can not convert tree to array type: " + toClass);
		}

		Class<?> baseclass = toClass.getBaseClass();


		Map<TypeVariable<?>, GClass> typevarmap = new HashMap<TypeVariable<?>, GClass>();
		// Fills typevarmap so that generic parameter types, such as T in a target of Box<String>,
		// later resolve to concrete classes at the GClass.fromType call.
		Toolbox.buildTypeTree(toClass, typevarmap);


		// find all elements to create a mapping from keys to trees
		Map<String, Tree> dataMap = new HashMap<String, Tree>();

		// Every element must be a two-subtree inner node with a leaf key first and the value tree
		// second; a repeated key overwrites the earlier value in dataMap.
		for (Tree exp : exps) {
			if (exp.getType() != Tree.Type.INNER) {
				throw new DeserializableException(exp, "given Tree is not an InnerNode");
			}

			InnerNode inner = (InnerNode) exp;
			if (inner.getNumberOfSubTrees() != 2) {
				throw new DeserializableException(inner, "given InnerNode has not 2 elements");
			}

			Tree first = inner.getSubTree(0);
			if (first.getType() != Tree.Type.LEAF) {
				throw new DeserializableException(inner.getSubTree(0), "given Tree is not a LeafNode");
			}

			dataMap.put(((LeafNode) first).getUTF8Data(), inner.getSubTree(1));
		}


		// try to find a suiteable constructor
		// but also save a nullary constructor

		Constructor<?> nullaryCon = null;
		Object ret = null;


		// The label lets the inner parameter loop skip or end the search over constructors.
		check_constructors:
		for (Constructor<?> con : baseclass.getConstructors()) {
			// Because of the else-if, a nullary constructor is only kept as the fallback, even
			// when it carries @DeserializationConstructor.
			if (con.getGenericParameterTypes().length == 0) {
				// remember nullary constructor
				nullaryCon = con;
			}


			else if (con.getAnnotation(DeserializationConstructor.class) != null) {

				// check if all parameters are present in dataMap
				// also assure that all parameters are annotated with @P

				Annotation paramAnnos[][] = con.getParameterAnnotations();
				Type[] paramTypes = con.getGenericParameterTypes();

				Object[] params = new Object[paramTypes.length];

				for (int i = 0; i < params.length; i++) {
					P anno = getPAnnotation(paramAnnos[i]);

					if (anno == null) {
						// A missing @P fails the whole deserialization rather than just skipping
						// this constructor.
						throw new DeserializableException(new InnerNode(exps),
								"parameter " + (i + 1) + " of @DeserializationConstructor " + con
										+ " is not annotated with @P");
					}

					// Constructor keys and setter keys share the ! prefix; @P("name") matches the
					// key !name.
					String key = '!' + anno.value();
					if (!dataMap.containsKey(key)) {
						// abort search for this constructor
						continue check_constructors;
					}

					GClass targetClass = GClass.fromType(paramTypes[i], typevarmap);

					// Values are converted as they are found, so work done for earlier parameters
					// is discarded if a later key is missing.
					params[i] = dataMap.get(key).getAs(targetClass, classLoader, idmap);
				}


				// found a suiteable constructor, so call it
				try {
					// On this path the result is returned without being put into idmap and without
					// any setters being called.
					ret = con.newInstance(params);
				}
				catch (InstantiationException e) {
					throw new DeserializableException(new InnerNode(exps), e,
							"error while invoking constructor " + con);
				}
				catch (IllegalAccessException e) {
					throw new DeserializableException(new InnerNode(exps), e,
							"error while invoking constructor " + con);
				}
				catch (IllegalArgumentException e) {
					throw new DeserializableException(new InnerNode(exps), e,
							"error while invoking constructor " + con);
				}
				catch (InvocationTargetException e) {
					throw new DeserializableException(new InnerNode(exps), e,
							"error while invoking constructor " + con);
				}

				// The search stops at the first constructor whose parameters are all satisfied, in
				// the order that getConstructors returns.
				break check_constructors;
			}

		}

		// if no matching constructor was found, use nullary constructor

		if (ret != null) {
			// found suiteable constructor
			return ret;
		}


		if (nullaryCon == null) {
			// couldn't find nullary constructor and
			// also no one with @DeserializationConstructor
			throw new DeserializableException(new InnerNode(exps),
					"no @DeserializationConstructor constructor or nullary constructor found for type: "
							+ toClass);
		}

		try {
			ret = nullaryCon.newInstance();
		}
		catch (InstantiationException e) {
			throw new DeserializableException(new InnerNode(exps), e,
					"error while invoking constructor " + nullaryCon);
		}
		catch (IllegalAccessException e) {
			throw new DeserializableException(new InnerNode(exps), e,
					"error while invoking constructor " + nullaryCon);
		}
		catch (IllegalArgumentException e) {
			throw new DeserializableException(new InnerNode(exps), e,
					"error while invoking constructor " + nullaryCon);
		}
		catch (InvocationTargetException e) {
			throw new DeserializableException(new InnerNode(exps), e,
					"error while invoking constructor " + nullaryCon);
		}


		// The object is registered before the setters run, so values converted for the setters can
		// find it in idmap under id.
		if (id != null && idmap != null) {
			idmap.put(id, ret);
		}


		// now call all suiteable setters


		ClassDescriptor cd = ClassDescriptorCache.getClassDescriptor(baseclass);

		// One argument array is reused for every setter call, since each call takes exactly one
		// value.
		Object[] arguments = new Object[1];

		// The key is the text after set, kept exactly as written; setName reads !Name. Keys with
		// no matching setter are ignored.
		for (MethodDescriptor method : cd.getMethodDescriptors()) {
			// check the method signature: set* (with one arg)

			if (method.getParameterCount() != 1 || !method.getName().startsWith("set")) {
				// skip
				continue;
			}

			// check if part is present
			String key = '!' + method.getName().substring(3);
			Tree value = dataMap.get(key);

			if (value == null) {
				// skip
				continue;
			}


			// The declared type of the single parameter decides what the value tree is converted
			// to.
			GClass paraType = method.getParameterDescriptors().get(0).getGClass();

			arguments[0] = value.getAs(paraType, classLoader, idmap);


			try {
				method.invoke(ret, arguments);
			}
			catch (IllegalArgumentException e) {
				throw new DeserializableException(value, e, "can not invoke " + method
						+ " with given tree on " + ret);
			}
			catch (IllegalAccessException e) {
				throw new DeserializableException(value, e, "can not invoke " + method
						+ " with given tree on " + ret);
			}
			catch (InvocationTargetException e) {
				throw new DeserializableException(value, e, "can not invoke " + method
						+ " with given tree on " + ret);
			}
			catch (NullPointerException e) {
				throw new DeserializableException(value, e, "can not invoke " + method
						+ " with given tree on " + ret);
			}
		}



		return ret;
	}

	/**
	 * Returns the first P among a parameter's annotations, or null when there is none.
	 */
	private P getPAnnotation(Annotation[] annotations) {
		for (Annotation annotation : annotations) {
			if (annotation instanceof P) {
				return (P) annotation;
			}
		}

		return null;
	}



}
