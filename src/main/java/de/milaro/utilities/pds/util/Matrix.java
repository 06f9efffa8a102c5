package de.milaro.utilities.pds.util;

import java.io.PrintStream;

/**
 * a simple real matrix class used for gaussian PDs
 * <p>
 * indices are counted starting with 0 analog to {@link List}s
 *
 */
public class Matrix {
	
	/**
	 * default precision value for positive and zero comparisons
	 */
	public static final double DEFAULT_EPS = 1e-9;
	
	/**
	 * Stored as data[row][col]. numRows and numCols are kept separately so that a matrix with zero
	 * rows still has a column count, as selectRows returns.
	 */
	private double[][] data;
	private int numRows;
	private int numCols;
	private int swapCount;
	
	/**
	 * creates a new instance with the given dimension, i.e. the given number of rows and columns
	 * all values are set to zero
	 * @param numRows
	 * @param numCols
	 */
	public Matrix(int numRows, int numCols) {
		this.numCols = numCols;
		this.numRows = numRows;
		this.data = new double[numRows][numCols];
		for (int r = 0; r < numRows; r++) {
			for (int c = 0; c < numCols; c++) {
				this.data[r][c] = 0;
			}
		}
	}
	
	/**
	 * creates a new instance that is a deep copy of the given matrix
	 *
	 * @param m that should be copied
	 */
	public Matrix(Matrix m) {
		this.numCols = m.numCols;
		this.numRows = m.numRows;
		this.data = new double[numRows][numCols];
		for (int r = 0; r < numRows; r++) {
			for (int c = 0; c < numCols; c++) {
				this.data[r][c] = m.data[r][c];
			}
		}
	}
	
	/**
	 * creates a new instance with the given array as data matrix
	 * copies values of the given array and therefore does not use it directly as inner data array
	 *
	 * @param data
	 */
	public Matrix(double[][] data) {
		// With no rows the column count is 0; otherwise the first row fixes it and every other row
		// must match, else an IllegalArgumentException is thrown.
		this.numRows = data.length;
		if (this.numRows == 0) {
			this.numCols = 0;
		} else {
			this.numCols = data[0].length;
		}
		this.data = new double[numRows][numCols];
		for (int r = 0; r < numRows; r++) {
			if (data[r].length != this.numCols) {
				throw new IllegalArgumentException("data matrix has to be rectangular");
			}
			for (int c = 0; c < numCols; c++) {
				this.data[r][c] = data[r][c];
			}
		}
	}
	
	/**
	 * creates an identity matrix of the given size
	 * indices are counted starting with 0 analog to {@link List}s
	 *
	 * @param size
	 * @return size x size identity matrix
	 */
	public static Matrix identity(int size) {
		Matrix ret = new Matrix(size, size);
		for (int i = 0; i < size; i++) {
			ret.data[i][i] = 1;
		}
		return ret;
	}
	
	/**
	 * creates a one row matrix containing the given data and has therefore
	 * the same number of columns as the given array length
	 *
	 * @param data
	 * @return 1 x data.length matrix
	 */
	public static Matrix columnVector(double[] data) {
		return new Matrix( new double[][]{data} );
	}
	
	/**
	 * creates a one column matrix containing the given data and has therefore
	 * the same number of rows as the given array length
	 *
	 * @param data
	 * @return data.length x 1 matrix
	 */
	public static Matrix rowVector(double[] data) {
		return columnVector(data).transpose();
	}
	
	/**
	 * get element of the matrix at position (row,col)
	 *
	 * @param row row index
	 * @param col column index
	 * @return m(row,col)
	 */
	public double get(int row, int col) {
		return data[row][col];
	}
	
	/**
	 * set element of the matrix at position (row,col) to value
	 *
	 * @param row row index
	 * @param col column index
	 * @param value new value
	 */
	public void set(int row, int col, double value) {
		data[row][col] = value;
	}
	
	/**
	 * get number of rows
	 *
	 * @return number of rows
	 */
	public int getRowCount() {
		return numRows;
	}
	
	/**
	 * get number of columns
	 *
	 * @return number of columns
	 */
	public int getColumnCount() {
		return numCols;
	}
	
	/**
	 * check if matrix is symmetric using the default precision value
	 * @return true if symmetric
	 */
	public boolean isSymmetric() {
		return isSymmetric(DEFAULT_EPS);
	}
	
	/**
	 * check if matrix is symmetric respecting precision parameter eps
	 * @param eps minimum value for comparisons
	 * @return true if symmetric
	 */
	public boolean isSymmetric(double eps) {
		
		if (numRows != numCols) {
			return false;
		}
		
		for (int r = 0; r < numRows; r++) {
			// Only entries below the diagonal are compared with their mirror, so each pair is
			// checked once and the diagonal is never tested.
			for (int c = 0; c < r; c++) {
				if (Math.abs(data[c][r] - data[r][c]) > eps) {
					return false;
				}
			}
		}
		
		return true;
	}
	
	/**
	 * check if matrix is positive definite using the default precision value
	 * @return true if positive definite
	 */
	public boolean isPositiveDefinite() {
		return isPositiveDefinite(DEFAULT_EPS);
	}
	
	/**
	 * check if matrix is positive definite respecting precision parameter eps
	 * @param eps minimum value for comparisons
	 * @return true if positive definite
	 */
	public boolean isPositiveDefinite(double eps) {
		
		if ( !isSymmetric(eps) ) {
			return false;
		}
		
		// Every leading principal minor, sizes 1 to numRows, must reach eps; e.g. [[2,1],[1,2]]
		// has minors 2 and 3 and passes. A 0 x 0 matrix passes because the loop does not run.
		for (int i = 1; i <= numRows; i++) {
			Matrix temp = this.selectColumns(0, i);
			temp = temp.selectRows(0, i);
			if ( temp.determinant(eps) < eps ) {
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * add another matrix of same dimension to this and return a new matrix containing the result
	 *
	 * @param m second summand
	 * @return this + m
	 */
	public Matrix add(Matrix m) {
		
		if (numRows != m.numRows || numCols != m.numCols) {
			throw new IllegalArgumentException("matrix dimensions unequal");
		}
		
		Matrix ret = new Matrix(numRows, numCols);
		for (int r = 0; r < numRows; r++) {
			for (int c = 0; c < numCols; c++) {
				ret.data[r][c] = data[r][c] + m.data[r][c];
			}
		}
		return ret;
	}
	
	/**
	 * subtract another matrix of same dimension from this and return a new matrix containing the result
	 *
	 * @param m subtrahend
	 * @return this - m
	 */
	public Matrix subtract(Matrix m) {
		
		if (numRows != m.numRows || numCols != m.numCols) {
			throw new IllegalArgumentException("matrix dimensions unequal");
		}
		
		Matrix ret = new Matrix(numRows, numCols);
		for (int r = 0; r < numRows; r++) {
			for (int c = 0; c < numCols; c++) {
				ret.data[r][c] = data[r][c] - m.data[r][c];
			}
		}
		return ret;
	}
	
	/**
	 * multiply this matrix with a scalar and return a new matrix containing the result
	 *
	 * @param f scalar factor
	 * @return f * this
	 */
	public Matrix multiply(double f) {
		
		Matrix ret = new Matrix(numRows, numCols);
		for (int r = 0; r < numRows; r++) {
			for (int c = 0; c < numCols; c++) {
				ret.data[r][c] = f*data[r][c];
			}
		}
		return ret;
	}
	
	/**
	 * multiply this matrix with a second matrix and return a new matrix containing the result;
	 * dimensions must fit
	 *
	 * @param m second factor
	 * @return this * m
	 */
	public Matrix multiply(Matrix m) {
		// Inner dimensions must agree: an r x k matrix times a k x c matrix gives r x c.
		if (numCols != m.numRows) {
			throw new IllegalArgumentException("matrix dimensions do not fit");
		}
		
		Matrix ret = new Matrix(numRows, m.numCols);
		for (int r = 0; r < numRows; r++) {
			for (int c = 0; c < m.numCols; c++) {
				ret.data[r][c] = 0;
				for (int i = 0; i < numCols; i++) {
					ret.data[r][c] += data[r][i]*m.data[i][c];
				}
			}
		}
		return ret;
	}
	
	/**
	 * join this matrix row-wise with a second matrix and return a new matrix containing the result,
	 * the other matrix is put below this;
	 * column count must fit
	 *
	 * @param m second factor
	 * @return other matrix on rows of this
	 */
	public Matrix joinRows(Matrix m) {
		
		if (numCols != m.numCols) {
			throw new IllegalArgumentException("matrix column counts unequal");
		}
		
		Matrix ret = new Matrix(numRows + m.numRows, numCols);
		for (int r = 0; r < numRows; r++) {
			for (int c = 0; c < numCols; c++) {
				ret.data[r][c] = data[r][c];
			}
		}
		for (int r = 0; r < m.numRows; r++) {
			for (int c = 0; c < numCols; c++) {
				ret.data[numRows + r][c] = m.data[r][c];
			}
		}
		
		return ret;
	}
	
	/**
	 * join this matrix with a second matrix column-wise and return a new matrix containing the result,
	 * the other matrix is added on the right side of this;
	 * row count must fit
	 *
	 * @param m second factor
	 * @return other matrix right of this
	 */
	public Matrix joinColumns(Matrix m) {
		
		if (numRows != m.numRows) {
			throw new IllegalArgumentException("matrix row counts unequal");
		}
		
		Matrix ret = new Matrix(numRows, numCols + m.numCols);
		for (int r = 0; r < numRows; r++) {
			for (int c = 0; c < numCols; c++) {
				ret.data[r][c] = data[r][c];
			}
		}
		for (int r = 0; r < numRows; r++) {
			for (int c = 0; c < m.numCols; c++) {
				ret.data[r][numCols + c] = m.data[r][c];
			}
		}
		
		return ret;
	}
	
	/**
	 * select the given range of rows and return the result as new matrix
	 *
	 * @param startIndex index of the first row to be selected
	 * @param endIndex index after the last row to be selected
	 * @return matrix with all rows of the specified range
	 */
	public Matrix selectRows(int startIndex, int endIndex) {
		
		// An empty or reversed range yields a matrix with zero rows rather than an exception; only
		// a negative startIndex or an endIndex past the end throws.
		if (endIndex > numRows) {
			throw new IllegalArgumentException("endIndex "+endIndex+" out of bounds");
		}
		
		if (startIndex < 0) {
			throw new IllegalArgumentException("startIndex "+startIndex+" out of bounds");
		}
		
		if (startIndex >= endIndex) {
			return new Matrix(0, numCols);
		}
		
		Matrix ret = new Matrix(endIndex - startIndex, numCols);
		for (int r = startIndex; r < endIndex; r++) {
			for (int c = 0; c < numCols; c++) {
				ret.data[r-startIndex][c] = data[r][c];
			}
		}
		
		return ret;
	}
	
	/**
	 * select the given range of columns and return the result as new matrix
	 *
	 * @param startIndex index of the first column to be selected
	 * @param endIndex index after the last column to be selected
	 * @return matrix with all columns of the specified range
	 */
	public Matrix selectColumns(int startIndex, int endIndex) {
		
		// Same rules as selectRows, applied to columns.
		if (endIndex > numCols) {
			throw new IllegalArgumentException("endIndex "+endIndex+" out of bounds");
		}
		
		if (startIndex < 0) {
			throw new IllegalArgumentException("startIndex "+startIndex+" out of bounds");
		}
		
		if (startIndex >= endIndex) {
			return new Matrix(numRows, 0);
		}
		
		Matrix ret = new Matrix(numRows, endIndex - startIndex);
		for (int r = 0; r < numRows; r++) {
			for (int c = startIndex; c < endIndex; c++) {
				ret.data[r][c-startIndex] = data[r][c];
			}
		}
		
		return ret;
	}
	
	/**
	 * transpose this matrix and return the result as new matrix
	 * @return transposed matrix
	 */
	public Matrix transpose() {
		
		Matrix ret = new Matrix(numCols, numRows);
		for (int r = 0; r < numRows; r++) {
			for (int c = 0; c < numCols; c++) {
				ret.data[c][r] = data[r][c];
			}
		}
		
		return ret;
	}
	
	/**
	 * write the matrix in a readable way to the given {@link PrintStream} (i.e. System.out)
	 * elements are separated by spaces
	 * @param ps stream to write to
	 */
	public void print(PrintStream ps) {
		
		for (int r = 0; r < numRows; r++) {
			for (int c = 0; c < numCols; c++) {
				ps.print(" "+data[r][c]);
			}
			ps.println();
		}
	}
	
	/**
	 * eliminate this matrix with the default precision value
	 * @see Matrix#eliminate(double)
	 */
	public void eliminate() {
		eliminate(DEFAULT_EPS);
	}
	
	/**
	 * bring the matrix to eliminated form using elimination method respecting precision parameter eps
	 * @param eps minimum value for comparisons
	 */
	public void eliminate(double eps) {
		
		swapCount = 0;
		// position for element to be eliminated
		int r = 0;
		int c = 0;
		
		// Row echelon form in place, without scaling rows. The pivot for column c is the first row
		// from r down whose entry exceeds eps in magnitude, not the largest one.
		while (c < numCols && r < numRows) {
			
			// check if another row has to be set to this one
			boolean foundNonZero = false;
			for(int cr = r; cr < numRows; cr++) {
				// Swapping from column c on is enough, because every row from r down is already
				// zero left of c.
				if (Math.abs(data[cr][c]) > eps) {
					// switch rows cr and r
					for (int cc = c; cc < numCols; cc++) {
						double temp = data[cr][cc];
						data[cr][cc] = data[r][cc];
						data[r][cc] = temp;
					}
					if (cr != r) {
						swapCount++;
					}
					foundNonZero = true;
					break;
				} else {
					// Entries skipped as too small are written as exact zeros, which the == 0
					// tests in gaussJordan depend on.
					data[cr][c] = 0;
				}
			}
			
			// found no row that has non zero element at position c -> go to next column at same row
			if (!foundNonZero) {
				// No pivot in this column: move right but stay on row r, so a rank-deficient
				// square matrix ends with a zero bottom row.
				c++;
			} else {
				// eliminate rows after row that has to be eliminated
				
				// make new row exact
				for (int cc = c+1; cc < numCols; cc++) {
					if (Math.abs( data[r][cc] ) <= eps) {
						data[r][cc] = 0;
					}
				}
				
				for (int cr = r+1; cr < numRows; cr++) {
					// multiply with (element to be eliminated/new row element at same position)
					if (Math.abs( data[cr][c] ) > eps) {
						for (int cc = c+1; cc < numCols; cc++) {
							// Subtract the pivot row times data[cr][c]/data[r][c]; e.g. rows
							// [2,4],[1,3] give 3 - 1*4/2 = 1, so the second row becomes [0,1].
							data[cr][cc] -= data[cr][c] * data[r][cc] / data[r][c];
						}
					}
					// The eliminated entry is set to exact zero rather than computed, so no
					// rounding residue is left.
					data[cr][c] = 0;
				}
				// continue with the next column and the next row
				c++;
				r++;
			}
		}
	}
	
	/**
	 * bring the matrix to reduced eliminated form using elimination method and normalized rows with the default precision value
	 * @see Matrix#gaussJordan(double)
	 */
	public void gaussJordan() {
		gaussJordan(DEFAULT_EPS);
	}

	/**
	 * bring the matrix to reduced eliminated form using elimination method and normalized rows respecting precision parameter eps
	 * @param eps minimum value for comparisons
	 */
	public void gaussJordan(double eps) {
		
		// bring to normal eliminated form
		eliminate(eps);
		
		// bring rows from last one ascending to eliminated form
		for (int r = numRows - 1; r >= 0; r--) {
			// find first non zero column
			int c = 0;
			// Rows are handled bottom-up. The exact zeros written by eliminate let this == 0 test
			// find the pivot column.
			while (c < numCols && data[r][c] == 0) {
				c++;
			}
			if (c == numCols) {
				continue; // row is empty and will not be changed
			}
			// scale row such that left most non zero entry is one
			for (int cc = c+1; cc < numCols; cc++) {
				// Entries right of the pivot are divided first and the pivot is set to 1
				// afterwards, since dividing it in place would change the divisor.
				data[r][cc] /= data[r][c];
				if (Math.abs(data[r][cc]) <= eps) { // try to eliminate exact 0 entries
					data[r][cc] = 0;
				}
			}
			data[r][c] = 1;
			// eliminate entries above one in row r (would be zero otherwise)
			for (int cr = 0; cr < r; cr++) {
				// Clearing the pivot column in rows above only touches columns right of c, because
				// row r is zero left of c.
				if (data[cr][c] != 0) {
					for (int cc = c+1; cc < numCols; cc++) {
						data[cr][cc] -= data[cr][c] * data[r][cc];
						if (Math.abs(data[cr][cc]) <= eps) { // try to eliminate exact 0 entries
							data[cr][cc] = 0;
						}
					}
					data[cr][c] = 0;
				}
			}
			
		}
	}
	
	/**
	 * calculates the determinant of a square matrix,
	 * uses {@link Matrix#eliminate(double)} with the value of {@link Matrix#DEFAULT_EPS}
	 * for this
	 *
	 * @return determinant of the matrix
	 */
	public double determinant() {
		return determinant(DEFAULT_EPS);
	}

	/**
	 * calculates the determinant of a square matrix,
	 * uses {@link Matrix#eliminate(double)} with the given epsilon for this
	 *
	 * @param eps epsilon expected for rounding errors
	 * @return determinant of the matrix
	 */
	public double determinant(double eps) {
		
		if (numRows != numCols) {
			throw new IllegalArgumentException("matrix must be quadratic");
		}
		
		// Eliminates a copy so that this matrix stays unchanged.
		Matrix temp = new Matrix(this);
		temp.eliminate(eps);
		
		double ret = 1;
		// Product of the echelon diagonal; e.g. [[2,4],[1,3]] gives 2*1 = 2. A zero bottom row
		// makes it 0, and a 0 x 0 matrix gives 1.
		for (int i = 0; i < numRows; i++) {
			ret *= temp.data[i][i];
		}
		if (temp.swapCount % 2 != 0) {
			ret = -ret;
		}
		return ret;
	}
	
	/**
	 * calculates the inverse of a square matrix,
	 * uses {@link Matrix#gaussJordan(double)} with the value of {@link Matrix#DEFAULT_EPS}
	 * for this;
	 * if inverse matrix could not be found, for example if matrix is singular, null is returned
	 *
	 * @return inverse of the matrix
	 */
	public Matrix inverse() {
		return inverse(DEFAULT_EPS);
	}
	
	/**
	 * calculates the inverse of a square matrix,
	 * uses {@link Matrix#gaussJordan(double)} with the given epsilon for this;
	 * if inverse matrix could not be found, for example if matrix is singular, null is returned
	 *
	 * @param eps epsilon expected for rounding errors
	 * @return inverse of the matrix
	 */
	public Matrix inverse(double eps) {
		
		if (numRows != numCols) {
			throw new IllegalArgumentException("matrix must be quadratic");
		}
		
		Matrix temp = joinColumns( identity(numRows) );
		temp.gaussJordan(eps);
		// With rank below n the last row of the left block is all zero, so its last diagonal entry
		// is exactly 0 instead of 1.
		if (temp.data[numRows-1][numRows-1] == 0) {
			return null;
		}
		return temp.selectColumns(numRows, 2*numRows);
	}
	
	/**
	 * calculates the cholesky decomposition of this matrix and returns it as a matrix containing
	 * its lower triangular matrix, using {@link #DEFAULT_EPS};
	 * throws an {@link IllegalArgumentException} if matrix wasn't positive definite
	 *
	 * @return L so that L*L'=this
	 */
	public Matrix choleskyDecomposition() {
		return choleskyDecomposition(DEFAULT_EPS);
	}
	
	/**
	 * calculates the cholesky decomposition of this matrix and returns it as a matrix containing
	 * its lower triangular matrix;
	 * throws an {@link IllegalArgumentException} if matrix wasn't positive definite
	 * respecting the given epsilon
	 *
	 * @param eps epsilon expected for rounding errors
	 * @return L so that L*L'=this
	 */
	public Matrix choleskyDecomposition(double eps) {
		
		if (!isPositiveDefinite(eps)) {
			throw new IllegalArgumentException("matrix must be positive definite");
		}
		
		int n = numRows;
		// Computed row by row on a copy: row i of L uses only the L rows above it, already stored
		// left of the diagonal. For [[4,2],[2,3]], L is [[2,0],[1,sqrt 2]].
		Matrix ret = new Matrix(this);
		
		for (int i = 0; i < n; i++) {
	        for (int j = 0; j < i; j++) {
	            double sum = ret.data[i][j];
	            for (int k = 0; k < j; k++) {
	                sum -= ret.data[i][k] * ret.data[j][k];
	            }
	            ret.data[i][j] = sum / ret.data[j][j];
	        }
	        double sum = ret.data[i][i];
	        for (int k = 0; k < i; k++) {
	            sum -= ret.data[i][k] * ret.data[i][k];
	        }
	        ret.data[i][i] = Math.sqrt(sum);
	    }
		
		// clear upper triangle
	    for (int i = 0; i < n; i++) {
	        // The loops above read only the lower triangle, so the original upper entries remain
	        // until they are cleared here.
	        for (int j = i+1; j < n; j++) {
	        	ret.data[i][j] = 0;
	        }
	    }
	    
	    return ret;
	}

}
