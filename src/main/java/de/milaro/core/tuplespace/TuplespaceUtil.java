package de.milaro.core.tuplespace;

import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.base.filter.Filter;
import de.milaro.core.base.filter.FilterValue;
import de.milaro.core.base.filter.impl.AtomicFilter;
import de.milaro.core.base.filter.impl.CompoundFilter;
import de.milaro.core.base.filter.operator.FilterOperator;

/**
 * Various Utility methods e.g. for creating special {@link Filter}s.
 */
public class TuplespaceUtil {

	/**
	 * Method to generate a notification filter on a pattern and the given {@link Command}.
	 * 
	 * @param pattern
	 *            the pattern for tree-matching notifications match this pattern
	 * @param command
	 *            type of the notification; pass <code>null</code> to not filter for specific commands
	 * @return generated filter
	 */
	public static Filter generateNotificationFilter(Tree pattern, Command command) {
		// event type filter (only notifications allowed)
		Filter fType = new AtomicFilter(FilterOperator.IDENTICAL, new FilterValue("EventType"), new FilterValue(
				Tree.fromObject(TuplespaceEvent.TYPE.NOTIFICATION, false)));

		// MATCH rather than IDENTICAL, so the pattern applies as a template to the notified tree
		// instead of requiring an equal tree.
		Filter fPat = new AtomicFilter(FilterOperator.MATCH, new FilterValue("Tree"), new FilterValue(pattern));

		// A null command leaves out the command condition, so notifications for any command pass.
		if (command != null) {
			// command type filter
			Filter fCmd = new AtomicFilter(FilterOperator.IDENTICAL, new FilterValue("Command"), new FilterValue(
					Tree.fromObject(command, false)));

			// extractPattern reads the pattern from the top compound's second filter, so keep fPat
			// as the last argument here and below.
			return Filter.conjunction(fType, fCmd, fPat);
		} else {
			return Filter.conjunction(fType, fPat);
		}
	}

	/**
	 * Method to generate a notification filter on a pattern for any command.
	 * 
	 * @param pattern
	 *            the pattern for tree-matching notifications match this pattern
	 * @return generated filter
	 * 
	 */
	public static Filter generateNotificationFilter(Tree pattern) {
		return generateNotificationFilter(pattern, null);
	}

	/**
	 * Method extracts the pattern tree from a given filter.
	 * 
	 * @param f
	 *            the filter to extract from
	 * @return a tree, namely the filter's pattern, or null if no pattern can be extracted
	 */
	public static Tree extractPattern(Filter f) {
		// Filters not built by generateNotificationFilter give null instead of an exception.
		if (!(f instanceof CompoundFilter))
			return null;

		CompoundFilter top = (CompoundFilter) f;

		// now look for pattern (filter2):
		Filter fPat = top.getFilter2();
		if (!(fPat instanceof AtomicFilter))
			return null;

		AtomicFilter pat = (AtomicFilter) fPat;

		// check if filter is from type MATCH
		if (pat.getOp() != FilterOperator.MATCH)
			return null;

		// Only a MATCH on the "Tree" key carries the pattern; other atomic filters are rejected.
		if (!"Tree".equals(pat.getValue1().getKey()))
			return null;

		return pat.getValue2().getExp();
	}

}
