package de.milaro.utilities.genericPublisher;

import de.milaro.core.base.type.Pair;
import de.milaro.core.base.type.PropertyMap;
import de.milaro.core.logging.BasicConfigurator;
import de.milaro.utilities.genericPublisher.gui.DefaultHandlerDialog;
import de.milaro.utilities.genericPublisher.handler.AddRemoveDeviceHandler;
import de.milaro.utilities.genericPublisher.handler.BasicHandler;
import de.milaro.utilities.genericPublisher.handler.DevicePropertyHandler;
import de.milaro.utilities.genericPublisher.handler.GUIHandler;
import de.milaro.utilities.genericPublisher.handler.GoalBasedInteractionHandler;
import de.milaro.utilities.genericPublisher.handler.InfrastructureHandler;
import de.milaro.utilities.genericPublisher.handler.LocalInfrastructureHandler;
import de.milaro.utilities.genericPublisher.handler.LoggingHandler;
import de.milaro.utilities.genericPublisher.handler.ObjectHandler;
import de.milaro.utilities.genericPublisher.handler.POJOPHandler;
import de.milaro.utilities.genericPublisher.handler.PubSubHandler;
import de.milaro.utilities.genericPublisher.handler.PublishHandler;
import de.milaro.utilities.genericPublisher.handler.RecordingHandler;
import de.milaro.utilities.genericPublisher.handler.Report;
import de.milaro.utilities.genericPublisher.handler.TuplespaceHandler;
import de.milaro.utilities.optionparser.Handler;
import de.milaro.utilities.optionparser.OptionParser;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * GenericPublisher is a tool for activating and controlling publishing of
 * information of different types from different sources to multiple
 * destinations using different protocols. It is implemented as a library that
 * can be used by other projects and programs to allow them to access the
 * functionality provided by the handler modules.
 */
public class GenericPublisher {
	private static final Logger LOGGER = LogManager.getLogger(GenericPublisher.class);

	/**
	 * Maps each task name to its handlers in registration order. Guarded by synchronizing on this
	 * map.
	 */
	private static final HashMap<String, ArrayList<TaskHandler>> taskHandlers = new HashMap<String, ArrayList<TaskHandler>>();

	/** the parser holding the handler classes that are currently in use */
	public static final OptionParser optionParser;

	/** task name called before the shutdown task */
	public static final String TASK_SHUTDOWN_PRE = "pre shutdown";

	/** task name called by delegates when they should stop all actions */
	public static final String TASK_SHUTDOWN = "shutdown";

	/** task name called by delegates right before the gp terminates */
	public static final String TASK_SHUTDOWN_FINAL = "final shutdown";

	/** task name called when a shutdownWait has stopped its actions */
	public static final String TASK_SHUTDOWN_NOTIFY = "shutdown notify";

	/**
	 * task that is called after GP started to wait for threads started in
	 * handlers to finish
	 */
	public static final String TASK_SHUTDOWN_WAITING = "waiting for shutdown";

	/** task that is called when new handlers have been added */
	public static final String TASK_NEW_HANDLER = "new handlers";

	static {
		/* initialize the option parser with the default set of handlers */
		ArrayList<Class<?>> allHandlerClasses = new ArrayList<Class<?>>(50);

		allHandlerClasses.add(BasicHandler.class);
		allHandlerClasses.add(LoggingHandler.class);
		allHandlerClasses.add(ObjectHandler.class);
		allHandlerClasses.add(GUIHandler.class);
		allHandlerClasses.add(DevicePropertyHandler.class);

		allHandlerClasses.add(InfrastructureHandler.class);
		allHandlerClasses.add(AddRemoveDeviceHandler.class);
		allHandlerClasses.add(PublishHandler.class);
		allHandlerClasses.add(POJOPHandler.class);
		allHandlerClasses.add(TuplespaceHandler.class);
		allHandlerClasses.add(PubSubHandler.class);
		allHandlerClasses.add(LocalInfrastructureHandler.class);

		allHandlerClasses.add(RecordingHandler.class);
		allHandlerClasses.add(Report.class);
		allHandlerClasses.add(GoalBasedInteractionHandler.class);

		optionParser = new OptionParser(allHandlerClasses, DefaultHandlerDialog.class);

		/* start the default logging configuration */
		BasicConfigurator.configure();

		/*
		 * register an instance of GenericPublisherInterface so remote
		 * communication is possible
		 */
		try {
			// A failure here is only logged, so class initialization still completes without the
			// remote object.
			GenericPublisherInterface gp = new GenericPublisherImpl();
			ObjectHandler.addToIdmap("_GP_remote", gp);

			synchronized (DevicePropertyHandler.properties) {
				DevicePropertyHandler.properties.put(gp, new PropertyMap());
			}

			DevicePropertyHandler.hide(gp);
		} catch (java.lang.Exception e) {
			LOGGER.error("Exception while creating the GP remote interface object", e);
		}
	}

	public static interface ShutdownWait {
		/** returns a description of what is done, phrased as progressive+object */
		String getAbortableDescription();

		/**
		 * abort the wait action; if no real abort is possible, this should
		 * still do some partial cleanup
		 */
		void abort();
	}

	/**
	 * Pending shutdown waits. Guard them by synchronizing on this set, which is also the monitor
	 * the shutdown thread waits on.
	 */
	public static final HashSet<ShutdownWait> shutdownWaits = new HashSet<ShutdownWait>();

	/**
	 * Waits that reported done before they were added to shutdownWaits; set only while the
	 * shutdown collects the waits. Guarded by synchronizing on shutdownWaits.
	 */
	private static HashSet<ShutdownWait> notifiedWaits;

	/**
	 * Fires TASK_NEW_HANDLER after the classes are added, so registered task handlers see the new
	 * set.
	 */
	public static void addHandlerClasses(Collection<Class<?>> handlerClasses) {
		optionParser.addHandler(handlerClasses);
		executeTask(TASK_NEW_HANDLER);
	}

	/**
	 * For example, name "foo", parameters [a, b] and msg "bad" give "In option foo[a, b]: bad".
	 */
	public static Exception optError(String name, List<String> parameters, String msg, Throwable e) {
		return new Exception("In option " + name + parameters + ": " + msg, e);
	}

	public static Exception optError(String name, List<String> parameters, String msg) {
		return optError(name, parameters, msg, null);
	}

	/**
	 * Registering the same handler twice makes it run twice per task.
	 */
	public static void registerTaskHandler(String task, TaskHandler taskHandler) {
		synchronized (taskHandlers) {
			ArrayList<TaskHandler> handlers = taskHandlers.get(task);
			if (handlers == null) {
				handlers = new ArrayList<TaskHandler>();
				taskHandlers.put(task, handlers);
			}
			handlers.add(taskHandler);
		}
	}

	/**
	 * Removes one occurrence. An unknown task or handler is ignored.
	 */
	public static void unregisterTaskHandler(String task, TaskHandler taskHandler) {
		synchronized (taskHandlers) {
			ArrayList<TaskHandler> handlers = taskHandlers.get(task);
			if (handlers == null) return;
			handlers.remove(taskHandler);
		}
	}

	/**
	 * Handlers run outside the lock on a snapshot, so a running handler can register, unregister
	 * or execute tasks without blocking. The result holds one entry per handler that did not
	 * throw, in registration order, nulls included. A handler that throws is logged and skipped.
	 * An unknown task gives an empty list. The cast is unchecked, so a wrong T fails only where
	 * the caller uses an element.
	 */
	public static <T> ArrayList<T> executeTask(String task, Object... args) {
		ArrayList<TaskHandler> handlers;
		synchronized (taskHandlers) {
			ArrayList<TaskHandler> registered = taskHandlers.get(task);
			if (registered == null) return new ArrayList<T>(0);

			/*
			 * copy the taskHandlers so the event listeners can be accessed
			 * again by the running listeners
			 */
			handlers = new ArrayList<TaskHandler>(registered);
		}

		ArrayList<T> result = new ArrayList<T>(handlers.size());
		for (TaskHandler t : handlers) {
			try {
				@SuppressWarnings("unchecked")
				T r = (T) t.run(task, args);
				result.add(r);
			} catch (java.lang.Exception e) {
				LOGGER.error("Exception while executing task " + task, e);
			}
		}
		return result;
	}

	/**
	 * Stops at the first failing command and wraps its error with the option name and parameters.
	 */
	public static void parseOptions(String lines) throws Exception {
		try {
			for (Pair<String, List<String>> command : OptionParser.parseOptions(lines)) {
				try {
					parseOption(command.getFirst(), command.getSecond());
				} catch (Exception e) {
					throw optError(command.getFirst(), command.getSecond(), e.getMessage(), e);
				}
			}
		} catch (Handler.HandlerException e) {
			throw new Exception(e);
		}
	}

	/**
	 * Unlike the String variant, errors propagate without the option name added.
	 */
	public static void parseOptions(List<Pair<String, List<String>>> commands) throws Exception {
		for (Pair<String, List<String>> command : commands)
			parseOption(command.getFirst(), command.getSecond());
	}

	public static void parseOption(List<String> tokens) throws Exception {
		parseOption(ObjectHandler.lastObject, tokens);
	}

	/**
	 * The first token is the option name and the rest are parameters. An empty list throws,
	 * because the capacity would be -1.
	 */
	public static void parseOption(Object contextObject, List<String> tokens) throws Exception {
		ArrayList<String> parameters = new ArrayList<String>(tokens.size() - 1);

		Iterator<String> it = tokens.iterator();
		String name = it.next();
		while (it.hasNext())
			parameters.add(it.next());

		parseOption(name, contextObject, parameters);
	}

	public static void parseOption(String name, List<String> parameters) throws Exception {
		parseOption(name, ObjectHandler.lastObject, parameters);
	}

	public static void parseOption(String name, Object contextObject, List<String> parameters) throws Exception {
		try {
			HashMap<String, Object> idmap;
			// Parse against a copy, so the lock is not held while the option is parsed and
			// invoked.
			synchronized (ObjectHandler.idmap) {
				idmap = new HashMap<String, Object>(ObjectHandler.idmap);
			}

			Object[] args = optionParser.parseOption(name, parameters, idmap);
			optionParser.invokeOption(name, contextObject, args);
		} catch (Handler.HandlerException e) {
			// Unwraps the cause so callers see the handler's own exception when it is an
			// Exception.
			if (e.getCause() instanceof Exception) throw (Exception) e.getCause();
			throw new Exception(e);
		}
	}

	public static void invokeOption(String name, Object... args) throws Exception {
		invokeOption(name, ObjectHandler.lastObject, args);
	}

	public static void invokeOption(String name, Object contextObject, Object... args) throws Exception {
		try {
			optionParser.invokeOption(name, contextObject, args);
		} catch (Handler.HandlerException e) {
			throw new Exception(e);
		}
	}

	public static void showHandlerGUI(String name, int parameters) {
		optionParser.showHandlerGUI(name, parameters, GUIHandler.consoleWrapper);
	}

	public static void showHandlerGUI(Handler handler) {
		optionParser.showHandlerGUI(handler, GUIHandler.consoleWrapper);
	}

	/**
	 * Runs the shutdown sequence at most once; later calls return immediately. The order is pre
	 * shutdown, shutdown, then final shutdown. Final shutdown runs at once when no waits were
	 * returned, otherwise from a background thread once every wait is removed.
	 */
	private static final Runnable shutDown = new Runnable() {
		private final AtomicBoolean done = new AtomicBoolean(false);

		@Override
		public synchronized void run() {
			if (done.getAndSet(true)) return;

			executeTask(TASK_SHUTDOWN_PRE);

			synchronized (shutdownWaits) {
				notifiedWaits = new HashSet<ShutdownWait>();
			}
			ArrayList<Object> result = executeTask(TASK_SHUTDOWN);

			// Results of TASK_SHUTDOWN may be ShutdownWait objects or collections of them. Any
			// other value is ignored.
			synchronized (shutdownWaits) {
				for (Object o : result)
					if (o instanceof Collection<?>) {
						@SuppressWarnings("unchecked")
						Collection<Object> collection = (Collection<Object>) o;
						for (Object o2 : collection)
							addWait(o2);
					} else addWait(o);
				notifiedWaits = null;

				if (shutdownWaits.isEmpty()) {
					executeTask(TASK_SHUTDOWN_FINAL);
					return;
				}
			}

			executeTask(TASK_SHUTDOWN_WAITING);

			new Thread(new Runnable() {
				@Override
				public void run() {
					/* wait for all shutdown waits to come back as done */
					synchronized (shutdownWaits) {
						// Rechecks after every wake-up. Interrupts are ignored, so this thread
						// leaves only when the set is empty.
						while (!shutdownWaits.isEmpty())
							try {
								shutdownWaits.wait();
							} catch (InterruptedException e) {}
					}
					executeTask(TASK_SHUTDOWN_FINAL);
				}
			}, "GP wait for shutdown").start();
		}

		/**
		 * adds the given object to the shutdownWaits set if it is a
		 * ShutdownWait object
		 */
		private void addWait(Object o) {
			if (o instanceof ShutdownWait && !notifiedWaits.remove(o)) shutdownWaits.add((ShutdownWait) o);
		}
	};

	static String[] commandLineArgs;
	static long startTime;

	public static String localhost;
	public static String localhost_simple;

	static {
		TaskHandler shutdownNotify = new TaskHandler() {
			@Override
			public Object run(String task, Object... args) {
				// Expects the finished ShutdownWait as the first argument.
				ShutdownWait sw = (ShutdownWait) args[0];
				synchronized (shutdownWaits) {
					if (!shutdownWaits.remove(sw) && notifiedWaits != null) notifiedWaits.add(sw);
					// Wakes the shutdown thread so it rechecks whether the set is empty.
					shutdownWaits.notifyAll();
				}
				return null;
			}
		};
		TaskHandler report = new TaskHandler() {
			@Override
			public Object run(String task, Object... args) {
				StringBuilder sb = new StringBuilder();

				sb.append("General Information\n\n");

				sb.append("Command Line Arguments:");
				for (String s : commandLineArgs) {
					sb.append(' ').append(s);
				}
				sb.append("\n");

				sb.append("\nStart time: ");
				sb.append(DateFormat.getDateTimeInstance().format(new Date(startTime)));
				sb.append(" (").append(startTime).append(")\n");

				sb.append("\nInfo:\n");
				BasicHandler.printInfo(sb);

				sb.append("\nEnvironment Variables:\n");
				printMap(System.getenv(), sb);

				sb.append("\nJava System Properties:\n");
				printMap(System.getProperties(), sb);

				// The report is a file name paired with its content, encoded in the platform
				// default charset.
				return new Pair<String, byte[]>("info.txt", sb.toString().getBytes());
			}

			private void printMap(Map<?, ?> m, StringBuilder sb) {
				for (Map.Entry<?, ?> e : m.entrySet())
					sb.append(e.getKey()).append(" = ").append(e.getValue()).append('\n');
			}
		};

		registerTaskHandler(TASK_SHUTDOWN_NOTIFY, shutdownNotify);
		registerTaskHandler("get report data", report);

		try {
			localhost = InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			/* the message starts with the host name, followed by ':' */
			localhost = e.getMessage();
			if (localhost != null) {
				int index = localhost.indexOf(':');
				if (index > 0) localhost = localhost.substring(0, index);
			}
			if (localhost == null) {
				localhost = "unknown";
				LOGGER.warn("Could not get local hostname", e);
			}
		}

		// For example, "box.lan" gives "box". A name with no dot, or one that starts with a dot,
		// is used as is.
		int index = localhost.indexOf('.');
		if (index > 0) localhost_simple = localhost.substring(0, index);
		else localhost_simple = localhost;
	}

	public static void shutdown() {
		shutDown.run();
	}
}
