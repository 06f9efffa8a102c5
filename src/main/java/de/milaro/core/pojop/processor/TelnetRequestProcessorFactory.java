package de.milaro.core.pojop.processor;

/**
 * Telnet {@link RequestProcessorFactory}.
 * Mainly the same as {@link SimpleRequestProcessorFactory} but that returns another {@link #getInterfaceIdentifier()} for multi PML-interface scenarios.
 * 
 * @see SimpleRequestProcessorFactory
 */
public class TelnetRequestProcessorFactory extends SimpleRequestProcessorFactory {

	@Override
	public String getInterfaceIdentifier() {
		// The ".implicit" suffix is added when explicit is false, so the two modes give distinct
		// identifiers: "Telnet" or "Telnet.implicit".
		return "Telnet" + (explicit ? "" : ".implicit");
	}

}
