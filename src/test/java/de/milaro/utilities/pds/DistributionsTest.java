/*
 * Checks the pds numerics against closed forms. These cover NormalPDF density, cumulative value
 * and sample means; Matrix inverse, Cholesky factor, determinant and positive definiteness; and
 * UserPositionImpl. That last test follows a segment-based movement model, notifies observers of
 * condition changes and gives densities along the path. Seeded JavaRandom makes the sampling
 * repeatable.
 */
package de.milaro.utilities.pds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.milaro.core.base.event.Observable;
import de.milaro.core.base.event.Observer;
import de.milaro.core.base.filter.Filter;
import de.milaro.utilities.pds.random.JavaRandom;
import de.milaro.utilities.pds.smartlab.SegmentBasedMovementModel;
import de.milaro.utilities.pds.smartlab.UserPosition;
import de.milaro.utilities.pds.smartlab.UserPositionImpl;
import de.milaro.utilities.pds.util.Matrix;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class DistributionsTest {
	@Test
	public void normalDensityCumulativeAndSamples() {
		// Mean (1, 2) and covariance [[4,1],[1,1]], whose determinant is 4*1 - 1*1 = 3.
		NormalPDF pdf = new NormalPDF(new double[] {1, 2}, new Matrix(new double[][] {{4, 1}, {1, 1}}), new JavaRandom(7));
		
		// peak of a 2-d normal: 1 / (2 pi sqrt(det sigma)), det = 3
		assertEquals(1 / (2 * Math.PI * Math.sqrt(3)), pdf.getP(new double[] {1, 2}), 1e-9);
		// At the mean a bivariate normal's cumulative value is 1/4 + asin(rho)/(2 pi). Here rho =
		// 1/sqrt(4*1) = 0.5, giving 1/4 + 1/12 = 1/3.
		assertEquals(0.25 + Math.asin(0.5) / (2 * Math.PI), pdf.cumulativeDistribtion(new double[] {1, 2}), 1e-4);
		
		NormalPDF one = new NormalPDF(new double[] {0}, Matrix.identity(1), null);
		// Standard normal at 1 is about 0.8413. No sample is drawn from this one, so no random
		// source is given.
		assertEquals(0.8413, one.cumulativeDistribtion(new double[] {1}), 1e-4);
		
		List<double[]> samples = pdf.sample(2000);
		assertEquals(2000, samples.size());
		double mx = 0, my = 0;
		for (double[] s : samples) {
			mx += s[0] / samples.size();
			my += s[1] / samples.size();
		}
		// The standard error of the mean is sqrt(4/2000) ≈ 0.045 for x and sqrt(1/2000) ≈ 0.022
		// for y. The tolerances are about 3.3 and 4.5 of those.
		assertEquals(1, mx, 0.15);
		assertEquals(2, my, 0.1);
	}
	
	@Test
	public void matrixInverseAndCholesky() {
		// Determinant 4*3 - 2*2 = 8, and the matrix is positive definite, so L * L^T must rebuild
		// it.
		Matrix m = new Matrix(new double[][] {{4, 2}, {2, 3}});
		Matrix id = m.multiply(m.inverse());
		Matrix l = m.choleskyDecomposition();
		Matrix back = l.multiply(l.transpose());
		
		for (int i = 0; i < 2; i++) {
			for (int j = 0; j < 2; j++) {
				assertEquals((i == j) ? 1 : 0, id.get(i, j), 1e-9);
				assertEquals(m.get(i, j), back.get(i, j), 1e-9);
			}
		}
		assertEquals(8, m.determinant(), 1e-9);
		// Eigenvalues are 3 and -1, so the matrix is not positive definite.
		assertTrue(!new Matrix(new double[][] {{1, 2}, {2, 1}}).isPositiveDefinite());
	}
	
	@Test
	public void determinantOfMatrixWithSwappedRows() {
		// The zero top-left entry forces a row swap, which must flip the sign: 0*0 - 1*1 = -1.
		assertEquals(-1, new Matrix(new double[][] {{0, 1}, {1, 0}}).determinant(), 1e-9);
	}
	
	@Test
	public void userPositionFollowsMovementModel() {
		UserPositionImpl up = new UserPositionImpl(2, new JavaRandom(1));
		// The path has length 3 + 4 = 7, so condition 0.5 lies 3.5 along it, at (3, 0.5). The
		// density there equals the peak of a unit-covariance 2-d normal, 1/(2 pi).
		up.registerMovementModel("door-to-desk", new SegmentBasedMovementModel(
				Arrays.asList(new double[] {0, 0}, new double[] {3, 0}, new double[] {3, 4}),
				SegmentBasedMovementModel.InterpolationType.LINEAR));
		final List<Object> conditions = new ArrayList<Object>();
		up.addObserver(new Observer<CPD.Event<UserPosition.Condition>>() {
			@Override
			public void notify(Observable<? extends CPD.Event<UserPosition.Condition>> sender,
					CPD.Event<UserPosition.Condition> event, Filter filter) {
				conditions.add(event.getCondition());
			}
		});
		
		UserPosition.Condition c = new UserPosition.Condition("door-to-desk", 0.5);
		// Setting the condition notifies the observer exactly once with the same object.
		up.setCondition(c);
		
		assertEquals(Arrays.asList((Object)c), conditions);
		assertEquals(1 / (2 * Math.PI), up.getP(new double[] {3, 0.5}), 1e-9);
		assertArrayEquals(new String[] {"door-to-desk"}, up.getModelIDs());
		assertEquals(5, up.sample(c, 5).size());
	}
}
