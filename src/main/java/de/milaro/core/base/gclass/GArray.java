/*
 * A generic-aware array type wrapping a GClass component, which may itself be parameterized or
 * another array.
 */
package de.milaro.core.base.gclass;

import java.lang.reflect.Array;
import java.util.List;

/**
 * An array of a (possibly parameterized) component type.
 */
public class GArray<T extends GClass> extends GClass {
	private final T componentType;
	
	public GArray(T componentType) {
		this.componentType = componentType;
	}
	
	public T getComponentType() {
		return componentType;
	}
	
	@Override
	public Class<?> getBaseClass() {
		// The raw array class is obtained by creating a zero-length array of the component's base
		// class; for example, a String component yields String[].class.
		return Array.newInstance(componentType.getBaseClass(), 0).getClass();
	}
	
	@Override
	protected void collectClasses(List<Class<?>> classes) {
		componentType.collectClasses(classes);
	}
	
	@Override
	public boolean equalsClass(Class<?> clazz) {
		// Checks recursively, so a nested GArray matches only arrays of the same depth.
		return clazz.isArray() && componentType.equalsClass(clazz.getComponentType());
	}
	
	@Override
	public int hashCode() {
		return componentType.hashCode() * 31 + 1;
	}
	
	@Override
	public boolean equals(Object other) {
		return (other instanceof GArray) && componentType.equals(((GArray<?>)other).componentType);
	}
	
	@Override
	protected void toString(StringBuilder sb) {
		// For example, an array of List<String> prints as its component followed by "[]".
		componentType.toString(sb);
		sb.append("[]");
	}
}
