/*
 * Wraps a fixed, non-null device object and its ID, which may be null, as a Device that always
 * reports itself available.
 */
package de.milaro.core.sexpression.util;

import de.milaro.core.sexpression.SExpression;

public class StaticDevice<D> implements Device<D> {

	private D device;
	private SExpression id;
	
	public StaticDevice(D device, SExpression id) {
		if (device == null) {
			throw new NullPointerException("device must not be null");
		}
		this.device = device;
		this.id = id;
	}
	
	
	@Override
	public D getDevice() {
		return device;
	}

	@Override
	public boolean isAvailable() {
		return true;
	}


	@Override
	public SExpression getID() {
		return id;
	}
}
