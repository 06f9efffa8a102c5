package de.milaro.core.datahandling;

/**
 * Classes implementing this interface can be rewound, re-reading data to give
 * the previous output.
 *
 */
public interface Rewindable {

	/**
	 * Indicates the operation to rewind.
	 */
	public void rewind() throws Exception;
	
}
