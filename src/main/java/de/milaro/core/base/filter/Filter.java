package de.milaro.core.base.filter;

import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.base.annotation.TypeName;
import de.milaro.core.base.event.Event;
import de.milaro.core.base.exception.FilterException;
import de.milaro.core.base.filter.impl.AtomicFilter;
import de.milaro.core.base.filter.impl.CompoundFilter;
import de.milaro.core.base.filter.impl.EmptyFilter;
import de.milaro.core.base.filter.operator.BooleanOperator;
import de.milaro.core.base.filter.operator.FilterOperator;
import de.milaro.core.base.filter.sources.ObjectPropertySource;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@TypeName("filter")
public abstract class Filter {

    /** The empty filter. */
    public static final Filter EMPTY = new EmptyFilter();

    // factory methods for various type of compare filters, which can in turn be combined by boolean operators

    /**
     *
     * Factory method for an atomic compare filter specified by two expression values connected via a given operator.
     *
     * @param op
     *            a filter operator.
     * @param key1
     *            a key value identifying a value contained in an event to evaluate.
     * @param key2
     *            a key value identifying a value contained in an event to evaluate.
     * @return an atomic compare filter.
     */
    public static Filter compare(FilterOperator op, String key1, String key2) {
        return new AtomicFilter(op, new FilterValue(key1), new FilterValue(key2));
    }

    /**
     *
     * Factory method for an atomic compare filter specified by two expression values connected via a given operator.
     *
     * @param op
     *            a filter operator.
     * @param key1
     *            a key value identifying a value contained in an event to evaluate.
     * @param value2
     *            an expression
     * @return an atomic compare filter.
     */
    public static Filter compare(FilterOperator op, String key1, Tree value2) {
        return new AtomicFilter(op, new FilterValue(key1), new FilterValue(value2));
    }

    /**
     *
     * Factory method for an atomic compare filter specified by two expression values connected via a given operator.
     *
     * @param op
     *            a filter operator.
     * @param value1
     *            an expression
     * @param key2
     *            a key value identifying a value contained in an event to evaluate.
     * @return an atomic compare filter.
     */
    public static Filter compare(FilterOperator op, Tree value1, String key2) {
        return new AtomicFilter(op, new FilterValue(value1), new FilterValue(key2));
    }

    /**
     *
     * Factory method for an atomic compare filter specified by two expression values connected via a given operator.
     *
     * @param op
     *            a filter operator.
     * @param value1
     *            an expression
     * @param value2
     *            an expression
     * @return an atomic compare filter.
     */
    public static Filter compare(FilterOperator op, Tree value1, Tree value2) {
        return new AtomicFilter(op, new FilterValue(value1), new FilterValue(value2));
    }

    /**
     * <p>
     *
     * Factory method for an atomic compare filter specified by two values connected via a given operator.
     * The first value is taken from the event, the second from the world state identified by the given ID.
     * </p>
     *
     * <p>
     *
     * IDs point to the world state of a specific device, e.g. $x@dev may point to the entry 'x' within
     * the world state of the device "dev".
     * </p>
     *
     * @param op
     *            a filter operator.
     * @param key1
     *            a key value identifying a value contained in an event to evaluate.
     * @param key2
     *            a key value identifying a value contained in the world state to evaluate.
     * @param id2
     *            the ID of the world state to be considered.
     * @return an atomic compare filter.
     */
    public static Filter compare1(FilterOperator op, String key1, String key2, String id2) {
        return new AtomicFilter(op, new FilterValue(key1), new FilterValue(id2, key2));
    }

    public static Filter compare2(FilterOperator op, Tree value1, String key2, String id2) {
        return new AtomicFilter(op, new FilterValue(value1), new FilterValue(id2, key2));
    }

    public static Filter compare3(FilterOperator op, String key1, String id1, String key2) {
        return new AtomicFilter(op, new FilterValue(id1, key1), new FilterValue(key2));
    }

    public static Filter compare4(FilterOperator op, String key1, String id1, Tree value2) {
        return new AtomicFilter(op, new FilterValue(id1, key1), new FilterValue(value2));
    }

    public static Filter compare5(FilterOperator op, String key1, String id1, String key2, String id2) {
        return new AtomicFilter(op, new FilterValue(id1, key1), new FilterValue(id2, key2));
    }

    public static Tree getValueForKey(Filter filter, String key) {

        // take care of nested filters
        ArrayList<Filter> pending = new ArrayList<>();
        pending.add(filter);

        while (!pending.isEmpty()) {
            Filter current = pending.remove(pending.size() - 1);

            if (current instanceof AtomicFilter) {
                AtomicFilter atomic = (AtomicFilter) current;
                if (atomic.getValue1() != null && atomic.getValue2() != null) {
                    if (key.equals(atomic.getValue1().getKey())) {
                        return atomic.getValue2().getExp();
                    } else if (key.equals(atomic.getValue2().getKey())) {
                        return atomic.getValue1().getExp();
                    }
                }
            } else {
                List<Filter> subFilter = current.getSubFilters();
                if (subFilter != null)
                    pending.addAll(subFilter);
            }
        }

        return null;
    }

    /**
     * <p>
     *
     * Factory method for a existence filter, which only indicates whether a specific key is part of the event
     * properties or not.
     *
     * <p>
     *
     * This filter will be evaluated to true, if the key is part of the event's properties. Otherwise, the filter is
     * evaluated to false.
     *
     * @param key
     *            the key indicating the key to be part of event properties of not.
     * @return a atomic filter which only evaluates whether a key is in the event's properties or not.
     */
    public static Filter keyExists(String key) {
        return new AtomicFilter(key);
    }

    // factory methods for various type of composite filters, which perform boolean operations
    // (AND, OR, XOR, NOT, IMPLIES, IFF) on sub filters

    /**
     * Factory method for an negated filter. The sub filter will be negated.
     *
     * @param f
     *            a filter to be negated.
     * @return the resulting filter.
     */
    public static Filter negate(Filter f) {
        return new CompoundFilter(f);
    }

    /**
     * Factory method for a conjunction of arbitrary many filters via AND.
     *
     * @param filter1
     *            a mandatory filter.
     * @param filters
     *            optional further filters.
     * @return a conjunction of arbitrary many filters via AND.
     */
    public static Filter conjunction(Filter filter1, Filter... filters) {
        return multiFilter(BooleanOperator.AND, filter1, filters);
    }

    /**
     * Factory method for a disjunction of arbitrary many filters via OR.
     *
     * @param filter1
     *            a mandatory filter.
     * @param filters
     *            optional further filters.
     * @return a disjunction of arbitrary many filters via OR.
     */
    public static Filter disjunction(Filter filter1, Filter... filters) {
        return multiFilter(BooleanOperator.OR, filter1, filters);
    }

    /**
     * Factory method for an disjunction of arbitrary many filters via XOR.
     *
     * @param filter1
     *            a mandatory filter.
     * @param filters
     *            optional further filters.
     * @return an (exclusive) disjunction of arbitrary many filters via XOR.
     */
    public static Filter exDisjunction(Filter filter1, Filter... filters) {
        return multiFilter(BooleanOperator.XOR, filter1, filters);
    }

    /**
     * Factory method for an implication of arbitrary many filters via IMPLIES.
     *
     * @param filter1
     *            a mandatory filter.
     * @param filters
     *            optional further filters.
     * @return an implication of arbitrary many filters via IMPLIES.
     */
    public static Filter implication(Filter filter1, Filter... filters) {
        return multiFilter(BooleanOperator.IMPLIES, filter1, filters);
    }

    /**
     * Factory method for an double-sided equivalence of arbitrary many filters via IFF.
     *
     * @param filter1
     *            a mandatory filter.
     * @param filters
     *            optional further filters.
     * @return an double-sided equivalence of arbitrary many filters via IFF.
     */
    public static Filter equivalence(Filter filter1, Filter... filters) {
        return multiFilter(BooleanOperator.IFF, filter1, filters);
    }

    /**
     * Factory method for an multi filter of arbitrary many filters via the same boolean operation.
     * The convention is used that
     * a op b op c = ((a op b) op c).
     *
     * @param op
     *            the boolean operator combining the filters.
     * @param filter1
     *            a mandatory filter.
     * @param filters
     *            optional further filters.
     * @return an boolean of arbitrary many filters via the boolean operator.
     */
    private static Filter multiFilter(BooleanOperator op, Filter filter1, Filter... filters) {
        if (filters == null || filters.length == 0)
            return filter1;

        Filter result = new CompoundFilter(op, filter1, filters[0]);
        for (int i = 1; i < filters.length; i++)
            result = new CompoundFilter(op, result, filters[i]);

        return result;
    }

    @Override
    public abstract boolean equals(Object obj);

    @Override
    public abstract int hashCode();

    /**
     * Returns a list of sub filter elements if existing. Note that sub filters also may have sub filters.
     *
     *
     * @return a list of sub filters if existing; null otherwise
     */
    public abstract List<Filter> getSubFilters();

    /**
     * <p>Checks whether the filter matches the given data.
     * Values are retrieved from the given PropertySource or, for values bound to an ID,
     * from the world state of that ID.</p>
     *
     * @param properties
     *            data source from which filter values are retrieved.
     * @param worldstate
     *            the world states to be used, keyed by ID; may be null.
     * @return the truth value of the filter evaluated with the given data source.
     * @throws FilterException
     *          thrown if the filter could not be evaluated.
     */
    public abstract boolean matches(PropertySource properties, Map<String, Map<String, Tree>> worldstate) throws FilterException;

    /**
     * <p>
     * Checks whether the filter matches the given event sent by the given sender.
     * No world state is used for the evaluation.
     * </p>
     *
     * @param event    the event whose properties are checked
     * @param senderID the sender of the event
     * @return the truth value of the filter evaluated with the given source.
     * @throws FilterException thrown if the filter could not be evaluated.
     */
    public boolean matchesEvent(Event event, String senderID) throws FilterException {
        return matches(new ObjectPropertySource(event, senderID), null);
    }
}
