package de.milaro.core.base.serialization.serializer;

import de.milaro.core.base.abstracttree.InnerNode;
import de.milaro.core.base.abstracttree.LeafNode;
import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.base.exception.DeserializableException;
import de.milaro.core.base.gclass.GArray;
import de.milaro.core.base.gclass.GClass;
import de.milaro.core.base.serialization.Deserializer;
import de.milaro.core.base.serialization.Serializer;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;
import java.util.Map;

/**
 * Serializes and deserializes a java number object.
 * <p>
 * All numbers are stored with their decimal value, which may have a '.' for the decimal digits and is always printed as fixed point expression, never as exponent expressions like "1.0E10". NaN and the
 * infinities are written as "NaN", "Inf" and "-Inf".
 * <p>
 * If the explicit-flag is set, the following numbers are followed by a modifier:
 * <ul>
 * <li>'l' for a java.lang.Long</li>
 * <li>'s' for a java.lang.Short</li>
 * <li>'b' for a java.lang.Byte</li>
 * <li>'f' for a java.lang.Float</li>
 * </ul>
 * <p>
 * Deserialization of numbers:
 * <ul>
 * <li>If one of the numeric primitives or java.lang.* classes is stated as target type, then the resulting number will be of that type. Any given modifier must match that type.</li>
 * <li>If the target type is "Number" or "Object" and no modifier is given, the type will be Double if the number had a '.', and Integer otherwise.</li>
 * <li>If the target type is "Number" or "Object" and a modifier is given, the number will be converted to the modifier type ('b', 's', 'i', 'l', 'f', 'd', case insensitive).</li>
 * <li>Decimal numbers cannot be converted to Integer, Long, Byte and Short; Integer, Byte and Short are checked for sufficient storage size.</li>
 * </ul>
 */
class NumberSerializer implements Serializer<Number>, Deserializer<Number> {
	/** instance of this serializer */
	static final NumberSerializer instance = new NumberSerializer();

	/**
	 * helper class for storing information about a number
	 */
	static class NumberInfo {
		/** modifier of the number, or null */
		final Character modifier;
		/** the number */
		final Number number;
		/** does the number have a separator (i.e., a . for distinguishing the decimal part) */
		final boolean separator;

		/**
		 * constructor
		 * 
		 * @param modifier
		 *        the modifier of the number
		 * @param number
		 *        the number it self
		 * @param separator
		 *        does the number have decimal digits (that is why, a . was in its string representation)
		 */
		NumberInfo(Character modifier, Number number, boolean separator) {
			this.modifier = modifier;
			this.number = number;
			this.separator = separator;
		}
	}

	/**
	 * Serializes a java number object
	 * 
	 * @param object
	 *        number object given as java.lang.Number
	 * @param explicit
	 *        shall explicit information about all occurring objects be serialized
	 * @param refmap
	 *        map from already serialized objects to their unique ids (usually a unique integer)
	 * @param classLoader
	 *        class loader that can be used to load classes that are not found
	 */
	@Override
	public Tree serialize(Number object, boolean explicit, Map<Object, String> refmap, ClassLoader classLoader) {
		if (Double.isNaN(object.doubleValue()))
			return new LeafNode("NaN");
		else if (Double.POSITIVE_INFINITY == object.doubleValue())
			return new LeafNode("Inf");
		else if (Double.NEGATIVE_INFINITY == object.doubleValue())
			return new LeafNode("-Inf");

		NumberFormat numberFormat = getNumberFormat();

		String ret = numberFormat.format(object);
		if ((object instanceof Double || object instanceof Float && !explicit) && ret.indexOf('.') < 0)
			ret += ".0";

		if (explicit) {
			if (object instanceof Byte)
				ret += "b";
			if (object instanceof Short)
				ret += "s";
			if (object instanceof Long)
				ret += "l";
			if (object instanceof Float)
				ret += "f";
		}

		return new LeafNode(ret);
	}

	/**
	 * Deserialize a java number. See class documentation to find all possibilities how numbers can be deserialized.
	 * 
	 * @param exps
	 *        Tree elements that describe the object that shall be created
	 * @param toClass
	 *        Class to which the object shall be converted
	 * @param classLoader
	 *        class loader that can be used to load classes that are not found
	 * @param id
	 *        identifier for the object that is to be created
	 * @param idmap
	 *        map from ids to with deserialized objects. If the identifiert is not null, then the deserialized object must be added to the mapping idmap
	 */
	@Override
	public Number deserialize(Tree[] exps, GClass toClass, ClassLoader classLoader, String id, Map<String, Object> idmap)
			throws DeserializableException {
		if (toClass instanceof GArray)
			throw new DeserializableException(new InnerNode(exps), "cannot convert number to array type: " + toClass);
		if (exps.length != 1)
			throw new DeserializableException(new InnerNode(exps), "Number needs 1 element");
		if (exps[0].getType() != Tree.Type.LEAF)
			throw new DeserializableException(new InnerNode(exps), "Number needs to be a LeafNode");

		Class<?> base = toClass.getBaseClass();

		LeafNode leaf = (LeafNode) exps[0];
		NumberInfo ni = deserializeNumber(leaf);
		if (base == byte.class || base == Byte.class) {
			if (ni.modifier == null || ni.modifier == 'b' || ni.modifier == 'B')
				return toByte(leaf, ni.number);
			throw new DeserializableException(exps[0], "modifier " + ni.modifier + " mismatch for " + toClass);
		} else if (base == short.class || base == Short.class) {
			if (ni.modifier == null || ni.modifier == 's' || ni.modifier == 'S')
				return toShort(leaf, ni.number);
			throw new DeserializableException(exps[0], "modifier " + ni.modifier + " mismatch for " + toClass);
		} else if (base == int.class || base == Integer.class) {
			if (ni.modifier == null || ni.modifier == 'i' || ni.modifier == 'I')
				return toInteger(leaf, ni.number);
			throw new DeserializableException(exps[0], "modifier " + ni.modifier + " mismatch for " + toClass);
		} else if (base == long.class || base == Long.class) {
			if (ni.modifier == null || ni.modifier == 'l' || ni.modifier == 'L')
				return toLong(leaf, ni.number);
			throw new DeserializableException(exps[0], "modifier " + ni.modifier + " mismatch for " + toClass);
		} else if (base == float.class || base == Float.class) {
			if (ni.modifier == null || ni.modifier == 'f' || ni.modifier == 'F')
				return new Float(ni.number.floatValue());
			throw new DeserializableException(exps[0], "modifier " + ni.modifier + " mismatch for " + toClass);
		} else if (base == double.class || base == Double.class) {
			if (ni.modifier == null || ni.modifier == 'd' || ni.modifier == 'D')
				return new Double(ni.number.doubleValue());
			throw new DeserializableException(exps[0], "modifier " + ni.modifier + " mismatch for " + toClass);
		} else if (base == Number.class || base == Object.class) {
			if (ni.modifier == null) {
				if (ni.separator)
					return new Double(ni.number.doubleValue());
				return toInteger(leaf, ni.number);
			}
			if (ni.modifier == 'b' || ni.modifier == 'B')
				return toByte(leaf, ni.number);
			if (ni.modifier == 's' || ni.modifier == 'S')
				return toShort(leaf, ni.number);
			if (ni.modifier == 'i' || ni.modifier == 'I')
				return toInteger(leaf, ni.number);
			if (ni.modifier == 'l' || ni.modifier == 'L')
				return toLong(leaf, ni.number);
			if (ni.modifier == 'f' || ni.modifier == 'F')
				return new Float(ni.number.floatValue());
			if (ni.modifier == 'd' || ni.modifier == 'D')
				return new Double(ni.number.doubleValue());
		}
		throw new DeserializableException(leaf, "unknown modifier '" + ni.modifier + "': number \"" + ni.number + "\"" + " cannot be converted to type "
				+ toClass);
	}

	/**
	 * Deserialize a number expression (left out the class-path description)
	 * 
	 * @param atom
	 *        atom to deserialize
	 * @return the deserialized number
	 * @throws DeserializableException
	 *         if the number can not be parsed
	 */
	static NumberInfo deserializeNumber(LeafNode atom) throws DeserializableException {
		String data = atom.getUTF8Data();
		if (data.equals("NaN") || data.equals("Inf") || data.equals("-Inf"))
			return new NumberInfo(null, data.equals("NaN") ? Double.NaN : data.startsWith("-") ? Double.NEGATIVE_INFINITY : Double.POSITIVE_INFINITY, true);
		boolean seperator = false; // is there a . in the number. if yes, it might be a double or a float
		for (int i = 0; i < data.length(); i++) {
			if (!((data.charAt(i) >= '0') && (data.charAt(i) <= '9')) && !((i == 0) && (data.charAt(i) == '-')) && !(i == (data.length() - 1))) {
				if (!seperator && (data.charAt(i) == '.')) {
					seperator = true;
				} else
					throw new DeserializableException(atom, "illegal character in number at position " + i);
			}
		}

		Number number;
		try {
			NumberFormat numberFormat = getNumberFormat();
			number = numberFormat.parse(data);
		} catch (ParseException e) {
			throw new DeserializableException(atom, e, "error while parsing number");
		}

		// check if the number has a modifier
		Character modifier = null;
		char last = data.charAt(data.length() - 1);
		if ((!(last >= '0') || !(last <= '9')) && last != '.')
			modifier = last;

		return new NumberInfo(modifier, number, seperator);
	}

	/**
	 * helper method to retrieve consistent NumberFormats where there are no limitations on the decimal digits, grouping digits are not used, and the parsing uses an
	 * standard, english locale (to be sure that 42.12 gets correctly parsed).
	 * 
	 * @return returns a default NumberFormat as use by this class
	 */
	static NumberFormat getNumberFormat() {
		NumberFormat numberFormat = NumberFormat.getInstance(Locale.ENGLISH);
		numberFormat.setGroupingUsed(false);
		numberFormat.setMaximumFractionDigits(Integer.MAX_VALUE);
		return numberFormat;
	}

	/**
	 * Converts the parsed number to type Byte. Conversion is checked for valid Byte size. Conversion from decimal number to Byte is not supported/forbidden.
	 * 
	 * @param atom
	 *        the atom serialization to deserialize
	 * @param number
	 *        the parsed number
	 * @return the number, but as Byte-object
	 * @throws DeserializableException
	 *         if the conversion is not possible
	 */
	static Byte toByte(LeafNode atom, Number number) throws DeserializableException {
		if (!((number instanceof Double) || (number instanceof Float))) {
			if ((Byte.MIN_VALUE <= number.longValue()) && (Byte.MAX_VALUE >= number.longValue()))
				return number.byteValue();
			else
				throw new DeserializableException(atom, "number " + number + " cannot be converted to type Byte as it is out of bounds");
		} else
			throw new DeserializableException(atom, "number " + number + " cannot be converted to type Byte as it is not an integer");
	}

	/**
	 * Converts the parsed number to type Short. Conversion is checked for valid Short size. Conversions from decimal number to Short are not supported/forbidden.
	 * 
	 * @param atom
	 *        the atom serialization to deserialize
	 * @param number
	 *        the parsed number
	 * @return the number, but as Short-object
	 * @throws DeserializableException
	 *         if the conversion is not possible
	 */
	static Short toShort(LeafNode atom, Number number) throws DeserializableException {
		if (!((number instanceof Double) || (number instanceof Float))) {
			if ((Short.MIN_VALUE <= number.longValue()) && (Short.MAX_VALUE >= number.longValue()))
				return new Short(number.shortValue());
			else
				throw new DeserializableException(atom, "number " + number + " cannot be converted to type Short as it is out of bounds");
		} else
			throw new DeserializableException(atom, "number " + number + " cannot be converted to type Short as it is not an integer");
	}

	/**
	 * Converts the parsed number to type Integer. Conversion is checked for valid Integer size. Conversions from decimal number to Integer are not supported/forbidden.
	 * 
	 * @param atom
	 *        the atom serialization to deserialize
	 * @param number
	 *        the parsed number
	 * @return the number, but as Integer-object
	 * @throws DeserializableException
	 *         if the conversion is not possible
	 */
	static Integer toInteger(LeafNode atom, Number number) throws DeserializableException {
		if (!((number instanceof Double) || (number instanceof Float))) {
			if ((Integer.MIN_VALUE <= number.longValue()) && (Integer.MAX_VALUE >= number.longValue()))
				return new Integer(number.intValue());
			else
				throw new DeserializableException(atom, "number " + number + " cannot be converted to type Integer as it is out of bounds");
		} else
			throw new DeserializableException(atom, "number " + number + " cannot be converted to type Integer as it is not an integer");
	}

	/**
	 * Converts the parsed number to type Long. Conversions from decimal number to Long are not supported/forbidden.
	 * 
	 * @param atom
	 *        the atom serialization to deserialize
	 * @param number
	 *        the parsed number
	 * @return the number, but as Long-object
	 * @throws DeserializableException
	 *         if the conversion is not possible
	 */
	static Long toLong(LeafNode atom, Number number) throws DeserializableException {
		if (!((number instanceof Double) || (number instanceof Float)))
			return new Long(number.longValue());
		else
			throw new DeserializableException(atom, "number " + number + " cannot be converted to type Long as it is not an integer");
	}
}
