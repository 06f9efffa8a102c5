package de.milaro.core.base.exception;

import de.milaro.core.base.abstracttree.InnerNode;
import de.milaro.core.base.abstracttree.LeafNode;
import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.base.serialization.SerializerHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * The Class NoMatchingMethodFoundException is thrown when a requested method is not found in the device's methods.
 *
 */
public class NoMatchingMethodFoundException extends Exception {

    /**
     * Instantiates a new no matching method found exception.
     *
     * @param msg
     *            the msg
     */
    public NoMatchingMethodFoundException(String msg) {
        super(msg);
    }

    public Tree toTree(boolean explicit, Map<Object, String> refmap, ClassLoader classLoader) {
        if (refmap == null)
            refmap = new HashMap<>();

        return new InnerNode(new LeafNode(":error"),
                new LeafNode(NoMatchingMethodFoundException.class.getName()),
                new LeafNode(getMessage() == null ? "" : getMessage(), LeafNode.Encoding.Quoted),
                SerializerHelper.serializeObject(this, explicit, refmap, classLoader));

    }
}
