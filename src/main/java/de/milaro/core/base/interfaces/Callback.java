/*
 * A generic one-method callback that takes a P and returns an R.
 */
package de.milaro.core.base.interfaces;

public interface Callback<P,R> {

	public R call(P p);
	
}
