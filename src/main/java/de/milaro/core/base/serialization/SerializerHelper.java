/*
 * Converts between parsed s-expression trees and Java objects, and calls methods whose names and
 * arguments are written as trees. Deserialization enters at deserializeObject, which chooses
 * between the typed "($type ...)" form, the label form "(@name value)" and untyped inner or leaf
 * forms, and hands the work to a class's Deserializer from ClassDeserializerMap. Every converted
 * result passes through deserializeReturn, which checks it against the target GClass and records
 * labelled objects in the caller's idmap. Serialization walks objects through ClassSerializerMap,
 * sharing an identity refmap so that cycles become "(@n ...)" definitions with "@n"
 * back-references. The invokeObjectMethod overloads deserialize each argument for its parameter
 * type with one shared idmap, so a label defined in one argument resolves in later ones.
 */
package de.milaro.core.base.serialization;

import de.milaro.core.base.abstracttree.InnerNode;
import de.milaro.core.base.abstracttree.LeafNode;
import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.base.annotation.serialization.ImplClasses;
import de.milaro.core.base.descriptor.ClassDescriptor;
import de.milaro.core.base.descriptor.MethodDescriptor;
import de.milaro.core.base.exception.DeserializableException;
import de.milaro.core.base.exception.MethodInvocationException;
import de.milaro.core.base.exception.MethodNotMatchingException;
import de.milaro.core.base.exception.NoMatchingMethodFoundException;
import de.milaro.core.base.gclass.GArray;
import de.milaro.core.base.gclass.GClass;
import de.milaro.core.base.gclass.GParameterized;
import de.milaro.core.base.serialization.serializer.ClassDeserializerMap;
import de.milaro.core.base.serialization.serializer.ClassSerializerMap;
import de.milaro.core.base.type.MethodReturnValue;
import de.milaro.core.base.type.Type;
import de.milaro.core.base.util.Toolbox;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public abstract class SerializerHelper {

	/*
	 * in: InnerNode of pairs, eg
	 * (type
	 * 		(n1 v1)
	 * 		(n2 v2)
	 * 		.
	 * 		.
	 * 		(nk vk))
	 * 
	 * return v_i if exists i where n_i = name
	 */
	public static Tree getGetterValueFromObject(Tree object, String getter) {

		// A leaf is never an object, so it gives null, the same answer as a missing name. Example:
		// for "(point (x 1) (y 2))" and getter "y" the result is the leaf "2"; the leading "point"
		// leaf is skipped by the INNER test below.
		if (object.getType() != Tree.Type.INNER)
			return null;

		for (Tree tree : (InnerNode) object) {

			if (tree.getType() != Tree.Type.INNER)
				continue;

			InnerNode inner = (InnerNode) tree;

			if (inner.getNumberOfSubTrees() != 2)
				continue;

			Tree identifier = inner.getSubTree(0);

			if (identifier.getType() != Tree.Type.LEAF)
				continue;

			LeafNode leaf = (LeafNode) identifier;

			// Only the first pair with a matching name counts; any later pair with the same name
			// is ignored.
			if (!leaf.equalsUTF8String(getter))
				continue;

			return inner.getSubTree(1);
		}

		return null;
	}

	/*
	 * 
	 * return type name (without leading $) if object form
	 * 
	 * ($type...)
	 * 
	 * else return null
	 */
	private static String getTypeIdentifier(Tree exp) {

		// Only an inner node whose first element is a Token leaf starting with '$' qualifies, so a
		// quoted first element never counts as a type name.
		if (exp.getType() == Tree.Type.LEAF)
			return null;

		InnerNode inner = (InnerNode) exp;

		if (inner.getNumberOfSubTrees() == 0)
			return null;

		Tree first = inner.getSubTree(0);

		if (first.getType() == Tree.Type.INNER)
			return null;

		LeafNode leaf = (LeafNode) first;

		if (leaf.getEncoding() != LeafNode.Encoding.Token)
			return null;

		String utf8 = leaf.getUTF8Data();

		if (utf8.charAt(0) == '$')
			return utf8.substring(1);
		else
			return null;
	}

	/*
	 * 
	 * return label in encoded form @label if object form
	 * 
	 * (@label...)
	 * 
	 * else return null
	 */
	private static String getLabelIdentifier(InnerNode exp) {

		if (exp.getNumberOfSubTrees() == 0)
			return null;

		Tree first = exp.getSubTree(0);

		if (first.getType() == Tree.Type.INNER)
			return null;

		// Unlike the type check, the encoding is not tested here, so a quoted first element
		// starting with '@' is also taken as a label.
		String utf8 = ((LeafNode) first).getUTF8Data();

		if (utf8.charAt(0) == '@') {
			// The '@' is kept because idmap keys and back-references both use the full "@name"
			// form, which deserializeLeafNode looks up as is.
			return utf8;
		} else
			return null;
	}

	/*
	 * Deserializes the given tree into an object of type toClass. Labelled
	 * objects are registered in idmap.
	 */
	public static Object deserializeObject(Tree exp, GClass toClass, ClassLoader classLoader, Map<String, Object> idmap)
			throws DeserializableException {
		// Starts with no label id; an id is set only when a label form wraps the value.
		return deserializeObject(exp, toClass, classLoader, null, idmap);
	}

	private static Object deserializeObject(Tree exp, GClass toClass, ClassLoader classLoader, String id,
			Map<String, Object> idmap) throws DeserializableException {

		// The typed form is tested first, so "($T ...)" never reaches the label or array handling.
		String typeIdentifier = getTypeIdentifier(exp);

		// object form
		if (typeIdentifier != null) {

			Type atype = new Type(typeIdentifier, classLoader);

			if (atype.getJavaClass() == null)
				throw new DeserializableException(exp, "can not deserialize given tree, missing type " + atype);

			// the named type has to fit the expected type before any instance is created; a general
			// type (java-object, java-enum) names the actual class inside, and deserializeReturn
			// checks the result; so does a placeholder type (static-method, stdin, pipeline, ...) whose
			// deserializer makes an object of another class and serializes nothing
			if (!Toolbox.checkType(atype.getJavaClass(), toClass)
					&& !atype.getJavaClass().isAssignableFrom(toClass.getBaseClass())
					&& ClassDeserializerMap.getDeserializer(atype.getJavaClass(), classLoader) instanceof Serializer)
				throw new DeserializableException(exp, "can not deserialize given tree, type " + atype
						+ " cannot be converted to type " + toClass);

			// gather remaining elements
			InnerNode inner = (InnerNode) exp;

			// Everything after the type token becomes the deserializer's input; "($T)" gives an
			// empty array.
			Tree[] exps = new Tree[inner.getNumberOfSubTrees() - 1];

			for (int i = 0; i < exps.length; i++)
				exps[i] = inner.getSubTree(i + 1);

			// typeInfo is true so that deserializeWithClass may narrow the target to the named
			// class.
			return deserializeWithClass(atype.getJavaClass(), exps, toClass, classLoader, id, idmap, true);

		}

		// untyped form
		else {
			switch (exp.getType()) {
			case INNER:
				return deserializeInnerNode((InnerNode) exp, toClass, classLoader, id, idmap);
			case LEAF:
				return deserializeLeafNode((LeafNode) exp, toClass, classLoader, id, idmap);
			}
		}
		// Reached only when the tree is neither INNER nor LEAF.
		throw new DeserializableException(exp, "unknown tree type");
	}

	private static Object deserializeInnerNode(InnerNode exp, GClass toClass, ClassLoader classLoader, String id,
			Map<String, Object> idmap) throws DeserializableException {

		// check for special cases

		// label form
		String labelID = getLabelIdentifier(exp);

		if (labelID != null) {

			// A label must wrap exactly one value, as in "(@a (1 2))"; the value is read with the
			// label as its id, so deserializeReturn registers it under "@a".
			if (exp.getNumberOfSubTrees() != 2)
				throw new DeserializableException(exp, "label needs exactly one additional Tree");

			return deserializeObject(exp.getSubTree(1), toClass, classLoader, labelID, idmap);
		}

		// request for array
		if (toClass instanceof GArray || toClass.getBaseClass().isArray()) {
			// For array targets every sub-tree, including the first, becomes an element; the
			// component type travels in toClass, not in the Object[] class.
			return deserializeWithClass(Object[].class, exp.toArray(), toClass, classLoader, id, idmap, false);
		}

		// expected class
		Class<?> base = toClass.getBaseClass();

		// request for Tree
		if (Tree.class.isAssignableFrom(base)) {
			// TODO validate
			return deserializeReturn(exp, toClass, id, idmap, exp);

		} // variadic type
		else if (base == Object.class) {
			// A list aimed at Object becomes an ArrayList<Object>; both the class and the GClass
			// are replaced so the deserializer and the later type check agree.
			base = ArrayList.class;
			// fix GClass
			toClass = new GParameterized(ArrayList.class, GClass.fromClass(Object.class));
		}

		// As with arrays, all sub-trees, including the first, are passed as inputs.
		return deserializeWithClass(base, exp.toArray(), toClass, classLoader, id, idmap, false);
	}

	private static Object deserializeLeafNode(LeafNode exp, GClass toClass, ClassLoader classLoader, String id,
			Map<String, Object> idmap) throws DeserializableException {

		// check for special cases

		// quoted string
		if (exp.getEncoding() == LeafNode.Encoding.Quoted) {

			// A quoted leaf is always a String, so "\"123\"" stays text and "\"null\"" is not
			// null.
			return deserializeReturn(exp, toClass, id, idmap, exp.getUTF8Data());

		} // any other non-token encoding: raw data
		else if (exp.getEncoding() != LeafNode.Encoding.Token) {

			// Any encoding other than Quoted or Token yields raw bytes; clone gives the caller a
			// separate array.
			return deserializeReturn(exp, toClass, id, idmap, exp.getData().clone());
		}

		// token from here on
		String utf8 = exp.getUTF8Data();

		// empty leaf or null
		if (exp.getData().length == 0 || "null".equals(utf8)) {

			// A null result skips the class check in deserializeReturn, but a surrounding label is
			// still registered for it.
			return deserializeReturn(exp, toClass, id, idmap, null);

		} // label reference
		else if (utf8.charAt(0) == '@') {

			// A reference resolves only to a label already registered, so a definition must be
			// read before its uses; with no idmap, every reference is rejected.
			if (idmap == null || !idmap.containsKey(utf8))
				throw new DeserializableException(exp, "label points to nonexisting object");

			// The referenced object is still checked against the type expected at this position.
			return deserializeReturn(exp, toClass, id, idmap, idmap.get(utf8));

		} // Character
		else if (utf8.charAt(0) == '\'') {

			// Exactly three characters are accepted, e.g. 'a'; a form such as 'ab' (four
			// characters) is rejected.
			if (utf8.length() != 3 || utf8.charAt(2) != '\'')
				throw new DeserializableException(exp, "malformed UTF-8 encoded character");

			return deserializeReturn(exp, toClass, id, idmap, utf8.charAt(1));

		} // Boolean
		else if ("true".equals(utf8)) {

			return deserializeReturn(exp, toClass, id, idmap, true);

		} else if ("false".equals(utf8)) {

			return deserializeReturn(exp, toClass, id, idmap, false);

		} // Doubles like Infinity and others
		else if ("Inf".equals(utf8)) {

			// These words are matched before the number test, since "-Inf" starts with '-' and
			// would otherwise go to the Number deserializer.
			return deserializeReturn(exp, toClass, id, idmap, new Double(Double.POSITIVE_INFINITY));

		} else if ("-Inf".equals(utf8)) {

			return deserializeReturn(exp, toClass, id, idmap, new Double(Double.NEGATIVE_INFINITY));

		} else if ("NaN".equals(utf8)) {

			return deserializeReturn(exp, toClass, id, idmap, new Double(Double.NaN));

		} // Numbers
		else if ((utf8.charAt(0) >= '0' && utf8.charAt(0) <= '9') || utf8.charAt(0) == '-' || utf8.charAt(0) == '.') {

			// A leading digit, '-' or '.' sends the token, e.g. "-3" or ".5", to the Number
			// deserializer, with toClass telling it which type to produce.
			return deserializeWithClass(Number.class, new Tree[] { exp }, toClass, classLoader, id, idmap, false);
		}

		// -------------------------------------------------------------
		// conversion methods

		// assign to Object
		if (toClass.equalsClass(Object.class))
			return deserializeReturn(exp, toClass, id, idmap, exp.getData().clone());

		// assign to byte[]
		if (toClass.equalsClass(byte[].class)
				|| (toClass instanceof GArray && ((GArray) toClass).getComponentType().equalsClass(byte.class)))
			return deserializeReturn(exp, toClass, id, idmap, exp.getData().clone());

		// assign to Byte[]
		if (toClass.equalsClass(Byte[].class)
				|| (toClass instanceof GArray && ((GArray) toClass).getComponentType().equalsClass(Byte.class))) {
			// Each raw byte of the token is boxed, so the token "ab" gives a Byte[] of length two.
			Byte[] ret = new Byte[exp.getData().length];

			for (int i = 0; i < ret.length; i++)
				ret[i] = new Byte(exp.getData()[i]);

			return deserializeReturn(exp, toClass, id, idmap, ret);
		}

		// assign to Object[]
		if (toClass.equalsClass(Object[].class)
				|| (toClass instanceof GArray && ((GArray) toClass).getComponentType().equalsClass(Object.class))) {
			// The same boxing as for Byte[], stored in an Object[] whose elements are all Byte.
			Object[] ret = new Object[exp.getData().length];

			for (int i = 0; i < ret.length; i++)
				ret[i] = new Byte(exp.getData()[i]);

			return deserializeReturn(exp, toClass, id, idmap, ret);
		}

		// assign to GArray as single element array
		if (toClass instanceof GArray) {

			// Any other array target wraps the token as a one-element array of the component type.
			GClass comptype = ((GArray) toClass).getComponentType();

			Object ret = Array.newInstance(comptype.getBaseClass(), 1);

			// The array is registered before its element is converted, so a label id names the
			// array rather than the element.
			if (id != null && idmap != null)
				idmap.put(id, ret);

			Object elem = exp.getAs(comptype, classLoader, idmap);

			Array.set(ret, 0, elem);

			// This result is returned directly, without the class check of deserializeReturn.
			return ret;
		}

		// token starts with the target class name
		Class<?> base = toClass.getBaseClass();

		// A token that begins with the fully qualified target class name goes to the Object
		// deserializer, with toClass still naming the target.
		if (utf8.startsWith(base.getName())) {

			return deserializeWithClass(Object.class, new Tree[] { exp }, toClass, classLoader, id, idmap, false);
		}

		// assign to any other class
		return deserializeWithClass(base, new Tree[] { exp }, toClass, classLoader, id, idmap, false);
	}

	// ----------------------------------------------------------------------
	// defines..

	/*
	 * tries the classes of @ImplClasses for annotated interfaces, else calls the
	 * Deserializer of clazz; the result is checked against toClass after
	 * deserialization
	 */
	private static Object deserializeWithClass(Class<?> clazz, Tree[] exps, GClass toClass, ClassLoader classLoader,
			String id, Map<String, Object> idmap, boolean typeInfo) throws DeserializableException {

		// test implementation classes
		if (clazz.isInterface()) {

			// An interface carrying @ImplClasses is read by trying the listed classes instead of
			// the interface's own deserializer.
			ImplClasses ic = clazz.getAnnotation(ImplClasses.class);

			if (ic != null)
				return deserializeWithClasses(ic.value(), exps, toClass, classLoader, id, idmap);
		}

		// apply toClass to deserialization
		GClass toClass2 = toClass;

		// narrow the target to the annotated type if it is a proper subtype
		if (typeInfo) {
			Class<?> base = toClass.getBaseClass();

			// Example: target Number with "($java.lang.Integer ...)" narrows to Integer; a target
			// of Integer, or a class unrelated to clazz, stays unchanged.
			if (base != clazz && base.isAssignableFrom(clazz)) {
				toClass2 = GClass.fromClass(clazz);
			}
		}

		Deserializer<?> deser = ClassDeserializerMap.getDeserializer(clazz, classLoader);

		Object object = deser.deserialize(exps, toClass2, classLoader, id, idmap);

		// The check uses the original toClass, not the narrowed one, so the result must fit what
		// the caller asked for.
		return deserializeReturn(exps, toClass, id, idmap, object);
	}

	private static Object deserializeWithClasses(Class<?>[] classes, Tree[] exps, GClass toClass, ClassLoader classLoader,
			String id, Map<String, Object> idmap) throws DeserializableException {
		// accumulate exceptions
		List<DeserializableException> exces = new ArrayList<>();

		// Classes are tried in annotation order; the first non-null result that passes the type
		// check wins. A failed check also throws inside the try, so the next class is tried.
		for (Class<?> clazz : classes) {
			try {
				Deserializer<?> deser = ClassDeserializerMap.getDeserializer(clazz, classLoader);

				Object ret = deser.deserialize(exps, GClass.fromClass(clazz), classLoader, id, idmap);

				// A null result moves on silently without recording any failure.
				if (ret == null)
					continue;

				return deserializeReturn(exps, toClass, id, idmap, ret);
			} catch (DeserializableException e) {
				exces.add(e);
			}
		}

		// TODO what to do with exces?
		DeserializableException exception = new DeserializableException(new InnerNode(exps), "deserialization failed for all @ImplClasses");

		// Thrown when every listed class failed or returned null; the collected exceptions are not
		// attached.
		throw exception;
	}

	private static Object deserializeReturn(Tree exps, GClass toClass, String id, Map<String, Object> idmap, Object object)
			throws DeserializableException {

		// check for class compatibility
		if (object != null && !Toolbox.checkType(object.getClass(), toClass)) {
			throw new DeserializableException(exps, "object \"" + object + "\" of class " + object.getClass()
					+ " cannot be converted to type " + toClass);
		}

		// add to id map
		if (id != null && idmap != null)
			idmap.put(id, object);

		return object;
	}

	/**
	 * Same rules as the single-tree overload; the element array is wrapped in an InnerNode only
	 * for the error message.
	 */
	private static Object deserializeReturn(Tree[] exps, GClass toClass, String id, Map<String, Object> idmap, Object object)
			throws DeserializableException {

		// check for class compatibility
		if (object != null && !Toolbox.checkType(object.getClass(), toClass)) {
			throw new DeserializableException(new InnerNode(exps), "object \"" + object + "\" of class "
					+ object.getClass() + " cannot be converted to type " + toClass);
		}

		// add to id map
		if (id != null && idmap != null)
			idmap.put(id, object);

		return object;
	}

	// --------------------------------------------------------------------------------------
	// methods

	// Tries to call objects methods from given EXP tree
	public static MethodReturnValue invokeObjectMethod(Object object, ClassDescriptor classDescriptor, Tree methodCall,
			ClassLoader classLoader, Map<String, Object> idmap)
			throws MethodInvocationException, NoMatchingMethodFoundException {
		if (methodCall == null)
			throw new MethodInvocationException("Tree is null");
		String methodName;
		int args;
		// A leaf is a call with no arguments by name; an inner node is "(name arg...)".
		if (methodCall.getType() == Tree.Type.LEAF) { // no parameters
			methodName = ((LeafNode) methodCall).getUTF8Data();
			args = 0;
		} else if (methodCall.getType() == Tree.Type.INNER) { // with parameters
			if (((InnerNode) methodCall).getNumberOfSubTrees() == 0) { // list is empty
				throw new MethodInvocationException("Tree Struct is empty");
			}
			if (((InnerNode) methodCall).getSubTree(0).getType() != Tree.Type.LEAF) { // first token is not a leaf
				throw new MethodInvocationException(
						"method name is not a LeafNode. got: " + ((InnerNode) methodCall).getSubTree(0));
			}
			methodName = ((LeafNode) ((InnerNode) methodCall).getSubTree(0)).getUTF8Data();
			args = ((InnerNode) methodCall).getNumberOfSubTrees() - 1;
		} else {
			throw new MethodInvocationException("Tree neither LeafNode nor InnerNode");
		}
		// rename method to set field
		if (methodName.charAt(0) == '!') {
			// Only the '!' is replaced, so "(!Width 5)" calls "setWidth", while "!width" becomes
			// "setwidth".
			methodName = "set" + methodName.substring(1);
		}
		List<MethodNotMatchingException> exlist = new ArrayList<>();
		// Every descriptor with the same name and argument count is tried in order. A
		// MethodNotMatchingException moves on to the next one, but a MethodInvocationException
		// from the call itself propagates at once.
		for (MethodDescriptor md : classDescriptor.getMethodDescriptors()) {
			if (methodName.equals(md.getName()) && args == md.getParameterCount()) { // method with fitting name and number
																													// of parameters found
				try {
					return invokeObjectMethod(object, md, methodCall, classLoader, idmap);
				} catch (MethodNotMatchingException e) {
					e.printStackTrace();
					exlist.add(e);
				}
			}
		}
		// Distinguishes "no candidate by name and count" from "every candidate rejected its
		// arguments".
		if(exlist.isEmpty())
			throw new NoMatchingMethodFoundException("no method matching the name \"" + methodCall + "\" found");
		NoMatchingMethodFoundException e = new NoMatchingMethodFoundException("all " + exlist.size() + " matching methods failed on call " + methodCall);
		throw e;
	}

	private static MethodReturnValue invokeObjectMethod(Object object, MethodDescriptor methodDescriptor, Tree exp,
			ClassLoader classLoader, Map<String, Object> idmap)
			throws MethodInvocationException, MethodNotMatchingException {

		Object[] arguments = new Object[methodDescriptor.getParameterCount()];

		// With zero parameters the loop body never runs, so a leaf call is never cast to
		// InnerNode.
		for (int i = 0; i < methodDescriptor.getParameterCount(); i++) {
			GClass paraType = methodDescriptor.getParameterDescriptors().get(i).getGClass();
			try {
				// Argument i comes from sub-tree i + 1, because sub-tree 0 holds the method name.
				arguments[i] = deserializeObject(((InnerNode) exp).getSubTree(i + 1), paraType, classLoader, idmap);
			} catch (DeserializableException e) {
				throw new MethodNotMatchingException(
						"parameter " + (i + 1) + " of " + methodDescriptor.toString(),
						e);
			}
		}

		Object result;
		try {
			result = methodDescriptor.invoke(object, arguments);
		} catch (IllegalArgumentException e) {
			throw new MethodInvocationException("IllegalArgumentException while invoking method", e);
		} catch (IllegalAccessException e) {
			throw new MethodInvocationException("IllegalAccessException while invoking method", e);
		} catch (InvocationTargetException e) {
			throw new MethodInvocationException("InvocationTargetException while invoking method", e);
		}

		// The flag marks void methods, so MethodReturnValue can tell a void return from a null
		// result.
		return new MethodReturnValue(result, methodDescriptor.getGClass().equalsClass(void.class), classLoader);
	}

	// Invokes the given method if the tree names it; returns null if the name does not match
	public static MethodReturnValue invokeObjectMethod(Object object, MethodDescriptor methodDescriptor, Tree exp,
			GClass forcedClass, ClassLoader classLoader, Map<String, Object> idmap)
			throws MethodInvocationException, MethodNotMatchingException {

		// check tree form as method name
		if (exp.getType() == Tree.Type.LEAF) {

			String methodName = ((LeafNode) exp).getUTF8Data();

			// A different name gives null so callers can scan many descriptors; a name match with
			// the wrong parameter count throws instead. The leaf form does not apply the "!"
			// setter substitution.
			if (!methodName.equals(methodDescriptor.getName()))
				return null;

			if (methodDescriptor.getParameterCount() != 0)
				throw new MethodNotMatchingException(
						"number of parameters for " + methodDescriptor.toString() + " is "
								+ methodDescriptor.getParameterCount() + " but expecting 0",
						null);

		} else if (exp.getType() == Tree.Type.INNER) {

			if (((InnerNode) exp).getNumberOfSubTrees() == 0) {

				throw new MethodInvocationException("Tree Struct is empty");
			}

			if (((InnerNode) exp).getSubTree(0).getType() != Tree.Type.LEAF) {

				throw new MethodInvocationException(
						"method name is not a LeafNode. got: " + ((InnerNode) exp).getSubTree(0));
			}

			String methodName = ((LeafNode) ((InnerNode) exp).getSubTree(0)).getUTF8Data();
			// setter substitution (!field ...) == (setfield ...)
			if (methodName.startsWith("!")) {
				methodName = "set" + methodName.substring(1);
			}

			if (!methodName.equals(methodDescriptor.getName()))
				return null;

			// The sub-tree count includes the name, hence the + 1; "(setX 5)" matches a
			// single-parameter method.
			if (((InnerNode) exp).getNumberOfSubTrees() != methodDescriptor.getParameterCount() + 1) {

				throw new MethodNotMatchingException(
						"number of parameters not matching in " + methodDescriptor.toString(), null);
			}
		} else {

			throw new MethodInvocationException("Tree neither LeafNode nor InnerNode");
		}

		Object[] arguments = new Object[methodDescriptor.getParameterCount()];

		for (int i = 0; i < methodDescriptor.getParameterCount(); i++) {
			GClass paraType = methodDescriptor.getParameterDescriptors().get(i).getGClass();
			try {
				arguments[i] = deserializeObject(((InnerNode) exp).getSubTree(i + 1), paraType, classLoader, idmap);
			} catch (DeserializableException e) {

				throw new MethodNotMatchingException(
						"parameter " + (i + 1) + " of " + methodDescriptor.toString(),
						e);
			}
		}

		Object result;
		try {

			result = methodDescriptor.invoke(object, arguments);
		} catch (IllegalArgumentException e) {

			throw new MethodInvocationException("IllegalArgumentException while invoking method", e);
		} catch (IllegalAccessException e) {

			throw new MethodInvocationException("IllegalAccessException while invoking method", e);
		} catch (InvocationTargetException e) {

			throw new MethodInvocationException("InvocationTargetException while invoking method", e);
		}

		// Built as in the private overload, with the void flag taken from the descriptor's return
		// GClass.
		return new MethodReturnValue(result, methodDescriptor.getGClass().equalsClass(void.class), classLoader);
	}

	// ---------------- serialization --------------------------------------------------------------------------------------------------

	// out: InnerNode (methodName args...) with serialized args
	public static Tree serializeMethodCall(String methodName, ClassLoader classLoader, Object... args) {

		// create method call
		InnerNode funcCall = new InnerNode();

		// The method name becomes the first element, followed by one serialized tree per argument.
		funcCall.add(new LeafNode(methodName));

		// One identity map serves all arguments, so cycles that run through several arguments
		// share labels; equal but distinct objects are kept apart.
		Map<Object, String> refmap = new IdentityHashMap<Object, String>();

		if (args != null)
			for (Object o : args) {
				funcCall.add(Tree.fromObject(o, true, refmap, classLoader));
			}

		return funcCall;
	}

	public static Tree serializeObject(Object object, boolean explicit, Map<Object, String> refmap,
			ClassLoader classLoader) {
		// object is null
		if (object == null) {
			// Written as the token that deserializeLeafNode reads back as null.
			return new LeafNode("null");
		}

		// check for self or mutual reference
		if (refmap.containsKey(object)) {

			String label = refmap.get(object);

			if (label == null) {
				int labelNumber;

				// Picks the smallest unused number: with "@1" and "@2" already taken, the label is
				// "@3".
				for (labelNumber = 1; containsLabel(refmap, "@" + labelNumber); ++labelNumber);

				label = "@" + labelNumber;
				// Storing the label here tells the outer call, still serializing this object, to
				// wrap its result.
				refmap.put(object, label);
			}

			return new LeafNode(label);
		}

		// note reference
		refmap.put(object, null);

		// serialize object using serializer
		Serializer ser = ClassSerializerMap.getSerialiser(object.getClass(), classLoader);

		// The serializer may call back into this method with the same refmap for nested values.
		Tree ret = ser.serialize(object, explicit, refmap, classLoader);

		// A label set during the recursion means a cycle was found. The result becomes "(@n
		// tree)", the label form deserializeInnerNode reads, and the entry stays in the map so
		// later occurrences become "@n" references.
		String label = refmap.get(object);

		if (label != null)
			ret = new InnerNode(new LeafNode(label), ret);
		else
			refmap.remove(object);
		return ret;
	}

	private static boolean containsLabel(Map<Object, String> refmap, String label) {
		// Scans every value, so each label lookup costs time proportional to the size of the map.
		for (String value : refmap.values())
			if (label.equals(value))
				return true;
		return false;
	}
}
