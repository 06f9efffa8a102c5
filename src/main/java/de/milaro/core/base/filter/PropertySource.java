package de.milaro.core.base.filter;

import de.milaro.core.base.abstracttree.Tree;

/**
 * <p>
 *  A PropertySource provides access to a property at runtime from a specific source.
 *  Typically, this would be the properties and a property defined by a specific name.
 * </p>
 *
 * <p>
 *  This decouples the application's classes that require such properties at runtime from the actual implementation.
 * </p>
 */
public interface PropertySource {


    /**
     * Returns whether the property source has a property.
     *
     * @param name the name of the property, being identified by a name.
     * @return true if there is a property defined by that parameter; false otherwise.
     */
    public boolean hasProperty(String name);

    /**
     * Get a property defined by the given name.
     *
     * @param name the name of the property.
     * @return the value or null, if such a property does not exist.
     */
    public Tree getProperty(String name);
}
