package de.milaro.utilities.pds;

/**
 * A PDF is a specialized PD that enables user to, in addition to other functions,
 * retrieve the cumulative probability density for a given vector.
 * 
 * 
 * 
 */
public interface PDF extends PD<double[]> {

	/**
	 * Returns the cumulative distribution for the given vector x.
	 * 
	 * @param x
	 * @return
	 */
	public double cumulativeDistribtion(double[] x);

}
