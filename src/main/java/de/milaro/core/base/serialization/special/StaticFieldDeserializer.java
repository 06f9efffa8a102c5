package de.milaro.core.base.serialization.special;

import de.milaro.core.base.abstracttree.InnerNode;
import de.milaro.core.base.abstracttree.LeafNode;
import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.base.annotation.TypeName;
import de.milaro.core.base.exception.DeserializableException;
import de.milaro.core.base.gclass.GClass;
import de.milaro.core.base.serialization.Deserializer;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;

/**
 * Gets the value of a constant of a class using [classname][.][fieldname].
 * Only accesses static and public fields.<br/>
 * <br/>
 * Syntax:
 * 
 * <pre>
 * '(' 'static-field' &lt;fully qualified field name&gt; ')'
 * </pre>
 * 
 * &lt;fully qualified field name&gt; an atom holding the fully qualified class
 * name and the field name, separated by a dot.<br/>
 * <br/>
 * Example:
 * 
 * <pre>
 * (static-field "java.lang.Math.PI")
 * </pre>
 * 
 * returns the double value for &quot;pi&quot;.
 */
public class StaticFieldDeserializer implements Deserializer<Object> {

	// "dummy" class for annotation
	@TypeName("static-field")
	public static class StaticFieldDummy {
	};

	public static final StaticFieldDeserializer instance = new StaticFieldDeserializer();

	@Override
	public Object deserialize(Tree[] exps, GClass toClass, ClassLoader classLoader, String id, Map<String, Object> idmap) throws DeserializableException {
		if (exps.length != 1)
			throw new DeserializableException(new InnerNode(exps), "StaticFieldDeserializer needs exactly one parameter defining the fully qualified field name");
		if (exps[0].getType() != Tree.Type.LEAF)
			throw new DeserializableException(new InnerNode(exps), "first sub-Tree in struct has to be an Atom indicating the fully qualified field name");
		String classfield = ((LeafNode) exps[0]).getAsSymbol();
		int index = classfield.lastIndexOf(".");
		if (index == -1) // no class specified
			throw new DeserializableException(new InnerNode(exps), "class and field name have to be separated with a \".\" (dot)");
		String classname = classfield.substring(0, index);
		String fieldname = classfield.substring(index + 1);
		Class<?> clazz;
		try {
			clazz = Class.forName(classname, false, classLoader);
		} catch (ClassNotFoundException e) {
			throw new DeserializableException(new InnerNode(exps), e, "cannot find class \"" + classname + "\" in classpath");
		}
		try {
			Field f = clazz.getField(fieldname);
			if (!Modifier.isStatic(f.getModifiers()))
				throw new DeserializableException(new InnerNode(exps), "the specified field " + classfield + " is not static");
			if (!Modifier.isPublic(f.getModifiers()))
				throw new DeserializableException(new InnerNode(exps), "the specified field " + classfield + " is not public");
			return f.get(null);
		} catch (IllegalArgumentException e) {
			throw new DeserializableException(new InnerNode(exps), e, "error invoking Field.get() for field " + classfield);
		} catch (IllegalAccessException e) {
			throw new DeserializableException(new InnerNode(exps), e, "error invoking Field.get() for field " + classfield);
		} catch (SecurityException e) {
			throw new DeserializableException(new InnerNode(exps), e, "cannot access field " + classfield);
		} catch (NoSuchFieldException e) {
			throw new DeserializableException(new InnerNode(exps), e, "cannot find field " + classfield);
		}
	}

}
