package de.milaro.core.datahandling;

/**
 * A processor produces data and can be configured to process its input.
 * 
 */
public interface Processor extends Consumer, Producer {

}
