/*
 * A filter that matches every input, whatever the properties and world state are; all instances
 * are equal to each other.
 */
package de.milaro.core.base.filter.impl;

import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.base.annotation.TypeName;
import de.milaro.core.base.filter.Filter;
import de.milaro.core.base.filter.PropertySource;

import java.util.List;
import java.util.Map;

/**
 * The filter that matches everything ({@link Filter#EMPTY}).
 */
@TypeName("filter-empty")
public class EmptyFilter extends Filter {
	public EmptyFilter() {
	}
	
	@Override
	public boolean equals(Object obj) {
		return obj instanceof EmptyFilter;
	}
	
	@Override
	public int hashCode() {
		return EmptyFilter.class.hashCode();
	}
	
	@Override
	public List<Filter> getSubFilters() {
		// Returns null rather than an empty list, so callers must check for null.
		return null;
	}
	
	@Override
	public boolean matches(PropertySource properties, Map<String, Map<String, Tree>> worldstate) {
		return true;
	}
	
	@Override
	public String toString() {
		// Printing nothing lets the Parser read the text back as Filter.EMPTY, because its first
		// token is then end of input.
		return "";
	}
}
