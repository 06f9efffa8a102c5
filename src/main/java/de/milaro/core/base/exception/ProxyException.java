package de.milaro.core.base.exception;

import de.milaro.core.base.abstracttree.InnerNode;
import de.milaro.core.base.abstracttree.Tree;

import java.lang.reflect.Constructor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The Class ProxyException to be thrown by Proxy. This exception contains the
 * original error tree.
 *
 */
public class ProxyException extends Exception {

    private static final Logger LOGGER = LogManager.getLogger(ProxyException.class);

    /** The error tree. */
    private Tree exp;

    /**
     * Instantiates a new proxy exception.
     *
     * @param exp
     *            the errortree containing an error to generate the exception
     *            from.
     */
    ProxyException(Tree exp) {
        super(String.valueOf(exp));
        this.exp = exp;
    }

    ProxyException(Tree exp, Throwable cause) {
        super(exp.toString(), cause);
        this.exp = exp;
    }

    public Tree getTree() {
        return this.exp;
    }

    public static Throwable generateException(Tree errexp, ClassLoader classLoader) {
        // quick check for exception error tree
        if (errexp != null && errexp.getType() == Tree.Type.INNER && ((InnerNode) errexp).getNumberOfSubTrees() == 4) {
            // Exception contains the following error structure:
            // ((":error" Class_of_Exception Message_of_Exception
            // SerializedException))

            Class<?> exceptionClass;
            String msg;
            try {
                exceptionClass = ((InnerNode) errexp).getSubTree(1).getAs(Class.class, classLoader);
                msg = ((InnerNode) errexp).getSubTree(2).getAsString();
            } catch (DeserializableException e1) {
                LOGGER.error(e1, e1);
                return new ProxyException(errexp);
            }

            if (exceptionClass == null || !Throwable.class.isAssignableFrom(exceptionClass)) {
                return new ProxyException(errexp);
            }

            try {
                // 1. Priority: try to get the serialized version
                try {
                    return (Throwable) ((InnerNode) errexp).getSubTree(3).getAs(exceptionClass, classLoader);
                } catch (DeserializableException e) {
                    // if this fails: 2. Priority: try to get an exception with message
                    try {
                        Constructor<?> cons = exceptionClass.getConstructor(String.class);
                        return (Throwable) cons.newInstance(msg);
                    } catch (NoSuchMethodException ex) {
                        // 3. Priority: try to use default constructor
                        return (Throwable) exceptionClass.newInstance();
                    }
                }
            } catch (Exception ex2) {
                return new ProxyException(errexp);
            }
        }

        return new ProxyException(errexp);
    }

}
