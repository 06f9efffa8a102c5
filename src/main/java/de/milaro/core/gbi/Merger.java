package de.milaro.core.gbi;

import de.milaro.core.gbi.exception.InconsistentGoalException;

/**
 * Describes a function that accepts an unspecified number of values and has to
 * generate a new result value for the given values which is still within the
 * values' definition domain
 * 
 * 
 */
public interface Merger {

    /**
     * This method accepts an unspecified number of values and must return a
     * new result value for the given values which is still within the values'
     * definition domain. Oviously, it is required to have the given values as
     * special cases for the return value (e.g. <code>max</code>).
     * 
     * @param values
     *            the values to be merged
     * 
     * @return the new result
     * 
     * @throws InconsistentGoalException
     *             iff the given values can not be merged
     */
    public Object merge(Object... values) throws InconsistentGoalException;
}
