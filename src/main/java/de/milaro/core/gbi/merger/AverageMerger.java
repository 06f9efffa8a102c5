/*
 * Averages numeric goal values: the sum is built as a double, divided by the count, and cast back
 * to the wrapper type of the first value. Integer types lose the fraction, so Integer 1 and 2 give
 * 1.5 and return Integer 1; Float stays Float and any other Number subtype gets a Double. No
 * values give null, and any non-Number throws.
 */
package de.milaro.core.gbi.merger;

import de.milaro.core.gbi.Merger;
import de.milaro.core.gbi.exception.InconsistentGoalException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AverageMerger implements Merger {
	private static final Logger LOGGER = LogManager.getLogger(AverageMerger.class);
	@Override
	public Object merge(Object... values) throws InconsistentGoalException {
		if(values.length == 0)
			return null;
		double avg = 0;
		for(Object o : values) {
			if(o instanceof Number)
				avg += ((Number)o).doubleValue();
			else
				throw new InconsistentGoalException("AverageMerger: given Object " + o + " is no Number");
		}
		LOGGER.trace("AverageMerger: len = " + values.length + ", sum = " + avg + ", type = " + values[0].getClass());
		avg /= values.length;
		if(values[0] instanceof Byte)
			return (Byte) (byte) avg;
		if(values[0] instanceof Short)
			return (Short) (short) avg;
		if(values[0] instanceof Integer)
			return (Integer) (int) avg;
		if(values[0] instanceof Long)
			return (Long) (long) avg;
		if(values[0] instanceof Float)
			return (Float) (float) avg;
		// defaults to Double, in particular for Double values
		return avg;
	}

}
