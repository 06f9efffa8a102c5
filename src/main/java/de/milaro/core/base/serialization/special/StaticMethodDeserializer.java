package de.milaro.core.base.serialization.special;

import de.milaro.core.base.abstracttree.InnerNode;
import de.milaro.core.base.abstracttree.LeafNode;
import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.base.annotation.TypeName;
import de.milaro.core.base.descriptor.MethodDescriptor;
import de.milaro.core.base.exception.DeserializableException;
import de.milaro.core.base.exception.MethodInvocationException;
import de.milaro.core.base.exception.MethodNotMatchingException;
import de.milaro.core.base.exception.NoMatchingMethodFoundException;
import de.milaro.core.base.gclass.GClass;
import de.milaro.core.base.serialization.Deserializer;
import de.milaro.core.base.serialization.SerializerHelper;
import de.milaro.core.base.type.MethodReturnValue;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Map;

/**
 * Executes a public static method of a class for the specified name and
 * parameters and returns the object returned by that method.<br/>
 * <br/>
 * Syntax:
 * 
 * <pre>
 * '(' 'static-method' &lt;name of method&gt; &lt;parameters&gt;* ')'
 * </pre>
 * 
 * &lt;name of method&gt; an atom holding the fully qualified class name and
 * the method name, separated by a dot, &lt;parameters&gt; the parameters to be
 * passed to the method call.<br/>
 * <br/>
 * All public static methods of the class are tried in turn; the first one
 * matching the name and parameters is invoked.
 */
public class StaticMethodDeserializer implements Deserializer<Object> {

	// used for annotation
	@TypeName("static-method")
	public static class StaticMethodDummy {
	};

	public static final StaticMethodDeserializer instance = new StaticMethodDeserializer();

	@Override
	public Object deserialize(Tree[] exps, GClass toClass, ClassLoader classLoader, String id, Map<String, Object> idmap) throws DeserializableException {
		if (exps.length < 1)
			throw new DeserializableException(new InnerNode(exps), "StaticMethodDeserializer needs at least one parameter defining the method to be executed");
		if (exps[0].getType() != Tree.Type.LEAF)
			throw new DeserializableException(new InnerNode(exps), "first sub-Tree in struct has to be an Atom indicating the class and method name");

		String classmethod = ((LeafNode) exps[0]).getAsSymbol();
		int index = classmethod.lastIndexOf(".");

		if (index == -1) // no class specified
			throw new DeserializableException(new InnerNode(exps), "class and method name have to be separated with a \".\" (dot)");

		String classname = classmethod.substring(0, index);
		String methodname = classmethod.substring(index + 1);
		Class<?> clazz;
		try {
			clazz = Class.forName(classname, false, classLoader);
		} catch (ClassNotFoundException e) {
			throw new DeserializableException(new InnerNode(exps), e, "cannot find class \"" + classname + "\" in classpath");
		}

		InnerNode methodExp = new InnerNode(new LeafNode(methodname));
		for (int i = 1; i < exps.length; i++)
			methodExp.add(exps[i]);

		ArrayList<MethodNotMatchingException> exlist = new ArrayList<MethodNotMatchingException>();

		for (Method m : clazz.getMethods()) { // search for matching static Method
			if (!Modifier.isStatic(m.getModifiers()) || !Modifier.isPublic(m.getModifiers())) {
				continue; // only take static and public methods
			}
			MethodDescriptor md = new MethodDescriptor(m);
			try {
				MethodReturnValue mrv = SerializerHelper.invokeObjectMethod(null, md, methodExp, null, classLoader, idmap);
				if (mrv != null)
					return mrv.getObject();
			} catch (MethodInvocationException e) {
				throw new DeserializableException(new InnerNode(exps), e, "exception occurred while invoking static method");
			} catch (MethodNotMatchingException e) {
				exlist.add(e);
			}
		}

		if (exlist.isEmpty())
			// no matching method found
			throw new DeserializableException(new InnerNode(exps), new NoMatchingMethodFoundException("no method matching the name \"" + new InnerNode(exps) + "\" found"));
		else {
			// every candidate method failed to match
			NoMatchingMethodFoundException e = new NoMatchingMethodFoundException("all " + exlist.size() + " matching methods failed");
			throw new DeserializableException(new InnerNode(exps), e);
		}
	}

}
