/*
 * Turns a matrix of doubles into one array of doubles and reports the number of result columns.
 */
package de.milaro.core.datahandling.operators.processor;

public interface Calculator {
	public double[] calculate(double[][] matrix);

	public int getResultCols();
}
