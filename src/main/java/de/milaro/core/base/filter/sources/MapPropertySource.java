/*
 * Answers property lookups straight from a caller-supplied map of names to trees, so presence and
 * value are the map's own containsKey and get results.
 */
package de.milaro.core.base.filter.sources;

import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.base.filter.PropertySource;

import java.util.Map;

public class MapPropertySource implements PropertySource {
	private final Map<String, Tree> properties;
	
	public MapPropertySource(Map<String, Tree> properties) {
		this.properties = properties;
	}
	
	public boolean hasProperty(String name) {
		return properties.containsKey(name);
	}
	
	public Tree getProperty(String name) {
		return properties.get(name);
	}
	
	public String toString() {
		return properties.toString();
	}
}
