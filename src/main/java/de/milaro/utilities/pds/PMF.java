package de.milaro.utilities.pds;

import de.milaro.core.base.type.Pair;

import java.util.List;
import java.util.Map;

/**
 * A probability mass function
 * 
 * 
 * 
 * @param <E>
 */
public interface PMF<E> extends PD<E> {

	/**
	 * @return the domain of this PMF
	 */
	public ImmutableSet<E> getDomain();

	/**
	 * Get the density for the provided element
	 * 
	 * @param element
	 * @return density
	 */
	public double getProbability(E element);

	/**
	 * Get the density for the element available at the element with the given index in the immutable set ( see getDomain() ).
	 * 
	 * @param index
	 * @return density
	 */
	public double getProbability(int index);

	/**
	 * @returns a map providing access to the probability distribution of this PMF
	 */
	public Map<E, Double> getProbabilityDistribution();

	/**
	 * 
	 * @param threshold
	 *            an element probability threshold
	 * @returns a map providing access to the probability distribution of this PMF for all elements P(E) >= threshold
	 * @see PMF#getProbabilityDistribution()
	 */
	public Map<E, Double> getProbabilityDistribution(double threshold);

	/**
	 * Returns all 'interesting' peaks of the probability density function.
	 * 
	 * The meaning of 'interesting' depends on the used implementation and might also be: 'probability > X' or 'all'.
	 * List is sorted in descending order after likelihood.
	 */
	public List<Pair<E, Double>> getModes(double threshold);

}
