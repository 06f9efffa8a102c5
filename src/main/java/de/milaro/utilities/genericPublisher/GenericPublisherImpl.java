/*
 * Exposes GenericPublisher's static task and option entry points as an object, and the static
 * setup of GenericPublisher registers an instance under an id for remote use. Remote callers name
 * the context object by a string, which is looked up in ObjectHandler.objects before the call is
 * forwarded. The tab methods forward to GUIHandler.consoleWrapper and only work after the GUI is
 * active.
 */
package de.milaro.utilities.genericPublisher;

import de.milaro.utilities.genericPublisher.handler.GUIHandler;
import de.milaro.utilities.genericPublisher.handler.ObjectHandler;

import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

public class GenericPublisherImpl implements GenericPublisherInterface {
	@Override
	public <T> ArrayList<T> executeTask(String task, Object... args) {
		return GenericPublisher.executeTask(task, args);
	}

	@Override
	public void parseOption(String name, String contextObject, List<String> parameters) throws Exception {
		Object o = null;
		// A null name passes a null context, unlike GenericPublisher's own overloads, which fall
		// back to ObjectHandler.lastObject.
		if (contextObject != null)
			synchronized (ObjectHandler.objects) {
				o = ObjectHandler.objects.getLeft(contextObject);
			}
		GenericPublisher.parseOption(name, o, parameters);
	}

	@Override
	public void invokeOption(String name, String contextObject, Object... parameters) throws Exception {
		Object o = null;
		if (contextObject != null)
			synchronized (ObjectHandler.objects) {
				o = ObjectHandler.objects.getLeft(contextObject);
			}
		GenericPublisher.invokeOption(name, o, parameters);
	}

	@Override
	public Point undockedTabGetPosition(String title) throws Exception {
		// Throws a checked Exception with a message, rather than failing with a null dereference,
		// when the GUI has not been set up yet.
		if (GUIHandler.consoleWrapper == null) throw new Exception("gui must be activated first");
		return GUIHandler.consoleWrapper.undockedTabGetPosition(title);
	}

	@Override
	public void undockedTabSetPosition(String title, int x, int y) throws Exception {
		if (GUIHandler.consoleWrapper == null) throw new Exception("gui must be activated first");
		GUIHandler.consoleWrapper.undockedTabSetPosition(title, x, y);
	}

	@Override
	public Point undockedTabGetSize(String title) throws Exception {
		if (GUIHandler.consoleWrapper == null) throw new Exception("gui must be activated first");
		return GUIHandler.consoleWrapper.undockedTabGetSize(title);
	}

	@Override
	public void undockedTabSetSize(String title, int width, int height) throws Exception {
		if (GUIHandler.consoleWrapper == null) throw new Exception("gui must be activated first");
		GUIHandler.consoleWrapper.undockedTabSetSize(title, width, height);
	}
}
