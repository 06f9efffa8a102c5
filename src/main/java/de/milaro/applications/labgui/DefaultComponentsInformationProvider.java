/*
 * Merges the control and representation component classes reported by the parent provider chain
 * with two fixed classes of each kind, and returns each result as an array. Duplicates collapse in
 * a set, and the array's order follows the set, not the parent's order.
 */
package de.milaro.applications.labgui;

import de.milaro.core.gui.impl.DefaultControlComponent;
import de.milaro.core.gui.impl.DefaultRepresentationComponent;
import de.milaro.core.gui.impl.InvisibleRepresentationComponent;
import de.milaro.core.gui.impl.SimpleControlComponent;
import de.milaro.core.gui.informationprovider.DeviceInformationProvider;
import de.milaro.core.gui.informationprovider.PropagatingDeviceInformationProvider;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * {@link DefaultControlComponent} and {@link SimpleControlComponent} are added to control components, 
 * {@link DefaultRepresentationComponent} and {@link InvisibleRepresentationComponent} 
 * are added to representation components.
 */
public class DefaultComponentsInformationProvider extends PropagatingDeviceInformationProvider {

	public DefaultComponentsInformationProvider(
			DeviceInformationProvider parent) {
		super(parent);
	}
	
	@Override
	public Class<?>[] getControlComponentClasses() {
		// The superclass may return null. That case is treated as an empty list, so the result
		// then holds just the two fixed classes.
		Class<?>[] sup = super.getControlComponentClasses();
		
		Set<Class<?>> ret = new HashSet<>();
		if (sup != null)
			ret.addAll(Arrays.asList(sup));
		ret.add(DefaultControlComponent.class);
		ret.add(SimpleControlComponent.class);
		
		// The array is sized to the set. For example, a parent that already reports
		// DefaultControlComponent plus one other class yields three entries, not four.
		return ret.toArray(new Class<?>[ret.size()]);
	}
	
	@Override
	public Class<?>[] getRepresentationComponentClasses() {
		Class<?>[] sup = super.getRepresentationComponentClasses();
		
		Set<Class<?>> ret = new HashSet<>();
		if (sup != null)
			ret.addAll(Arrays.asList(sup));
		ret.add(DefaultRepresentationComponent.class);
		ret.add(InvisibleRepresentationComponent.class);
		
		return ret.toArray(new Class<?>[ret.size()]);
	}
}
