package de.milaro.core.datahandling.typetree;

/**
 * A unit of an measurable value. Used for clarify, based on what a value will
 * be measured
 * 
 * @see SIUnit
 *
 *
 */
public interface Unit {

	/**
	 * converts the value to the corresponding SI value
	 *
	 */
	double convertToSI(double value);

	/**
	 * Returns the SIUnit value
	 *
	 * @return SIUnit value
	 */
	public SIUnit getAsSI();

	@Override
	public String toString();

	/**
	 * Declared public here so callers holding only a Unit can clone it.
	 */
	public Unit clone();

}
