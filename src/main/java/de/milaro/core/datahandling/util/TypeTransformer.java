package de.milaro.core.datahandling.util;

import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.base.abstracttree.parser.SExpressionParser;
import de.milaro.core.base.exception.DeserializableException;
import de.milaro.core.base.exception.TreeParserException;

/**
 * This type transformer provides methods to transform objects. The following
 * steps are performed in the given order depending on the result of the
 * previous step:
 * <ol>
 * <li>If {@link Object} is instance of the destination class, then return it.</li>
 * <li>If {@link Object} is instance of {@link Tree} then tries to use
 * {@link Tree#getAs(Class)}.</li>
 * <li>If {@link Object} is instance of {@link String} then tries to parse the
 * string.</li>
 * <li>If the destination class is a number and the source object is a number
 * then try to perform type casting.</li>
 * <li>If an {@link Object} support serialization to a tree, then tries to
 * deserialize the typed object tree.</li>
 * <li>If nothing works, then the tree tries as a last chance to deserialize the
 * tree that is parsed out of the {@link Object#toString()} result.</li>
 * </ol>
 * If this last step fails as well, an {@link IllegalArgumentException} is thrown.
 * 
 * 
 */
public final class TypeTransformer {

    /**
     * This methods transforms an object <code>objectToTransform</code> into
     * typed objects specified by <code>aimClass</code>.
     * 
     * @param valueToBeConverted
     *            the value that should be converted
     * @param aimClass
     *            the class of the destination object
     * 
     * @return the deserialized object
     * 
     * @throws IllegalArgumentException
     *             if it was not possible to convert the given
     *             <code>valueToBeConverted</code> into an object of
     *             <code>aimClass</code> else
     */
    @SuppressWarnings("unchecked")
    public static <T> T getAs(Object valueToBeConverted, Class<T> aimClass) {

        // handle basic situations like class equality, tree deserialization
        // and string parsing
        if (!aimClass.isAssignableFrom(valueToBeConverted.getClass())) {
            // Reached only when the value is not already an aimClass. valueToBeConverted must not
            // be null, because getClass is called on it. A failed Tree conversion falls through to
            // the later steps.
            if (valueToBeConverted instanceof Tree) {
                try {
                    return ((Tree) valueToBeConverted).getAs(aimClass);
                } catch (DeserializableException e) {

                }
            }

            // A string that does not parse, or whose tree does not deserialize, falls through to
            // the number and fallback steps.
            if (valueToBeConverted instanceof String) {
                try {
                    return SExpressionParser.parseUTF8((String) valueToBeConverted).getAs(aimClass);
                } catch (DeserializableException e) {
                } catch (TreeParserException e) {
                }
            }

            // TODO should be handled by e.g. module and float deseriization
            if (Number.class.isAssignableFrom(aimClass) && valueToBeConverted instanceof Number) {
                Number num = (Number) valueToBeConverted;
                // These are plain narrowing conversions, and digits may be lost without error. For
                // example, Long 300 to Byte gives 44, and Double 2.9 to Integer gives 2. Other
                // Number targets fall through.
                if (aimClass.equals(Integer.class))
                    return (T) new Integer(num.intValue());
                if (aimClass.equals(Long.class))
                    return (T) new Long(num.longValue());
                if (aimClass.equals(Short.class))
                    return (T) new Short(num.shortValue());
                if (aimClass.equals(Byte.class))
                    return (T) new Byte(num.byteValue());
                if (aimClass.equals(Double.class))
                    return (T) new Double(num.doubleValue());
                if (aimClass.equals(Float.class))
                    return (T) new Float(num.floatValue());
            }

            // if everything fails, then serialize, parse, and try to deserialize
            try {
                // Only a DeserializableException leads to the toString fallback. Runtime
                // exceptions from this step propagate unchanged.
                return Tree.fromObject(valueToBeConverted).getAs(aimClass);
            } catch (DeserializableException ec) {
                try {
                    return SExpressionParser.parseUTF8(valueToBeConverted.toString()).getAs(aimClass);
                } catch (DeserializableException e1) {
                } catch (TreeParserException e1) {
                }

                // Every earlier failure was swallowed, so this exception carries no cause.
                throw new IllegalArgumentException("Conversion of " + valueToBeConverted + "(class"
                        + valueToBeConverted.getClass() + ") to object of class " + aimClass + " was not possible");
            }
        }

        // An assignable value is returned as the same reference, not copied.
        return (T) valueToBeConverted;
    }

    private TypeTransformer() {
    }
}
