package de.milaro.core.base.filter.impl;

import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.base.annotation.TypeName;
import de.milaro.core.base.exception.FilterException;
import de.milaro.core.base.filter.Filter;
import de.milaro.core.base.filter.PropertySource;
import de.milaro.core.base.filter.operator.BooleanOperator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Filter which implements a negation of another filter or a boolean combination of two other filters,
 * i.e. AND, OR, XOR, IMPLIES, IFF
 *
 */
@TypeName("filter-compound")
public class CompoundFilter extends Filter {
    private final BooleanOperator op;

    private final Filter filter1;

    private final Filter filter2;

    /**
     * creates an unary meta filter with the specified sub filter.
     *
     * @see #CompoundFilter(BooleanOperator, Filter, Filter)
     */
    public CompoundFilter(final Filter f) {
        this.op = null;
        // The single-argument form is the negation of f; filter2 stays null.
        this.filter1 = f;
        this.filter2 = null;
    }

    /**
     * creates a binary meta filter which combines the output of two sub filter with the specified binary operator.
     *
     * @param op
     *            operator (or <code>null</code> for an unary filter)
     * @param f1
     *            filter 1
     * @param f2
     *            filter 2
     * @see #CompoundFilter(Filter)
     */
    public CompoundFilter(final BooleanOperator op, final Filter f1, final Filter f2) {
        this.op = op;
        this.filter1 = f1;
        this.filter2 = f2;

        // an unary filter needs exactly the first sub filter
        if (op == null && (f1 == null || f2 != null)) {
            throw new IllegalArgumentException("invalid arguments");
        }
    }

    /**
     * returns the first filter
     *
     * @return the first sub-filter
     */
    public Filter getFilter1() {
        return filter1;
    }

    /**
     * returns the second filter
     *
     * @return the second sub-filter
     */
    public Filter getFilter2() {
        return filter2;
    }

    /**
     * returns the binary operator
     *
     * @return the binary operator
     */
    public BooleanOperator getOp() {
        return op;
    }

    @Override
    public List<Filter> getSubFilters() {
        // The list holds one entry for a negation and two for a binary combination.
        List<Filter> result = new ArrayList<Filter>(2);

        if (filter1 != null) {
            result.add(filter1);
        }

        if (filter2 != null) {
            result.add(filter2);
        }

        return result;
    }

    @Override
    public boolean matches(final PropertySource eventData, final Map<String, Map<String, Tree>> worldstate) throws FilterException {
        // A null operator means logical negation of filter1.
        if (op == null) {
            // is unary filter
            return !filter1.matches(eventData, worldstate);
        } else {
            switch (op) {
                case AND:
                    // AND and OR short-circuit, so filter2 is not evaluated, and cannot throw,
                    // once filter1 decides the result.
                    return filter1.matches(eventData, worldstate) && filter2.matches(eventData, worldstate);

                case OR:
                    return filter1.matches(eventData, worldstate) || filter2.matches(eventData, worldstate);

                case XOR:
                    // XOR and IFF always evaluate both sub filters.
                    return filter1.matches(eventData, worldstate) ^ filter2.matches(eventData, worldstate);

                case IMPLIES:
                    // Short-circuits: when filter1 does not match, filter2 is never evaluated.
                    return (!filter1.matches(eventData, worldstate)) || filter2.matches(eventData, worldstate);

                case IFF:
                    return filter1.matches(eventData, worldstate) == filter2.matches(eventData, worldstate);

                default:
                    // Reached only for a BooleanOperator constant that is not listed above.
                    throw new FilterException("Unknown operator " + op);
            }
        }
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == null) {
            return false;
        }

        if (!(obj instanceof CompoundFilter)) {
            return false;
        }

        CompoundFilter o = (CompoundFilter) obj;

        if (o.op == null) {
            if (this.op != null) {
                return false;
            }

            // filter2 need not be compared, because it is always null for a unary filter.
            return o.filter1.equals(this.filter1);
        }

        return o.op.equals(this.op) && o.filter1.equals(this.filter1) && o.filter2.equals(this.filter2);
    }

    @Override
    public int hashCode() {
        if (op == null) {
            return filter1.hashCode();
        } else {
            // The sum ignores operand order, so swapped operands share a hash while equals still
            // tells them apart.
            return op.hashCode() + filter1.hashCode() + filter2.hashCode();
        }
    }

    @Override
    public String toString() {
        if (op == null) {
            return "!" + filter1;
        } else {
            // Parentheses keep nested binary filters unambiguous when printed.
            return "(" + filter1 + " " + op + " " + filter2 + ")";
        }
    }

}
