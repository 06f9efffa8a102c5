/*
 * Picks an editor for a parameter type: a BooleanInput for boolean or Boolean, a StringInput for
 * String, a dropdown of constants for enums, and otherwise a TreeInput that parses S-expression
 * text.
 */
package de.milaro.utilities.genericPublisher.parameterInput;

import de.milaro.core.base.gclass.GClass;

import java.util.HashSet;

public class ParameterInputFactory {

	private static final GClass class_bool = GClass.fromClass(boolean.class);
	private static final GClass class_Bool = GClass.fromClass(Boolean.class);
	private static final GClass class_String = GClass.fromClass(String.class);

	public static <T> ParameterInput<T> getParameterInput(Class<T> clazz) {
		return getParameterInput(GClass.fromClass(clazz), clazz);
	}

	@SuppressWarnings("unchecked")
	public static <T> ParameterInput<T> getParameterInput(GClass clazz, Class<T> base) {

		// Precondition: the GClass must describe the same base class as the given Class.
		if (!base.equals(clazz.getBaseClass())) {
			throw new AssertionError("given class and base class do not match");
		}

		if (class_bool.equals(clazz) || class_Bool.equals(clazz)) { return (ParameterInput<T>) new BooleanInput(false); }

		if (class_String.equals(clazz)) { return (ParameterInput<T>) new StringInput(); }

		if (base.isEnum()) {
			HashSet<T> ids = new HashSet<T>();
			for (T e : base.getEnumConstants()) {
				ids.add(e);
			}
			// The constants go through a HashSet, so their declared order is not kept, and nothing
			// is preselected.
			return new DropdownListInput<T>(ids, null, true);
		}

		return new TreeInput<T>(clazz);
	}
}
