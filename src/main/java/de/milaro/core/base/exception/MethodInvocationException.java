/*
 * Checked exception for failed method invocations; toTree converts it into an error Tree headed by
 * an ":error" leaf.
 */
package de.milaro.core.base.exception;

import de.milaro.core.base.abstracttree.InnerNode;
import de.milaro.core.base.abstracttree.LeafNode;
import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.base.serialization.SerializerHelper;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

/**
 * The Class MethodInvocationException.
 */
public class MethodInvocationException extends Exception {

	/**
	 * Instantiates a new method invocation exception.
	 *
	 * @param s
	 *            the message
	 */
	public MethodInvocationException(String s) {
		super(s);
	}

	/**
	 * Instantiates a new method invocation exception.
	 *
	 * @param s
	 *            the message
	 * @param cause
	 *            the cause
	 */
	public MethodInvocationException(String s, Throwable cause) {
		super(s, cause);
	}

    public Tree toTree(boolean explicit, Map<Object, String> refmap, ClassLoader classLoader) {
        // A null reference map is replaced by a new one, so the serializers below always get a
        // map.
        if (refmap == null)
            refmap = new HashMap<>();

        if (getCause() != null) {
            // For an InvocationTargetException, the invoked method's own exception is reported:
            // four subtrees holding ":error", its class name, its message as a Tree and the
            // serialized exception.
            if (getCause() instanceof InvocationTargetException) {
                InvocationTargetException e = (InvocationTargetException) getCause();
                InnerNode errormsg =
                        new InnerNode(new LeafNode(":error"),
                                new LeafNode(e.getCause().getClass().getName()),
                                Tree.fromObject(e.getCause().getMessage(), explicit, refmap, classLoader),
                                SerializerHelper.serializeObject(e.getCause(), explicit, refmap,
                                        classLoader));

                return errormsg;
            }
        }
        // Otherwise, including when there is no cause, only two subtrees: ":error" as a token and
        // this exception's message quoted.
        return new InnerNode(new LeafNode(":error", LeafNode.Encoding.Token),
                new LeafNode(getMessage(), LeafNode.Encoding.Quoted));
    }
}
