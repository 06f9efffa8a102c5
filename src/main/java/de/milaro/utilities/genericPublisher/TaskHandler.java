package de.milaro.utilities.genericPublisher;

/**
 * Handler for a grouped list of GenericPublisher tasks
 */
public interface TaskHandler {
	/**
	 * Receives the task name, so one handler can serve several tasks. The return value is
	 * collected by executeTask.
	 */
	public Object run(String task, Object... args);
}
