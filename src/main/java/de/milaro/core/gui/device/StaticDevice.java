package de.milaro.core.gui.device;

import de.milaro.core.base.type.PropertyMap;

/**
 * this class reflects a static device which is enabled from the start,
 * i.e. calling {@link #ensureAvailability()} does not block.
 *
 */
public class StaticDevice<D> extends AbstractDevice<D> {
	private D device;
	private String id;
	private PropertyMap propertyMap;
	
	public StaticDevice(D device, String id) {
		// Uses a new empty property map by default.
		this(device, id, new PropertyMap());
	}
	
	public StaticDevice(D device, String id, PropertyMap propertyMap) {
		// Starts enabled, so ensureAvailability does not block until disableDevice is called.
		super(true);
		// Only the device is checked. The id and propertyMap may be null.
		if(device == null)
			throw new NullPointerException("device must not be null");
		this.device = device;
		this.id = id;
		this.propertyMap = propertyMap;
	}
	
	@Override
	public D getDevice() {
		return device;
	}
	
	@Override
	public String getID() {
		return id;
	}

	@Override
	public PropertyMap getPropertyMap() {
		return propertyMap;
	}
}
