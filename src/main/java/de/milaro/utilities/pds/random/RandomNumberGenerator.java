package de.milaro.utilities.pds.random;

/**
 * used to balance functionality of the Java random number generator with an own generator
 *
 */
public interface RandomNumberGenerator {
	
	/**
	 * get next random number
	 * @return random number in the range [0,1)
	 */
	public double next();
	
}
