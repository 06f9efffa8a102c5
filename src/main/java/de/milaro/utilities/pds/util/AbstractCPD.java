package de.milaro.utilities.pds.util;

import de.milaro.core.base.event.AbstractObservable;
import de.milaro.utilities.pds.CPD;

import java.util.ArrayList;
import java.util.List;

/**
 * abstract implementation of the {@link CPD} that implements some of the {@link de.milaro.utilities.pds.PD} functionality
 *
 * @param <C> condition type of the CPD
 * @param <V> domain type of the CPD
 */
public abstract class AbstractCPD<C,V> extends AbstractObservable<CPD.Event<C>> implements CPD<C, V> {

	@Override
	public List<V> sample(C condition, int number) {
		List<V> ret = new ArrayList<V>(number);
		for (int i = 0; i < number; i++)
			ret.add( sample(condition) );
		return ret;
	}

	@Override
	public List<V> sample(int number) {
		List<V> ret = new ArrayList<V>(number);
		for (int i = 0; i < number; i++)
			ret.add( sample() );
		return ret;
	}
}
