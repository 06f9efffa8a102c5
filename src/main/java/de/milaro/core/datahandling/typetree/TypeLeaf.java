/*
 * Leaf of a type tree describing one value: its Java class, a data category, a unit, a validity
 * (-1 unless given) and a frequency (0.0 unless given). Constructors take either a property map or
 * a flat key/value varargs list, which produceMap turns into a map. In tree operations a leaf is a
 * one-element tree: it flattens to itself, counts as one leaf and accepts only the empty path.
 * Matching against another tree compares nothing but the Java class.
 */
package de.milaro.core.datahandling.typetree;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 
 * A leaf of an TypeTree. It contains a data type.
 *
 * 
 */

public class TypeLeaf extends TypeTree {

	public enum DataType {
		NOMINAL, DISCRETE, CONTINUOUS, BOOLEAN, TEXT, DATE, UNKNOWN
	}

	private Class<?> javaClass;
	private Unit unit;
	private DataType dataType;
	private long validity;
	private double frequency;

	public TypeLeaf(String name, Class<?> clazz, DataType dataType, Map<String, Object> properties, Unit unit) {
		super(name, properties);
		this.javaClass = clazz;
		this.dataType = dataType;
		this.unit = unit;
		this.validity = -1;
		this.frequency = 0.0;
	}

	public TypeLeaf(String name, Class<?> clazz, DataType dataType, Map<String, Object> properties, Unit unit, long validity, double frequency) {
		super(name, properties);
		this.javaClass = clazz;
		this.dataType = dataType;
		this.unit = unit;
		this.validity = validity;
		this.frequency = frequency;
	}

	/**
	 * Pairs consecutive arguments: ("min", 0, "max", 10) gives {min=0, max=10}. An odd count, or a
	 * non-String at an even index, throws IllegalArgumentException naming that index. A repeated
	 * key keeps its last value, and no arguments give an empty map.
	 */
	private static Map<String, Object> produceMap(Object[] args) {
		Map<String, Object> map = new HashMap<String, Object>();
		if (args.length % 2 != 0) {
			throw new IllegalArgumentException("The number of arguments must be even!!");
		}
		for (int i = 0; i < args.length / 2; i++) {
			if (args[2 * i] instanceof String) {
				map.put((String) args[2 * i], args[2 * i + 1]);
			} else {
				throw new IllegalArgumentException("Every second argument must be a string, but the " + 2 * i + "th isn't!!");
			}
		}
		return map;
	}

	/**
	 * The varargs constructors take the data type before the class, the reverse of the map
	 * constructors.
	 */
	public TypeLeaf(String name, DataType dataType, Class<?> clazz, Unit unit, Object... properties) {
		super(name, produceMap(properties));
		this.javaClass = clazz;
		this.dataType = dataType;
		this.unit = unit;
		this.validity = -1;
		this.frequency = 0.0;
	}

	public TypeLeaf(String name, DataType dataType, Class<?> clazz, Unit unit, long validity, double frequency, Object... properties) {
		super(name, produceMap(properties));
		this.javaClass = clazz;
		this.dataType = dataType;
		this.unit = unit;
		this.validity = validity;
		this.frequency = frequency;
	}

	@Override
	public List<TypeLeaf> getFlat() {
		List<TypeLeaf> list = new LinkedList<TypeLeaf>();
		list.add(this);
		return list;
	}

	@Override
	public int getNumberOfLeafs() {
		return 1;
	}

	@Override
	public TypeTree getSubTree(int... path) {
		// A leaf has no children, so any index in the path is rejected.
		if (path.length != 0) {
			throw new IllegalArgumentException("You have given a path that is too long");
		}
		return this;
	}

	@Override
	public boolean isLeaf() {
		return true;
	}

	public Class<?> getType() {
		return javaClass;
	}

	public Unit getUnit() {
		return unit;
	}

	public DataType getDataType() {
		return dataType;
	}

	public void setUnit(Unit unit) {
		this.unit = unit;
	}

	public void setDataType(DataType dataType) {
		this.dataType = dataType;
	}

	public void setType(Class<?> type) {
		this.javaClass = type;
	}

	@Override
	public String toString() {
		return "[:" + getName() + "@" + (javaClass == null ? "null" : javaClass.getName()) + "]";
	}

	@Override
	public TypeTree clone() {
		// Property values and the unit are shared, not copied.
		HashMap<String, Object> map = new HashMap<String, Object>();
		// Copies validity and frequency along with the other fields, so the clone keeps the same
		// timing data.
		for (String entry : getProperties()) {
			map.put(entry, getProperty(entry));
		}
		return new TypeLeaf(getName(), javaClass, dataType, map, unit, validity, frequency);
	}

	/**
	 * The properties map is taken by reference, not copied. Validity and frequency keep this
	 * leaf's own values.
	 */
	public void replace(TypeLeaf typeLeaf) {
		dataType = typeLeaf.dataType;
		properties = typeLeaf.properties;
		javaClass = typeLeaf.javaClass;
		name = typeLeaf.name;
		unit = typeLeaf.unit;
	}

	@Override
	public boolean isMatchable(TypeTree typetree) {

		// Only Java class equality counts; name, unit, data type and properties are ignored. A
		// leaf whose class is null throws NullPointerException here.
		if (!(typetree instanceof TypeLeaf)) {
			return false;
		} else {
			if (this.getType().equals(((TypeLeaf) typetree).getType())) {
				return true;
			} else
				return false;
		}

	}

	public long getValidity() {
		return validity;
	}

	public double getFrequency() {
		return frequency;
	}

	public void setFrequency(double frequency) {
		this.frequency = frequency;
	}

	public void setValidity(long validity) {
		this.validity = validity;
	}
}
