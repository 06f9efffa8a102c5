package de.milaro.core.base.serialization.serializer;

import de.milaro.core.base.abstracttree.InnerNode;
import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.base.exception.DeserializableException;
import de.milaro.core.base.gclass.GClass;
import de.milaro.core.base.serialization.Deserializer;
import de.milaro.core.base.serialization.Serializer;
import de.milaro.core.base.serialization.util.SerializerTools;
import de.milaro.core.base.type.Type;

import java.util.Map;

class StackTraceElementSerializer implements Serializer<StackTraceElement>,
		Deserializer<StackTraceElement> {


	static final StackTraceElementSerializer				instance	= new StackTraceElementSerializer();


	private final static Type	type	= new Type(StackTraceElement.class);

	/**
	 * Serializes the given stack trace element to a tree.
	 * 
	 * @param object
	 *            object, that should be serialized
	 * @return serialized tree
	 */
	@Override
	public Tree serialize(StackTraceElement object, boolean explicit, Map<Object, String> refmap,
			ClassLoader classLoader) {
		InnerNode ret = SerializerTools.makeInnerNode(type, explicit);

		// add the struct info in the order
		// [classname, methodname, filename, linenumber]
		ret.add(Tree.fromObject(object.getClassName(), explicit, refmap, classLoader));
		ret.add(Tree.fromObject(object.getMethodName(), explicit, refmap, classLoader));
		ret.add(Tree.fromObject(object.getFileName(), explicit, refmap, classLoader));
		ret
				.add(Tree.fromObject(new Integer(object.getLineNumber()), explicit, refmap,
						classLoader));

		return ret;
	}


	/**
	 * Deserializes the given Tree and creates a new StackTraceElement with the
	 * informations stored in the tree.
	 * 
	 * @param exps
	 *            elements of the given tree
	 * @throws DeserializableException
	 */
	@Override
	public StackTraceElement deserialize(
			Tree[] exps,
			GClass toClass,
			ClassLoader classLoader,
			String id,
			Map<String, Object> idmap
	) throws DeserializableException {

		if (exps.length != 4) { // if not 4 elements, than throw exception
			throw new DeserializableException(new InnerNode(exps),
					"StackTraceElement Tree has to be a struct with 4 elements");
		}

		try {
			return new StackTraceElement(exps[0].getAsString(), exps[1].getAsString(),
					exps[2].getAsString(), exps[3].getAsInt());
		}

		catch (NullPointerException e) {
			throw new DeserializableException(new InnerNode(exps), e);
		}
	}

}
