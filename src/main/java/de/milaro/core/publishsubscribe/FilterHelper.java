package de.milaro.core.publishsubscribe;

import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.base.filter.Filter;
import de.milaro.core.base.filter.FilterValue;
import de.milaro.core.base.filter.impl.AtomicFilter;
import de.milaro.core.base.filter.impl.CompoundFilter;
import de.milaro.core.base.filter.operator.BooleanOperator;
import de.milaro.core.base.filter.operator.FilterOperator;
import de.milaro.core.base.type.Pair;

import java.util.HashMap;

/**
 * Class for evaluation of filters for the worldstate.
 */
class FilterHelper {

    /**
     * The result of the extraction of Filters for worldstate keys:
     * <li>the filter leafes for the worldstate keys
     */
    static class ExtractResult {

        /**
         * The filter leafes for the worldstate keys: Filters of worldstate keys to <code>(deviceID, key)</code>.
         */
        HashMap<Filter, Pair<String, String>> worldstateFilter = new HashMap<Filter, Pair<String, String>>();
    }

    /**
     * Extracts worldstate keys from the given Filter-tree.
     * 
     * @param filter The Filter-tree.
     * @return The extracted worldstate keys.
     */
    static ExtractResult extractWorldstateFilter(Filter filter) {
        ExtractResult result = new ExtractResult();
        // A null filter contributes no worldstate keys, so callers get an empty result instead of
        // an exception.
        if (filter == null) return result;

        // An atomic filter without an operator carries no value operands and adds nothing; a
        // filter built in addFromFilterValue from a bare key is of this kind.
        if (filter instanceof AtomicFilter) {
            AtomicFilter f = (AtomicFilter) filter;
            if (f.getOp() != null) {
                addFromFilterValue(f.getValue1(), result);
                addFromFilterValue(f.getValue2(), result);
            }
            return result;
        }
        // Other filters that are not compound (e.g. Filter.EMPTY) carry no worldstate keys.
        if (!(filter instanceof CompoundFilter)) return result;
        CompoundFilter f = (CompoundFilter) filter;
        // A compound without an operator wraps only its first filter, so the second is not
        // searched.
        if (f.getOp() == null) return extractWorldstateFilter(f.getFilter1());
        ExtractResult result1 = extractWorldstateFilter(f.getFilter1());
        ExtractResult result2 = extractWorldstateFilter(f.getFilter2());

        // Entries from the second branch replace equal filter keys taken from the first.
        result.worldstateFilter.putAll(result1.worldstateFilter);
        result.worldstateFilter.putAll(result2.worldstateFilter);

        return result;
    }

    /**
     * Adds a worldstate key to the given result.
     * 
     * @param value The worldstate key.
     * @param result The result to add the worldstate key to.
     */
    private static void addFromFilterValue(FilterValue value, ExtractResult result) {
        // A value without a device ID refers to no worldstate entry and is skipped.
        if (value.getId() == null) return;
        // For example, ID "lamp1" and key "power" give the pair (lamp1, power) and the filter
        // AND(:sender = "lamp1", power).
        Pair<String, String> pair = new Pair<String, String>(value.getId(), value.getKey());
        // create a filter with the same semantics as the original filter: accept only if the sender is equal
        Filter sender =
                new AtomicFilter(FilterOperator.EQUAL, new FilterValue(":sender"),
                        new FilterValue(Tree.fromObject(pair.getFirst())));
        Filter key = new AtomicFilter(pair.getSecond());
        Filter filter = new CompoundFilter(BooleanOperator.AND, sender, key);
        result.worldstateFilter.put(filter, pair);
    }

    /**
     * Static helper only; not instantiable.
     */
    private FilterHelper() {

    }

}
