/*
 * Describes one method parameter by name, type, attributes and help text; MethodDescriptor builds
 * it from reflected annotations, while the second constructor takes an already resolved Type, an
 * attribute map and a plain help string.
 */
package de.milaro.core.base.descriptor;

import de.milaro.core.base.annotation.Attributes;
import de.milaro.core.base.annotation.HelpText;
import de.milaro.core.base.annotation.TypeName;
import de.milaro.core.base.gclass.GClass;
import de.milaro.core.base.type.Type;

import java.util.Map;

/**
 * A ParameterDescriptor is a descriptor for a parameter of a Java method.
 * 
 */
@TypeName("parameter-descriptor")
public class ParameterDescriptor extends AbstractDescriptor<ParameterDescriptor> {
	public ParameterDescriptor(String name, GClass gclass,
			Attributes attributes,
			HelpText helpText) {
		super(name, gclass, attributes, helpText);
	}

	public ParameterDescriptor(String name, Type type, Map<String, String> attributes,
			String helpText) {
		super(name, type, attributes, helpText);
	}
}
