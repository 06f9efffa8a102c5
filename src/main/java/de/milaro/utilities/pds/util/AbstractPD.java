package de.milaro.utilities.pds.util;

import de.milaro.utilities.pds.PD;

import java.util.ArrayList;
import java.util.List;

/**
 * abstract implementation of the {@link PD} that only implements {@link PD#sample(int)},
 * i.e., by calling sample() number times
 *
 * @param <V> domain type of the PD
 */
public abstract class AbstractPD<V> implements PD<V> {

	@Override
	public List<V> sample(int number) {
		List<V> ret = new ArrayList<V>(number);
		for (int i = 0; i < number; i++)
			ret.add( sample() );
		return ret;
	}

}
