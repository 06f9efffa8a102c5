package de.milaro.core.gbi.merger;

import de.milaro.core.gbi.Merger;
import de.milaro.core.gbi.exception.InconsistentGoalException;

/**
 * Identity merger which returns the first value, but throws an
 * exception if two values are not equal.
 *
 */
public class IdentityMerger implements Merger {
	@Override
	public Object merge(Object... values) throws InconsistentGoalException {
		if(values.length == 0)
			return null;
		// Every value is compared against the first one, and null matches only null. An empty
		// input yields null.
		for(int i=1; i<values.length; i++)
			if(!isEqual(values[0], values[i]))
				throw new InconsistentGoalException("IdentityMerger: two goals with different values " + values[0] + " and " + values[i] + " found");
		return values[0];
	}

	private static boolean isEqual(Object o1, Object o2) {
		return o1 == null ? o2 == null : o1.equals(o2);
	}
}
