package de.milaro.core.datahandling.typetree;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 
 * The type of the data items flowing through a port: a tree of named nodes whose leaves carry the
 * data types. Each tree has a name and a map of properties.
 * 
 * @see TypeLeaf
 * @see TypeNode
 */

public abstract class TypeTree implements Cloneable {

	protected String name;
	protected Map<String, Object> properties;

	public TypeTree(String name, Map<String, Object> properties) {
		this.name = name;
		this.properties = properties == null ? new HashMap<String, Object>() : properties;
	}

	public String getName() {
		return name;
	}

	/**
	 * @return the keys of the properties
	 */
	public Set<String> getProperties() {
		return properties.keySet();
	}

	public Object getProperty(String key) {
		return properties.get(key);
	}

	public <T> T getProperty(String key, Class<T> clazz) {
		return clazz.cast(properties.get(key));
	}

	/**
	 * @return the leaves of this tree from left to right
	 */
	public abstract List<TypeLeaf> getFlat();

	public abstract int getNumberOfLeafs();

	/**
	 * @param path
	 *            the index of the subtree on each level
	 * @return the subtree at the given path; the empty path gives this tree
	 */
	public abstract TypeTree getSubTree(int... path);

	public abstract boolean isLeaf();

	/**
	 * @return whether data of the given type fits this type
	 */
	public abstract boolean isMatchable(TypeTree typetree);

	@Override
	public abstract TypeTree clone();

}
