package de.milaro.core.base.serialization.special;

import de.milaro.core.base.abstracttree.InnerNode;
import de.milaro.core.base.abstracttree.LeafNode;
import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.base.annotation.TypeName;
import de.milaro.core.base.cache.ClassDescriptorCache;
import de.milaro.core.base.descriptor.ClassDescriptor;
import de.milaro.core.base.exception.DeserializableException;
import de.milaro.core.base.exception.MethodInvocationException;
import de.milaro.core.base.exception.NoMatchingMethodFoundException;
import de.milaro.core.base.gclass.GClass;
import de.milaro.core.base.serialization.Deserializer;
import de.milaro.core.base.serialization.SerializerHelper;
import de.milaro.core.base.type.MethodReturnValue;

import java.util.Map;

/**
 * Executes an object method and returns the object returned by that method.
 * <br/>
 * <br/>
 * Syntax:
 * 
 * <pre>
 * '(' 'method' &lt;object&gt; &lt;name of method&gt; &lt;parameters&gt;* ')'
 * </pre>
 * 
 * &lt;object&gt; could be any tree evaluating to an object, &lt;name of
 * method&gt; an atom holding the name of the method to be executed,
 * &lt;parameters&gt; all parameters to be passed to the method call.
 */
public class MemberMethodDeserializer implements Deserializer<Object> {

	// used for annotation
	@TypeName("method")
	public static class MemberMethodDummy {
	};

	public static final MemberMethodDeserializer instance = new MemberMethodDeserializer();

	@Override
	public Object deserialize(Tree[] exps, GClass toClass, ClassLoader classLoader, String id, Map<String, Object> idmap) throws DeserializableException {
		if (exps.length < 2)
			throw new DeserializableException(new InnerNode(exps), "MemberMethodDeserializer needs at least two parameters defining the object and method to be executed");
		Object obj = exps[0].getAs(Object.class, classLoader, idmap);
		ClassDescriptor objDesc = ClassDescriptorCache.getClassDescriptor(obj.getClass());
		if (exps[1].getType() != Tree.Type.LEAF)
			throw new DeserializableException(new InnerNode(exps), "second sub-Tree in struct has to be an Atom indicating the method name");
		String methodname = ((LeafNode) exps[1]).getAsSymbol();
		InnerNode methodExp = new InnerNode(new LeafNode(methodname));
		for (int i = 2; i < exps.length; i++)
			methodExp.add(exps[i]);
		MethodReturnValue mrv;
		try {
			mrv = SerializerHelper.invokeObjectMethod(obj, objDesc, methodExp, classLoader, idmap);
		} catch (MethodInvocationException e) {
			throw new DeserializableException(new InnerNode(exps), e, "member method call failed");
		} catch (NoMatchingMethodFoundException e) {
			throw new DeserializableException(new InnerNode(exps), e, "member method call failed");
		}
		return mrv.getObject();

	}

}
