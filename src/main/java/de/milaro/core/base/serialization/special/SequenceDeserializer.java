package de.milaro.core.base.serialization.special;

import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.base.annotation.TypeName;
import de.milaro.core.base.exception.DeserializableException;
import de.milaro.core.base.gclass.GClass;
import de.milaro.core.base.serialization.Deserializer;
import de.milaro.core.base.serialization.SerializerHelper;

import java.util.Map;

/**
 * Deserializes multiple given objects in order, whereby the last object is
 * taken as a return value.<br/>
 * <br/>
 * Syntax:
 * 
 * <pre>
 * '(' 'sequence' &lt;argument&gt;* ')'
 * </pre>
 * 
 * Every &lt;argument&gt; is deserialized as an {@link Object}, except the last
 * one, which is deserialized to the requested target class and returned. An
 * empty sequence returns null.
 */
public class SequenceDeserializer implements Deserializer<Object> {

	// used for annotation
	@TypeName("sequence")
	public static class SequenceDummy {
	};

	public static final SequenceDeserializer instance = new SequenceDeserializer();

	@Override
	public Object deserialize(Tree[] exps, GClass toClass, ClassLoader classLoader, String id, Map<String, Object> idmap) throws DeserializableException {
		Object ret = null;
		for (int i = 0; i < exps.length; i++) {
			ret = SerializerHelper.deserializeObject(exps[i], exps.length == i + 1 ? toClass : GClass.fromClass(Object.class), classLoader, idmap);
		}
		return ret;
	}
}
