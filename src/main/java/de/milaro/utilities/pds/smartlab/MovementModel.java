package de.milaro.utilities.pds.smartlab;

/**
 * model that returns a position depending on some parameter t
 *
 */
public interface MovementModel {
	
	/**
	 * get dimension of the model
	 * @return model dimension
	 */
	public int getDimension();
	
	/**
	 * get position by the given value t;
	 * this function should return positions in the range t = 0 - 1
	 * but extending it to other ranges is possible
	 * @param t
	 * @return array of model dimension
	 */
	public double[] getPosition(double t);
	
}
