package de.milaro.utilities.pds;

import static java.lang.Math.PI;
import static java.lang.Math.abs;
import static java.lang.Math.exp;
import static java.lang.Math.log;
import static java.lang.Math.pow;
import static java.lang.Math.sqrt;

import de.milaro.core.base.type.Pair;
import de.milaro.utilities.pds.random.RandomNumberGenerator;
import de.milaro.utilities.pds.util.AbstractPD;
import de.milaro.utilities.pds.util.Matrix;

import java.util.ArrayList;
import java.util.List;

/**
 * Multivariate normal density over double[] points. The length of each point is fixed to the
 * dimension of mu.
 */
public class NormalPDF extends AbstractPD<double[]> implements PDF {

	private final Matrix sigma;
	private final Matrix sigmaCholeskyDecomposition;
	private final double[] mu;
	private final int dimension;
	private final RandomNumberGenerator rng;

	/**
	 * Creates a new NormalPDF with offset mu and variance matrix sigma.
	 * Optionally, pass a random number generator for generating samples.
	 * 
	 * @param mu
	 *            offset vector, must have same dimension as sigma
	 * @param sigma
	 *            variance matrix, must be positive definite and have same dimension as mu
	 * @param rng
	 *            RandomNumberGenerator to generator samples, can be null
	 */
	public NormalPDF(double[] mu, Matrix sigma, RandomNumberGenerator rng) {

		if (!sigma.isPositiveDefinite())
			throw new IllegalArgumentException("sigma must be positive definite");

		if (mu.length != sigma.getRowCount())
			throw new IllegalArgumentException("sigma and mu must have the same dimension");

		// mu is stored without a copy. setMu writes into this same array, and getMu returns it.
		this.mu = mu;
		this.sigma = sigma;
		this.dimension = mu.length;
		this.rng = rng;

		// Only sample() uses the Cholesky factor, so it is computed only when an rng is given.
		// Without an rng, sample() throws.
		if (rng == null)
			sigmaCholeskyDecomposition = null;
		else
			sigmaCholeskyDecomposition = sigma.choleskyDecomposition();
	}

	/**
	 * Gets the variance matrix
	 * 
	 * @return the variance matrix
	 */
	public Matrix getSigma() {
		return sigma;
	}

	/**
	 * Returns the offset vector
	 * 
	 * @return the offset vector
	 */
	public double[] getMu() {
		return mu;
	}

	/**
	 * Sets the offset vector safely
	 * 
	 * @param mu
	 */
	public void setMu(double[] mu) {
		if (mu.length != this.dimension)
			throw new IllegalArgumentException("mu must have dimension " + this.dimension);

		// Copies element by element into the existing array, so holders of the getMu result see
		// the new values.
		for (int i = 0; i < dimension; i++)
			this.mu[i] = mu[i];
	}

	@Override
	public double getP(double[] x) {

		if (x.length != this.dimension) {
			throw new IllegalArgumentException("given point has wrong dimension");
		}

		final Matrix xMinusMu = Matrix.columnVector(x).subtract(
				Matrix.columnVector(mu));

		// Normalising factor (2π)^(-d/2)·det(Σ)^(-1/2). For d=1 and variance 1 this is about
		// 0.3989. The determinant and the inverse below are recomputed on every call.
		final double factor = pow(2 * PI, -this.dimension / 2.0) * pow(this.sigma.determinant(), -0.5);
		// Quadratic form of x−μ with the inverse of sigma; its 1×1 result is read at (0,0).
		final double exponent = -0.5 * xMinusMu.multiply(sigma.inverse()).multiply(xMinusMu.transpose()).get(0, 0);

		return factor * exp(exponent);
	}

	@Override
	public List<Pair<double[], Double>> getModes() {
		List<Pair<double[], Double>> ret = new ArrayList<Pair<double[], Double>>();
		// The only mode is the mean. It is cloned so callers cannot alter mu through the result.
		ret.add(new Pair<double[], Double>(mu.clone(), this.getP(mu)));
		return ret;
	}

	@Override
	public double[] sample() {

		if (this.rng == null)
			throw new UnsupportedOperationException("no random number generator provided in constructor");

		// Starts from a copy of mu and adds the Cholesky factor times a vector of standard normal
		// draws.
		final double[] ret = this.mu.clone();

		final Matrix off = this.sigmaCholeskyDecomposition.multiply(Matrix.rowVector(generateRandomNumbers(this.dimension, this.rng)));

		for (int i = 0; i < dimension; i++)
			ret[i] += off.get(i, 0);

		return ret;

	}

	@Override
	public double cumulativeDistribtion(double[] x) {

		if (x.length != this.dimension) {
			throw new IllegalArgumentException("given point has wrong dimension");
		}

		// One dimension is standardised by the square root of the variance. Two dimensions
		// standardise each axis and pass the correlation σxy/(σx·σy); σx=2, σy=1, σxy=1 gives 0.5.
		if (this.dimension == 1)
			return cumulativeUnivariateDistribution((x[0] - mu[0]) / sqrt(sigma.get(0, 0)));
		else if (this.dimension == 2) {
			double sigmaX = sqrt(sigma.get(0, 0));
			double sigmaY = sqrt(sigma.get(1, 1));
			double p = sigma.get(0, 1) / sigmaX / sigmaY;
			return cumulativeBivariateDistribution((x[0] - mu[0]) / sigmaX, (x[1] - mu[1]) / sigmaY, p);
		}
		else
			throw new UnsupportedOperationException("at most two dimensions are supported in NormalPDF cummulative distribution (this NormalPDF has " + this.dimension + " dimensions)");
	}

	/**
	 * Generates count normally distributed random numbers The algorithm used is
	 * a - Marsaglia Polar algorithm
	 * 
	 * @param count
	 *            number of random numbers to be generated
	 * @param rng
	 *            uniform random number generator
	 * @return an array of normal distributed random numbers
	 */
	public static double[] generateRandomNumbers(int count, RandomNumberGenerator rng) {

		double[] ret = new double[count];

		// Each pass yields two values. For an odd count the second value of the last pair is
		// dropped; count 3 uses two pairs.
		for (int cur = 0; cur < count; cur += 2) {
			double a1, a2, q;
			// Rejects points outside the unit disc, and q == 0, which would make log(q)/q
			// undefined.
			do {
				a1 = 2.0 * rng.next() - 1;
				a2 = 2.0 * rng.next() - 1;
				q = a1 * a1 + a2 * a2;
			} while (q == 0 || q > 1);

			// One common scale factor turns both coordinates into standard normal values.
			double p = sqrt(-2.0 * log(q) / q);
			ret[cur] = a1 * p;
			if (cur + 1 < count)
				ret[cur + 1] = a2 * p;
		}

		return ret;
	}

	/**
	 * Numerical approximation of the standard normal cumulative distribution function.
	 * 
	 * @param x
	 * @return
	 */
	public static double cumulativeUnivariateDistribution(double x) {
		double ret, build, exp;
		double xAbs = abs(x);

		// Far out in the tail the result is taken as exactly 0, or 1 after the reflection below.
		if (xAbs > 37)
			ret = 0;
		else {
			exp = Math.exp(-xAbs * xAbs / 2);
			if (xAbs < 7.07106781186547) {
				build = 0.0352624965998911 * xAbs + 0.700383064443688;
				build = build * xAbs + 6.37396220353165;
				build = build * xAbs + 33.912866078383;
				build = build * xAbs + 112.079291497871;
				build = build * xAbs + 221.213596169931;
				build = build * xAbs + 220.206867912376;
				ret = exp * build;
				build = 0.0883883476483184 * xAbs + 1.75566716318264;
				build = build * xAbs + 16.064177579207;
				build = build * xAbs + 86.7807322029461;
				build = build * xAbs + 296.564248779674;
				build = build * xAbs + 637.333633378831;
				build = build * xAbs + 793.826512519948;
				build = build * xAbs + 440.413735824752;
				ret = ret / build;
			} else {
				build = xAbs + 0.65;
				build = xAbs + 4 / build;
				build = xAbs + 3 / build;
				build = xAbs + 2 / build;
				build = xAbs + 1 / build;
				ret = exp / build / 2.506628274631;
			}
		}
		// ret is the lower tail at −|x|. Positive x is mirrored as 1 − ret.
		return x > 0 ? 1 - ret : ret;
	}

	/**
	 * Numerical approximation of the standard bivariate normal cumulative
	 * distribution function.
	 * 
	 * @param a
	 *            point x to evaluate
	 * @param b
	 *            point y to evaluate
	 * @param r
	 *            correlation coefficient
	 * @return
	 */
	public static double cumulativeBivariateDistribution(double a, double b,
			double r) {
		// Fixed five-point quadrature nodes and weights, shared by both branches.
		double[] x = { 0.04691008, .23076534, 0.50000000, 0.76923466,
				0.95308992 };
		double[] W = { 0.018854042, 0.038088059, 0.0452707394, 0.038088059,
				0.018854042 };
		double h1 = a;
		double h2 = b;
		double h3, h5, h6, h7, h12, hh;
		double LH = 0;
		double AA, ab, r1, r2, r3, rr, ret;

		h12 = (h1 * h1 + h2 * h2) / 2;
		// For |r| >= 0.7 a separate expansion is used. For r < 0, b is mirrored and the result is
		// subtracted from the univariate value at a. At |r| == 1 the integral term is skipped and
		// only the univariate value at min(h1, h2) remains.
		if (abs(r) >= 0.7) {
			r2 = 1 - r * r;
			r3 = Math.sqrt(r2);
			if (r < 0)
				h2 = -h2;
			h3 = h1 * h2;
			h7 = Math.exp(-h3 / 2);
			if (abs(r) < 1) {
				h6 = abs(h1 - h2);
				h5 = h6 * h6 / 2;
				h6 = h6 / r3;
				AA = 0.5 - h3 / 8;
				ab = 3 - 2 * AA * h5;
				LH = 0.13298076 * h6 * ab * (1 - cumulativeUnivariateDistribution(h6)) - Math.exp(-h5 / r2) * (ab + AA * r2) * 0.053051647;
				for (int i = 0; i < 5; i++) {
					r1 = r3 * x[i];
					rr = r1 * r1;
					r2 = Math.sqrt(1 - rr);
					LH = LH - W[i] * Math.exp(-h5 / rr) * (Math.exp(-h3 / (1 + r2)) / r2 / h7 - 1 - AA * rr);
				}
			}
			ret = LH * r3 * h7 + cumulativeUnivariateDistribution(Math.min(h1, h2));
			if (r < 0)
				ret = cumulativeUnivariateDistribution(h1) - ret;
		} else {
			h3 = h1 * h2;
			// With r == 0 the result is just the product of the two univariate values.
			if (r != 0) {
				for (int i = 0; i < 5; i++) {
					r1 = r * x[i];
					hh = r1 * h3;
					r2 = 1 - r1 * r1;
					LH = LH + W[i] * Math.exp((hh - h12) / r2) / Math.sqrt(r2);
				}
			}
			ret = cumulativeUnivariateDistribution(h1) * cumulativeUnivariateDistribution(h2) + r * LH;
		}
		return ret;
	}

}
