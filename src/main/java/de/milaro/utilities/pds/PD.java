package de.milaro.utilities.pds;

import de.milaro.core.base.type.Pair;

import java.util.List;

/**
 * Distribution over values of type V, offering sampling, density lookup and modes. Implementations
 * may refuse sampling; NormalPDF throws when it was built without a random number generator.
 */
public interface PD<V> {

	/**
	 * Samples the probability density function.
	 *
	 * @return some value distributed accordingly to this density function
	 */
	public V sample();

	/**
	 * Samples the probability density function.
	 * 
	 * @param num
	 *            number of samples to draw
	 * @return a list of values distributed according to this density function
	 */
	public List<V> sample(int num);

	/**
	 * Returns the probability density value for the specified value
	 * 
	 * @param value
	 *            a value to get probability density for
	 * @return the probability density for the specified value
	 */
	public double getP(V value);

	/**
	 * Returns all 'interesting' peaks of the probability density function.
	 * 
	 * List is sorted in descending order after likelihood.
	 */
	public List<Pair<V, Double>> getModes();

}
