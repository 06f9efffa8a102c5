/*
 * Immutable value naming one tie of an input to an output on a given PortType; the annotated
 * constructor lets the framework rebuild it from serialized Input, Output and Type properties, and
 * the getters return the public final fields.
 */
package de.milaro.devices.extron;

import de.milaro.core.base.annotation.P;
import de.milaro.core.base.annotation.TypeName;
import de.milaro.core.base.annotation.serialization.DeserializationConstructor;
import de.milaro.devices.extron.Extron.PortType;

@TypeName("extron-binding")
public final class ExtronBinding {

	public final int input, output;
	public final PortType type;
	
	@DeserializationConstructor
	public ExtronBinding(@P("Input") int input, @P("Output") int output, @P("Type") PortType type) {
		this.input = input;
		this.output = output;
		this.type = type;
	}
	
	public int getInput() {
		return this.input;
	}
	
	public int getOutput() {
		return this.output;
	}
	
	public PortType getType() {
		return this.type;
	}
	
}
