/*
 * Evaluates one predicate against event data and a world state: either a test that a named
 * property exists, or a binary comparison between two operand values. `matches` resolves both
 * operands through `FilterValue.getValue`. It handles the identity, pattern and membership
 * operators directly on the resulting trees. For every other operator it picks a common type with
 * `getBestType`, which builds on `getType`, and passes the converted values to the `evaluate_`
 * method for that type. Each `evaluate_` method reads the shared `op` field and throws
 * `FilterException` for operators its type does not support. All four fields are final and set
 * only by the two constructors, and `equals` and `hashCode` both use the same four fields.
 */
package de.milaro.core.base.filter.impl;

import de.milaro.core.base.abstracttree.InnerNode;
import de.milaro.core.base.abstracttree.LeafNode;
import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.base.annotation.TypeName;
import de.milaro.core.base.exception.DeserializableException;
import de.milaro.core.base.exception.FilterException;
import de.milaro.core.base.filter.Filter;
import de.milaro.core.base.filter.FilterValue;
import de.milaro.core.base.filter.PropertySource;
import de.milaro.core.base.filter.operator.FilterOperator;

import java.util.List;
import java.util.Map;

/**
 * An atomic filter that is either an binary operation or an existential test of a property.
 *
 */
@TypeName("filter-atomic")
public class AtomicFilter extends Filter {
    /**
     * A null operator marks the unary existence form and sends `matches` down its first branch;
     * any non-null operator selects the binary path.
     */
    private final FilterOperator op;

    /**
     * Left operand; it is resolved against event data and world state on each call to `matches`,
     * not at construction.
     */
    private final FilterValue value1;

    /**
     * Right operand; for the membership operators it must resolve to an inner node whose children
     * are searched.
     */
    private final FilterValue value2;

    /**
     * Property name tested by the unary form. If both `ref` and `op` are null, `matches` always
     * returns true and `toString` prints EMPTY.
     */
    private final String ref;

    /**
     *
     * A inner type that is used for comparisons to find the best suited common type for two operands.
     *
     */
    private static enum Type {
        /**
         * Byte.
         */
        Byte,
        /**
         * Short.
         */
        Short,
        /**
         * Integer.
         */
        Int,
        /**
         * Long.
         */
        Long,
        /**
         * Float.
         */
        Float,
        /**
         * Double.
         */
        Double,

        /**
         * Boolean.
         */
        Boolean,
        /**
         * Character.
         */
        Char,
        /**
         * String.
         */
        String,
        /**
         * Symbol.
         */
        Symbol,
        /**
         * Tree.
         */
        Tree;
    }

    /**
     * Creates a unary filter for the property with the specified name.
     *
     * @param ref
     *            The name of the property
     * @see FilterValue
     */
    public AtomicFilter(final String ref) {
        // Leaving `op` null is what makes `matches` treat this filter as unary; the null operands
        // are then never dereferenced.
        this.op = null;
        this.value1 = null;
        this.value2 = null;
        this.ref = ref;
    }

    /**
     * Creates a binary filter with the specified operator,property name and value(s).
     *
     * @param op
     *            A FilterOperator
     * @param value1
     *            The first operand of this binary filter.
     * @param value2
     *            The second operand of this binary filter.
     * @see FilterValue
     */
    public AtomicFilter(final FilterOperator op, final FilterValue value1, final FilterValue value2) {
        // `matches` calls `getValue` on both operands whenever `op` is non-null, so a binary
        // filter needs two non-null operands.
        this.op = op;
        this.value1 = value1;
        this.value2 = value2;
        this.ref = null;
    }

    /**
     * Returns The operator of the binary filter, or <code>null</code> for an unary filter.
     * @return Returns the operator.
     */
    public FilterOperator getOp() {
        return op;
    }

    /**
     * Returns the first operand of this binary filter, or <code>null</code> for an unary filter.
     * @return Returns the first operand or <code>null</code>.
     */
    public FilterValue getValue1() {
        return value1;
    }

    /**
     * Returns the second operand of this binary filter, or <code>null</code> for an unary filter.
     *
     * @return Returns the second operand or <code>null</code>.
     */
    public FilterValue getValue2() {
        return value2;
    }

    /**
     * Returns the property name of the unary form, or null for a binary filter.
     */
    public String getRef() {
        return ref;
    }

    /**
     * Helper method that returns the type of a property
     *
     * @param e1
     *            The property
     * @return A contained type. In case of an Inner node, Tree is returned instead.
     */
    private Type getType(final Tree e1) {
        // The checks run in a fixed order and the first that holds wins, so a tree that answers
        // true to several predicates gets the earliest type.
        Type result = null;
        if (e1.isBoolean()) {
            result = Type.Boolean;
        } else if (e1.isByte()) {
            result = Type.Byte;
        } else if (e1.isShort()) {
            result = Type.Short;
        } else if (e1.isInt()) {
            result = Type.Int;
        } else if (e1.isLong()) {
            result = Type.Long;
        } else if (e1.isFloat()) {
            result = Type.Float;
        } else if (e1.isDouble()) {
            result = Type.Double;
        } else if (e1.isChar()) {
            result = Type.Char;
        } else if (e1.isString()) {
            result = Type.String;
        } else if (e1.isSymbol() && !new LeafNode("null").equals(e1)) {
            result = Type.Symbol;
        } else {
            // Inner nodes and any leaf not matched above end up as Tree.
            result = Type.Tree;
        }

        return result;
    }

    /**
     * Helper method that returns the most specific type that two properties can be coerced.
     *
     * @param e1
     *            The first property
     * @param e2
     *            The second property
     * @return The coercion type or <code>null</code> if no such type exists.
     */
    private Type getBestType(final Tree e1, final Tree e2) {
        Type t1 = getType(e1);
        Type t2 = getType(e2);

        // Equal types are the only way two Boolean, Char, String, Symbol or Tree operands get a
        // common type.
        if (t1 == t2) {
            return t1;
        }

        // Mixing a non-numeric type with anything else yields null; for example, String against
        // Int makes `matches` throw `FilterException`.
        if (t1 == Type.Boolean || t1 == Type.Char || t1 == Type.String || t1 == Type.Symbol || t1 == Type.Tree
                || t2 == Type.Boolean || t2 == Type.Char || t2 == Type.String || t2 == Type.Symbol || t2 == Type.Tree) {
            // no coercion possible
            return null;
        }
        // numeric types are ordered from narrowest to widest, so the
        // higher ordinal is the common type.
        int o1 = t1.ordinal();
        int o2 = t2.ordinal();
        // For example, Short (ordinal 1) and Long (ordinal 3) give max 3, so Long is returned and
        // both operands are later read with `getAsLong`.
        int max = Math.max(o1, o2);
        // The types differ at this point, so the ordinals differ and exactly one of the two
        // returns applies.
        if (max == o1) {
            return t1;
        }
        return t2;
    }

    @Override
    public List<Filter> getSubFilters() {
        // An atomic filter is a leaf of the filter tree and returns null instead of an empty list,
        // so callers walking sub-filters must check for null.
        return null;
    }

    @Override
    public boolean matches(final PropertySource eventData, final Map<String, Map<String, Tree>> worldstate) throws FilterException {
        // In the unary form no operand is evaluated; only the event data is asked whether it has
        // the property.
        if (op == null) {
            // is unary filter
            return ref == null || eventData.hasProperty(ref);
        }

        // Both operands are resolved before the operator is examined, so `getValue` runs for every
        // operator.
        Tree e1 = value1.getValue(eventData, worldstate);
        Tree e2 = value2.getValue(eventData, worldstate);

        // A missing operand makes the filter false for every operator, including the negated ones
        // `NOT_IDENTICAL`, `NOT_MATCH` and `NOT_ELEMENT_OF`.
        if (e1 == null || e2 == null) {
            return false;
        }

        // The identity, pattern and membership operators work on the raw trees and bypass
        // `getBestType`, so operands of incompatible types never raise the type error here.
        if (op == FilterOperator.IDENTICAL) {
            return e1.equals(e2);
        } else if (op == FilterOperator.NOT_IDENTICAL) {
            return !e1.equals(e2);
        } else if (op == FilterOperator.MATCH) {
            return e1.matchPattern(e2);
        } else if (op == FilterOperator.NOT_MATCH) {
            return !e1.matchPattern(e2);
        } else if (op == FilterOperator.ELEMENT_OF || op == FilterOperator.NOT_ELEMENT_OF) {
            // e1 element of e2
            if (e2 instanceof LeafNode) {
                // Membership needs a container as the second operand; a single leaf is rejected
                // instead of being treated as a one-element set.
                throw new FilterException("Second argument [" + value2 + ", value " + e2 + "] is a LeafNode, not an InnerNode for operator " + op);
            }

            // Any non-leaf tree is cast to `InnerNode` and its children are iterated in order.
            for (Tree t : (InnerNode) e2) {
                if (e1.equals(t)) {
                    // The first equal child decides the result: true for `ELEMENT_OF`, false for
                    // `NOT_ELEMENT_OF`.
                    return (op == FilterOperator.ELEMENT_OF);
                }
            }
            // Reached when no child equals `e1`, including for an empty inner node, so
            // `ELEMENT_OF` gives false and `NOT_ELEMENT_OF` gives true.
            return (op == FilterOperator.NOT_ELEMENT_OF);
        }

        // The remaining operators (equality and ordering) need both operands read as one common
        // type.
        Type t = getBestType(e1, e2);

        if (t == null) {
            // `getType` is called again only to name each side's type in the message.
            throw new FilterException("Type " + getType(e1) + " of first argument [" + value1 + ", value " + e1 + "] is not compatible with Type "
                    + getType(e2) + " of second argument [" + value2 + ", value " + e2 + "]");
        }

        try {
            switch (t) {
                case Tree:
                    // Tree operands support only equality, decided by `Tree.equals`; ordering
                    // operators throw.
                    if (op == FilterOperator.EQUAL || op == FilterOperator.NOT_EQUAL) {
                        // Comparing against (op == EQUAL) covers both operators. For `NOT_EQUAL`,
                        // equal trees give true == false, which is false.
                        return e1.equals(e2) == (op == FilterOperator.EQUAL);
                    }
                    throw new FilterException("Tree operands are not applicable for operator " + op);
                case Boolean:
                    boolean b1 = e1.getAsBoolean();
                    boolean b2 = e2.getAsBoolean();
                    return evaluate_boolean(b1, b2);
                case Char:
                    char c1 = e1.getAsChar();
                    char c2 = e2.getAsChar();
                    return evaluate_char(c1, c2);
                case String:
                    String s1 = e1.getAsString();
                    String s2 = e2.getAsString();
                    return evaluate_String(s1, s2);
                case Symbol:
                    String sy1 = e1.getAsSymbol();
                    String sy2 = e2.getAsSymbol();
                    return evaluate_symbol(sy1, sy2);
                // Each numeric case reads both operands with the getter of the common type, so a
                // Short and an Int are both read through `getAsInt`.
                case Byte:
                    byte by1 = e1.getAsByte();
                    byte by2 = e2.getAsByte();
                    return evaluate_byte(by1, by2);
                case Short:
                    short sh1 = e1.getAsShort();
                    short sh2 = e2.getAsShort();
                    return evaluate_short(sh1, sh2);
                case Int:
                    int i1 = e1.getAsInt();
                    int i2 = e2.getAsInt();
                    return evaluate_int(i1, i2);
                case Long:
                    long l1 = e1.getAsLong();
                    long l2 = e2.getAsLong();
                    return evaluate_long(l1, l2);
                case Float:
                    float f1 = e1.getAsFloat();
                    float f2 = e2.getAsFloat();
                    return evaluate_float(f1, f2);
                case Double:
                    double d1 = e1.getAsDouble();
                    double d2 = e2.getAsDouble();
                    return evaluate_double(d1, d2);
            }
        } catch (DeserializableException de1) {
            // Any `DeserializableException` raised by the `getAs` getters surfaces as a
            // `FilterException` that keeps the original as its cause.
            throw new FilterException("Unexpected deserialize exception ", de1);
        }

        return false;
    }

    /**
     * Chars are compared by UTF-16 code unit value, so 'a' (97) is greater than 'B' (66).
     */
    private boolean evaluate_char(final char c1, final char c2) throws FilterException {
        switch (op) {
            case EQUAL:
                return (c1 == c2);
            case NOT_EQUAL:
                return (c1 != c2);
            case GREATER:
                return (c1 > c2);
            case GREATER_EQUAL:
                return (c1 >= c2);
            case LESS:
                return (c1 < c2);
            case LESS_EQUAL:
                return (c1 <= c2);
            default:
        }
        throw new FilterException("Boolean operands are not applicable for operator " + op);
    }

    /**
     * Booleans have no ordering, so only `EQUAL` and `NOT_EQUAL` return a value.
     */
    private boolean evaluate_boolean(final boolean b1, final boolean b2) throws FilterException {
        switch (op) {
            case EQUAL:
                return (b1 == b2);
            case NOT_EQUAL:
                return (b1 != b2);
            default:
        }
        throw new FilterException("Boolean operands are not applicable for operator " + op);
    }

    /**
     * Ordering uses `String.compareTo`, which compares UTF-16 code units lexicographically, so "Z"
     * < "a" and "10" < "9".
     */
    private boolean evaluate_String(final String s1, final String s2) throws FilterException {
        switch (op) {
            case EQUAL:
                return s1.equals(s2);
            case NOT_EQUAL:
                return !s1.equals(s2);
            case GREATER:
                return (s1.compareTo(s2) > 0);
            case GREATER_EQUAL:
                return (s1.compareTo(s2) >= 0);
            case LESS:
                return (s1.compareTo(s2) < 0);
            case LESS_EQUAL:
                return (s1.compareTo(s2) <= 0);
            default:
        }
        throw new FilterException("Boolean operands are not applicable for operator " + op);
    }

    /**
     * Unlike strings, symbols support only equality and inequality; ordering operators reach the
     * throw.
     */
    private boolean evaluate_symbol(final String s1, final String s2) throws FilterException {
        switch (op) {
            case EQUAL:
                return s1.equals(s2);
            case NOT_EQUAL:
                return !s1.equals(s2);
            default:
        }
        throw new FilterException("Boolean operands are not applicable for operator " + op);
    }

    /**
     * Bytes are promoted to int for comparison, so signed values apply: -1 is less than 1.
     */
    private boolean evaluate_byte(final byte v1, final byte v2) throws FilterException {
        switch (op) {
            case EQUAL:
                return (v1 == v2);
            case NOT_EQUAL:
                return (v1 != v2);
            case GREATER:
                return (v1 > v2);
            case GREATER_EQUAL:
                return (v1 >= v2);
            case LESS:
                return (v1 < v2);
            case LESS_EQUAL:
                return (v1 <= v2);
            default:
        }
        throw new FilterException("Boolean operands are not applicable for operator " + op);
    }

    /**
     * Shorts compare as signed values after promotion to int, just as bytes do.
     */
    private boolean evaluate_short(final short v1, final short v2) throws FilterException {
        switch (op) {
            case EQUAL:
                return (v1 == v2);
            case NOT_EQUAL:
                return (v1 != v2);
            case GREATER:
                return (v1 > v2);
            case GREATER_EQUAL:
                return (v1 >= v2);
            case LESS:
                return (v1 < v2);
            case LESS_EQUAL:
                return (v1 <= v2);
            default:
        }
        throw new FilterException("Boolean operands are not applicable for operator " + op);
    }

    /**
     * Used when both operands are Int, or when the wider of two numeric types is Int.
     */
    private boolean evaluate_int(final int v1, final int v2) throws FilterException {
        switch (op) {
        //@formatter:off
            case EQUAL: return (v1 == v2); 
            case NOT_EQUAL: return (v1 != v2); 
            case GREATER: return (v1 > v2); 
            case GREATER_EQUAL: return (v1 >= v2); 
            case LESS: return (v1 < v2); 
            case LESS_EQUAL: return (v1 <= v2);
            //@formatter:on

            default:
        }
        throw new FilterException("Boolean operands are not applicable for operator " + op);
    }

    /**
     * Used when Long is the widest numeric type, so narrower operands are read as long before
     * comparing.
     */
    private boolean evaluate_long(final long v1, final long v2) throws FilterException {
        switch (op) {
        //@formatter:off
            case EQUAL: return (v1 == v2); 
            case NOT_EQUAL: return (v1 != v2);
            case GREATER: return (v1 > v2);   
            case GREATER_EQUAL: return (v1 >= v2);
            case LESS: return (v1 < v2); 
            case LESS_EQUAL: return (v1 <= v2); 
            //@formatter:on
            default:
        }
        throw new FilterException("Boolean operands are not applicable for operator " + op);
    }

    /**
     * Follows IEEE comparison rules: if either value is NaN, every operator returns false except
     * `NOT_EQUAL`, which returns true; 0.0f equals -0.0f.
     */
    private boolean evaluate_float(final float v1, final float v2) throws FilterException {
        switch (op) {
        //@formatter:off
            case EQUAL: return (v1 == v2); 
            case NOT_EQUAL: return (v1 != v2); 
            case GREATER: return (v1 > v2); 
            case GREATER_EQUAL: return (v1 >= v2); 
            case LESS: return (v1 < v2); 
            case LESS_EQUAL: return (v1 <= v2); 
            //@formatter:on
            default:
        }
        throw new FilterException("Boolean operands are not applicable for operator " + op);
    }

    /**
     * Same NaN and signed-zero behaviour as the float version; chosen whenever Double is one of
     * the two numeric types.
     */
    private boolean evaluate_double(final double v1, final double v2) throws FilterException {
        switch (op) {
        //@formatter:off
            case EQUAL: return (v1 == v2);    
            case NOT_EQUAL: return (v1 != v2);
            case GREATER: return (v1 > v2); 
            case GREATER_EQUAL: return (v1 >= v2);
            case LESS: return (v1 < v2);   
            case LESS_EQUAL: return (v1 <= v2);
            //@formatter:on
            default:
        }
        throw new FilterException("Boolean operands are not applicable for operator " + op);
    }

    @Override
    public int hashCode() {
        // Combines the same four fields that `equals` compares, with null counted as 0, so equal
        // filters get equal hash codes.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((op == null) ? 0 : op.hashCode());
        result = prime * result + ((ref == null) ? 0 : ref.hashCode());
        result = prime * result + ((value1 == null) ? 0 : value1.hashCode());
        result = prime * result + ((value2 == null) ? 0 : value2.hashCode());
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // The `instanceof` test means an instance of a subclass with equal fields also compares
        // equal.
        if (!(obj instanceof AtomicFilter)) {
            return false;
        }
        AtomicFilter other = (AtomicFilter) obj;
        // The operator is compared by reference, which is correct for enum constants and also
        // matches two null operators.
        if (op != other.op) {
            return false;
        }
        if (ref == null) {
            if (other.ref != null) {
                return false;
            }
        } else if (!ref.equals(other.ref)) {
            return false;
        }
        if (value1 == null) {
            if (other.value1 != null) {
                return false;
            }
        } else if (!value1.equals(other.value1)) {
            return false;
        }
        if (value2 == null) {
            if (other.value2 != null) {
                return false;
            }
        } else if (!value2.equals(other.value2)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Unary filters print "EXISTS <name>" or EMPTY; binary filters join the operand and
        // operator strings with spaces.
        if (op == null) {
            // is unary filter
            if (ref != null) {
                return "EXISTS " + ref;
            } else {
                return "EMPTY";
            }
        } else {
            // is binary filter
            return value1 + " " + op + " " + value2;
        }
    }

}
