package de.milaro.core.datahandling.util;

import de.milaro.core.base.abstracttree.InnerNode;
import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.base.exception.DeserializableException;
import de.milaro.core.base.gclass.GClass;
import de.milaro.core.base.serialization.Deserializer;

import java.util.Map;

/**
 * This class deserializes an {@link InnerNode} to StdOut and fails if the
 * {@link InnerNode} has any arguments.
 * 
 * 
 */
public class StdOutDezerializer implements Deserializer<Object> {

	/**
	 * Expects an empty argument list, so any arguments fail instead of being ignored. The result
	 * is the JVM-wide System.out field, not a new stream.
	 */
	@Override
	public Object deserialize(Tree[] exps, GClass toClass, ClassLoader classLoader, String id, Map<String, Object> idmap)
			throws DeserializableException {

		if (exps.length != 0)
			throw new DeserializableException(new InnerNode(exps), "System out does not have any arguments");

		return System.out;
	}
}
