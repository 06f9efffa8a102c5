package de.milaro.core.datahandling.util;

import java.io.IOException;

/**
 * This interface provides a method to repeat a request or library call to an
 * external entity.Implementing classes <b>must</b> guarantee that when this
 * method is called, the request from which this object was generated is
 * repeated. Note that it is not guaranteed that this re-execution will give the
 * same result as the first execution.
 * 
 * 
 */
public interface Repeatable {

	/**
	 * Re-executes a request or library call to an external entity.
	 * 
	 * @throws IOException
	 *             iff a failure during communication with the external entity
	 *             occurred
	 */
	public void repeat() throws IOException;
}
