/*
 * Finds the enum constant whose text form equals a given name, throwing a DeserializableException
 * tied to the source leaf node when none matches.
 */
package de.milaro.core.base.serialization.util;

import de.milaro.core.base.abstracttree.LeafNode;
import de.milaro.core.base.exception.DeserializableException;

import java.util.Arrays;
import java.util.List;

public abstract class EnumTools {
	public static Object getEnumConstant(LeafNode exp, String name,
			Class<?> enumClass) throws DeserializableException {
		List<?> list = Arrays.asList(enumClass.getEnumConstants());
		for (int i = 0; i < list.size(); i++) {
			// Compares toString rather than name(), so an overridden toString decides the match,
			// and the first matching constant wins.
			if (list.get(i).toString().equals(name)) {
				return list.get(i);
			}
		}
		throw new DeserializableException(exp, "item \"" + name
				+ "\" is not element of enum \"" + enumClass.getName() + "\"");
	}
}
