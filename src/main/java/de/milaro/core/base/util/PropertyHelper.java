package de.milaro.core.base.util;

import de.milaro.core.base.descriptor.ClassDescriptor;
import de.milaro.core.base.event.Observable;
import de.milaro.core.base.event2.TypedEvent;
import de.milaro.core.base.gclass.GClass;

/**
 * A helper class to extract property information from meta data descriptors 
 * owned by the core
 */
public abstract class PropertyHelper {

	/**
	 * Gets the values of an enum and returns them as an array of strings
	 * @param clazz the enum class.
	 * @return array of string representations of the enum constants, or null on an error 
	 * (e.g. non enum class)
	 */
	public static String[] getEnumValues(Class<?> clazz) {
		// getEnumConstants returns null when clazz is not an enum type.
		Object[] properties = clazz.getEnumConstants();
		if (properties == null)
			return null;

		String[] ret = new String[properties.length];
		for (int i = 0; i < properties.length; ++i)
			ret[i] = properties[i].toString();
		
		return ret;
	}

	/**
	 * Gets the enum type out of a typed event observable (e.g. {@link DeviceObservable})
	 * @param clazz the class to extract the enum from
	 * @return the enum class or null
	 */
	public static <T extends Enum<T>> Class<T> getPropertyEnum(
			Class<? extends Observable<? extends TypedEvent<T>>> clazz) {
		// g1[0] is the event type bound to Observable. Its TypedEvent argument, g2[0], is the
		// property enum. Either lookup failing yields null.
		GClass[] g1 = GClass.getGenericsOf(GClass.fromClass(clazz),
				Observable.class);
		if (g1 == null)
			return null;
		GClass event = g1[0];
		GClass[] g2 = GClass.getGenericsOf(event, TypedEvent.class);
		if (g2 == null)
			return null;
		// FIXME unchecked
		return (Class<T>) g2[0].getBaseClass();
	}

	/**
	 * Gets all properties of an typed event observable (e.g.
	 *         {@link DeviceObservable}) descriptor
	 * 
	 * @param clazz
	 *            the class to get the properties from
	 * @return string representations fo the properties or null
	 */
	public static <T extends Enum<T>> String[] getProperties(
			Class<? extends Observable<? extends TypedEvent<T>>> clazz) {
		// Null is returned when the enum could not be resolved from the generics.
		Class<T> penum = getPropertyEnum(clazz);
		if (penum != null)
			return getEnumValues(penum);

		return null;
	}

	/**
	 * Gets all properties of an typed event observable (e.g.
	 * {@link DeviceObservable}) descriptor
	 * 
	 * @param cd
	 *            the class descriptor to get the properties from
	 * @return string representations fo the properties or null
	 */
	public static <T extends Enum<T>> String[] getProperties(ClassDescriptor cd) {
		// A descriptor without a generic class has no properties.
		GClass gclass = cd.getGClass();
		if (gclass == null)
			return null;

		Class<?> clazz = gclass.getBaseClass();
		Class<? extends Observable<? extends TypedEvent<T>>> clazz2 = null;
		try {
			// This generic cast is erased at run time, so it checks nothing about Observable or
			// TypedEvent.
			clazz2 = (Class<? extends Observable<? extends TypedEvent<T>>>) clazz;
		} catch (ClassCastException e1) {
		}

		if (clazz2 == null)
			return null;

		return getProperties(clazz2);
	}
}
