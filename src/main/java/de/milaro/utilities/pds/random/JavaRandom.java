package de.milaro.utilities.pds.random;

import java.util.Random;

/**
 * random number generator using Java's Random class as underlying source
 *
 */
public class JavaRandom implements RandomNumberGenerator {
	
	Random rand;
	
	/**
	 * instances using this constructor will be initialized with the system time
	 * @see Random
	 */
	public JavaRandom() {
		rand = new Random();
	}
	
	/**
	 * instances using this constructor will be initialized with the given seed value
	 * @param seed random generator seed
	 * @see Random
	 */
	public JavaRandom(long seed) {
		rand = new Random(seed);
	}
	
	@Override
	public double next() {
		// Random.nextDouble returns values in [0,1), which matches the range
		// RandomNumberGenerator.next promises.
		return rand.nextDouble();
	}

}
