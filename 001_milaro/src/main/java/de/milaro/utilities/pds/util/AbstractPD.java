package de.milaro.utilities.pds.util;

import de.milaro.utilities.pds.PD;

import java.util.ArrayList;
import java.util.List;

/**
 * abstract implementation of the {@link PD} that only implements {@link PD#sample(int)} in a dummy way,
 * i.e., by calling sample() one time
 *
 * @param <V> domain type of the PD
 */
public abstract class AbstractPD<V> implements PD<V> {

	@Override
	public List<V> sample(int number) {
		// Always one element; number only sizes the list, and a negative number throws.
		List<V> ret = new ArrayList<V>(number);
		ret.add( sample() );
		return ret;
	}

}
