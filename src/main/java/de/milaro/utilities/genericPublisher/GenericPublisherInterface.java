package de.milaro.utilities.genericPublisher;

import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

/**
 * Operations offered remotely through the "_GP_remote" object. Context objects are passed as
 * string ids rather than references.
 */
public interface GenericPublisherInterface {
	<T> ArrayList<T> executeTask(String task, Object... args);

	/**
	 * A null contextObject means the option runs without a context object.
	 */
	void parseOption(String name, String contextObject, List<String> parameters) throws Exception;

	void invokeOption(String name, String contextObject, Object... parameters) throws Exception;

	/**
	 * returns the position of the undocked tab with the given title
	 */
	Point undockedTabGetPosition(String title) throws Exception;

	/**
	 * sets the position of the undocked tab with the given title
	 */
	void undockedTabSetPosition(String title, int x, int y) throws Exception;

	/**
	 * returns the size of the undocked tab with the given title
	 */
	Point undockedTabGetSize(String title) throws Exception;

	/**
	 * sets the size of the undocked tab with the given title
	 */
	void undockedTabSetSize(String title, int width, int height) throws Exception;
}
