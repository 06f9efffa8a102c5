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
 * Gets the value of a public field of a given object. In contrast to static
 * field references, no class name is needed; the field is looked up in the
 * runtime class of the object.
 * <br/><br/>
 * Syntax:
 * 
 * <pre>
 * '(' 'field' &lt;object&gt; &lt;name of field&gt; ')'
 * </pre>
 * 
 * &lt;object&gt; could be any tree evaluating to an object, &lt;name of
 * field&gt; is an atom holding the name of a public field of that object.
 */
public class MemberFieldDeserializer implements Deserializer<Object> {

	// used for annotation
	@TypeName("field")
	public static class MemberFieldDummy {
	};

	public static final MemberFieldDeserializer instance = new MemberFieldDeserializer();

	@Override
	public Object deserialize(Tree[] exps, GClass toClass, ClassLoader classLoader, String id, Map<String, Object> idmap) throws DeserializableException {
		if (exps.length != 2)
			throw new DeserializableException(new InnerNode(exps), "MemberFieldDeserializer needs exactly two parameters defining the object and field name");
		if (exps[1].getType() != Tree.Type.LEAF)
			throw new DeserializableException(new InnerNode(exps), "second sub-Tree in struct has to be an Atom indicating the field name");
		Object obj = exps[0].getAs(Object.class, classLoader, idmap);
		String fieldname = ((LeafNode) exps[1]).getAsSymbol();
		Class<?> clazz = obj.getClass();
		try {
			Field f = clazz.getField(fieldname);
			if (!Modifier.isPublic(f.getModifiers()))
				throw new DeserializableException(new InnerNode(exps), "the specified field " + fieldname + " is not public");
			return f.get(obj);
		} catch (IllegalArgumentException e) {
			throw new DeserializableException(new InnerNode(exps), e, "error invoking Field.get() for field " + fieldname);
		} catch (IllegalAccessException e) {
			throw new DeserializableException(new InnerNode(exps), e, "error invoking Field.get() for field " + fieldname);
		} catch (SecurityException e) {
			throw new DeserializableException(new InnerNode(exps), e, "cannot access field " + fieldname);
		} catch (NoSuchFieldException e) {
			throw new DeserializableException(new InnerNode(exps), e, "cannot find field " + fieldname);
		}
	}

}
