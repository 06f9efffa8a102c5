/*
 * Swing editor contract for one typed value, shown via its component.
 */
package de.milaro.utilities.genericPublisher.parameterInput;

import java.awt.Component;

public interface ParameterInput<T> {

	boolean hasValidValue();

	T getValue();

	void setValue(T value);

	Component getComponent();
}
