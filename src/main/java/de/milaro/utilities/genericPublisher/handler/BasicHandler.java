/*
 * Supplies the general commands of the GenericPublisher and its object info listing. A static
 * initializer registers task handlers with GenericPublisher that print new infos, report shutdown
 * progress on the console, and add a Help menu once the console GUI exists. Annotated static
 * methods become options through the option parser: quitting, help, reading further options from a
 * string, URL or file, redirecting the standard streams, waiting for a key and loading more
 * handler classes. Info printing asks every TASK_GET_INFO handler for Info objects, arranges them
 * into a parent/child tree, folds detail-only infos into their parents and writes an indented text
 * listing.
 */
package de.milaro.utilities.genericPublisher.handler;

import de.milaro.core.base.annotation.P;
import de.milaro.core.base.util.CollectionUtils;
import de.milaro.utilities.consoleWrapper.ConsoleWrapper;
import de.milaro.utilities.genericPublisher.Exception;
import de.milaro.utilities.genericPublisher.GenericPublisher;
import de.milaro.utilities.genericPublisher.GenericPublisherMain;
import de.milaro.utilities.genericPublisher.TaskHandler;
import de.milaro.utilities.optionparser.DetailMap;
import de.milaro.utilities.optionparser.Handler.HandlerCategory;
import de.milaro.utilities.optionparser.Handler.HandlerException;
import de.milaro.utilities.optionparser.Handler.HandlerHelp;
import de.milaro.utilities.optionparser.Handler.HandlerMethod;
import de.milaro.utilities.optionparser.OptionParser;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

/**
 * This handler provides the basic functionality for the GenericPublisher.
 * 
 * It shows how to specify methods, which can be called via options.
 */
@HandlerCategory(name = "General", order = 100)
public class BasicHandler {

	/**
	 * A Info object contains GUI infos for this tool. Each object that is
	 * presented to the user must be represented by a Info object.
	 * 
	 * Necessary Infos are: The object, and its parent For each object there may
	 * be many Infos, which contain the important details for the user.
	 */
	public static class Info {
		/**
		 * The object this info is for. Must not be null; only the internal
		 * dummy Info has none.
		 */
		final public Object object;
		/**
		 * The parent of this object, or null.
		 */
		final public Object parent;
		/**
		 * The human readable info string. May be null if this Info only
		 * carries details.
		 */
		final public String info;
		/**
		 * A key-value map of details for this object.
		 */
		final public DetailMap<String, Object> details;

		/**
		 * Only object is checked; info, details and parent may be null, and the merge step in
		 * printInfos skips infos whose details is null.
		 */
		public Info(Object object, String info, DetailMap<String, Object> details,
				Object parent) {
			if (object == null)
				throw new NullPointerException("object must not be null");
			this.object = object;
			this.info = info;
			this.details = details;
			this.parent = parent;
		}

		/**
		 * dummy constructor for the printInfos method
		 */
		private Info() {
			// Object and parent are null so this info sits under the null key of the tree maps;
			// its details start empty because printInfos merges top-level detail-only infos into
			// them and prints them before everything else.
			this.info = null;
			this.parent = null;
			this.object = null;
			this.details = new DetailMap<String, Object>();
		}
	}

	public static final String TASK_GET_INFO = "get info";
	public static final String TASK_NEW_INFO = "new info";

	/**
	 * Set by the "waiting for shutdown" task; "shutdown notify" only prints progress after that.
	 */
	private static boolean shutdown = false;

	static {
		// Prints the single Info passed as first argument when a TASK_NEW_INFO task is executed.
		TaskHandler newInfo = new TaskHandler() {

			@Override
			public Object run(String task, Object... args) {
				ArrayList<Info> infos = new ArrayList<Info>();
				infos.add((Info) args[0]);
				printInfos(infos);

				return null;
			}
		};

		TaskHandler shutdownWaiting = new TaskHandler() {

			@Override
			public Object run(String task, Object... args) {
				shutdown = true;

				// With a console GUI present the flag is still set, but the waiting list is not
				// printed.
				if (GUIHandler.consoleWrapper != null)
					return null;

				System.out.println("Suspending shutdown, waiting for:");

				// Iterates while holding the list's own lock, so changes made under the same lock
				// cannot interleave with the loop.
				synchronized (GenericPublisher.shutdownWaits) {
					for (GenericPublisher.ShutdownWait sw : GenericPublisher.shutdownWaits)
						System.out.println(sw);
				}
				return null;
			}
		};

		TaskHandler shutdownNotify = new TaskHandler() {

			@Override
			public Object run(String task, Object... args) {
				// Only console runs that have reached the shutdown wait report each finished wait,
				// given as the first argument.
				if (GUIHandler.consoleWrapper == null && shutdown) {
					System.out.println("Finished: " + args[0]);
				}
				return null;
			}
		};

		// Changes Swing components, so it is posted to the event thread by the "gui created"
		// handler instead of running directly.
		final Runnable guiRunnable = new Runnable() {

			@Override
			public void run() {
				ConsoleWrapper gui = GUIHandler.consoleWrapper;
				if (gui == null)
					return;

				JMenuBar menuBar = gui.getMenu();
				JMenu menu = new JMenu("Help");
				menuBar.add(menu);

				JMenuItem help = new JMenuItem("Help");
				JMenuItem info = new JMenuItem("Info");
				menu.add(help);
				menu.add(info);

				help.addActionListener(new ActionListener() {

					@Override
					public void actionPerformed(ActionEvent e) {
						printHelp();
					}
				});

				info.addActionListener(new ActionListener() {

					@Override
					public void actionPerformed(ActionEvent e) {
						printInfo();
					}
				});

				// Type "info" makes handlers answer with detail maps whose keys are the info types
				// they offer; each key gets its own item, e.g. key "properties" yields "Info
				// properties", which calls printInfo("properties").
				ArrayList<Info> infos = getInfos("info");
				for (Info i : infos)
					for (final String type : i.details.keySet()) {
						JMenuItem m = new JMenuItem("Info " + type);
						m.addActionListener(new ActionListener() {

							@Override
							public void actionPerformed(ActionEvent e) {
								printInfo(type);
							}
						});

						menu.add(m);
					}

				gui.updateMenu();
			}
		};

		TaskHandler guiCreated = new TaskHandler() {

			@Override
			public Object run(String task, Object... args) {
				SwingUtilities.invokeLater(guiRunnable);
				return null;
			}
		};

		GenericPublisher.registerTaskHandler(TASK_NEW_INFO, newInfo);
		GenericPublisher.registerTaskHandler("waiting for shutdown", shutdownWaiting);
		GenericPublisher.registerTaskHandler("shutdown notify", shutdownNotify);
		GenericPublisher.registerTaskHandler("gui created", guiCreated);
	}

	@HandlerMethod(name = "quit", category = BasicHandler.class)
	@HandlerHelp("Stops the GenericPublisher, unpublishing all devices")
	public static void quit() {
		GenericPublisher.shutdown();
	}

	@HandlerMethod(name = "help")
	@HandlerHelp("prints the help text")
	public static void printHelp() {
		System.out
				.println("All options/commands can also be read from a file or entered to stdin. In this case, the -- must be omitted.");
		System.out
				.println("Options read from file or stdin must be seperated by newlines or ;");
		System.out
				.println("For example the two arguments '--port 1234' can be written as 'port 1234;' in the file");
		System.out
				.println("If parameters for options contain spaces, the space must be escaped using '\\ ' or option must be enclosed in \", which may be escaped using \\\"");
		System.out.println("e.g. 'object \"My Obj\" 5;'");

		// Follows the syntax notes with the parser's option list, passing no filter.
		printHelp(null);
	}

	@HandlerMethod(name = "help")
	@HandlerHelp("search help for a string")
	public static void printHelp(@P("Filter") String filter) {
		System.out.println(GenericPublisher.optionParser.printHelp(filter));
	}

	@HandlerMethod(name = "no-control")
	@HandlerHelp("Don't try to read command/options from stdin")
	public static void noControl() {
		GenericPublisherMain.control = false;
	}

	/**
	 * Parse option string as if it were read from a file
	 * 
	 * @param line
	 * @throws de.milaro.utilities.genericPublisher.Exception
	 */
	@HandlerMethod(name = "option")
	@HandlerHelp("Parse option string as if it were read from a file")
	public static void parseOptionLine(String line) throws Exception {

		// The line uses the file syntax described by printHelp: options separated by newlines or
		// ';' and written without the leading "--".
		GenericPublisher.parseOptions(line);

	}

	/**
	 * Read from url as if it were a file
	 * 
	 * @param url
	 * @throws de.milaro.utilities.genericPublisher.Exception
	 */
	@HandlerMethod(name = "url")
	@HandlerHelp("Read and execute options from the URL.")
	public static void parseFromURL(@P("URL") String url) throws Exception {
		// Both a malformed URL and parser failures are rethrown wrapped in the publisher's own
		// Exception type, which the import makes shadow java.lang.Exception throughout this file.
		try {
			GenericPublisher.parseOptions(OptionParser.parseOptions(new URL(url)));
		} catch (MalformedURLException e) {
			throw new Exception(e);
		} catch (HandlerException e) {
			throw new Exception(e);
		}
	}

	/**
	 * Read from file
	 * 
	 * @param filepath
	 * @throws de.milaro.utilities.genericPublisher.Exception
	 */
	@HandlerMethod(name = "file")
	@HandlerHelp("Read and execute options from the file.")
	public static void parseFromFile(String filepath) throws Exception {
		try {
			GenericPublisher.parseOptions(OptionParser.parseOptions(new File(filepath)));
		} catch (HandlerException e) {
			throw new Exception(e);
		}

	}

	@HandlerMethod(name = "info")
	@HandlerHelp("prints information about all created and published objects")
	public static void printInfo() {
		printInfo((String) null);
	}

	@HandlerMethod(name = "info")
	@HandlerHelp("prints information of a specific type. use \"info\" to get a list of all types")
	public static void printInfo(String type) {
		printInfos(getInfos(type));
	}

	@SuppressWarnings("unchecked")
	private static ArrayList<Info> getInfos(String type) {
		// The result holds what the registered handlers returned: null entries are skipped,
		// Iterables are flattened and anything else is cast to Info. E.g. with type "properties"
		// DevicePropertyHandler contributes a list, with type "info" a single Info.
		ArrayList<?> result = GenericPublisher.executeTask(TASK_GET_INFO, type);

		ArrayList<Info> infos = new ArrayList<Info>();

		for (Object o : result) {
			if (o == null)
				continue;

			if (o instanceof Iterable<?>) {
				for (Info i : (Iterable<Info>) o)
					infos.add(i);
			} else {
				infos.add((Info) o);
			}
		}

		return infos;
	}

	/**
	 * Appends the listing for all types (null type) to the caller's builder instead of writing it
	 * to stdout.
	 */
	public static void printInfo(StringBuilder sb) {
		printInfos(getInfos(null), sb);
	}

	private static void printInfos(List<Info> infos) {
		StringBuilder sb = new StringBuilder();
		printInfos(infos, sb);
		System.out.print(sb);
	}

	private static void printInfos(List<Info> infos, StringBuilder sb) {
		// children maps each parent (null for the top level) to its child objects; objectInfos
		// maps each object to every Info describing it. Objects are hash keys, so equal objects
		// share one node.
		HashMap<Object, HashSet<Object>> children = new HashMap<Object, HashSet<Object>>();
		HashMap<Object, List<Info>> objectInfos = new HashMap<Object, List<Info>>();

		children.put(null, new HashSet<Object>());
		Info nullInfo = new Info();
		// The null key maps to the dummy info, giving parentless detail-only infos a target to
		// merge into.
		objectInfos.put(null, Collections.singletonList(nullInfo));

		// build child-parent tree
		for (Info info : infos) {
			HashSet<Object> pChildren = children.get(info.parent);
			if (pChildren == null) {
				pChildren = new HashSet<Object>();
				children.put(info.parent, pChildren);
			}

			pChildren.add(info.object);

			List<Info> oInfos = objectInfos.get(info.object);
			if (oInfos == null) {
				oInfos = new ArrayList<Info>();
				objectInfos.put(info.object, oInfos);
			}

			oInfos.add(info);

			// An object whose parent has not been seen yet goes to the top level for now, so it is
			// still printed if its parent never appears.
			if (info.parent != null && !objectInfos.containsKey(info.parent)) {
				children.get(null).add(info.object);
			}

			// Children already recorded for this object are taken off the top level, since they
			// will print under it. E.g. child C (parent P) arriving first lands at the top; when
			// P's info follows, C is removed there and stays only under P.
			HashSet<Object> myChildren = children.get(info.object);
			if (myChildren != null)
				children.get(null).removeAll(myChildren);
		}

		// merge infos that only carry details (no info string) into the
		// details of their parent's infos, working bottom-up

		LinkedList<Object> objects = new LinkedList<Object>(children.get(null));
		LinkedList<Info> bottomUp = new LinkedList<BasicHandler.Info>();
		// Walks breadth-first from the top level and inserts each object's infos at the front, so
		// bottomUp lists deeper levels first; a grandchild is merged into its child before that
		// child is merged into its own parent.
		while (!objects.isEmpty()) {
			Object o = objects.removeFirst();

			List<Info> is = objectInfos.get(o);
			if (is != null)
				bottomUp.addAll(0, is);

			HashSet<Object> child = children.get(o);
			if (child != null)
				objects.addAll(child);
		}

		for (Info i : bottomUp) {
			// i is only detail iff both are true..
			if (i.info != null || i.details == null)
				// either not a detail one
				continue;

			// A null parent finds the dummy root's singleton list, so top-level detail-only infos
			// end up in nullInfo.details.
			List<Info> parentInfos = objectInfos.get(i.parent);
			if (parentInfos == null || parentInfos.isEmpty())
				continue;

			boolean added = false;

			for (Info pi : parentInfos) {
				if (pi.details == null)
					continue;

				pi.details.putAll(i.details);
				added = true;
			}

			// Removed only when merged somewhere, so the details are not printed twice; unmerged
			// ones print on their own below.
			if (added)
				objectInfos.get(i.object).remove(i);
		}

		// print details of the dummy root info
		CollectionUtils.prettyPrintMap(sb, nullInfo.details, "", "", ":");

		// The second pass prints depth-first: children are pushed to the front of the list, so
		// each subtree finishes before the next sibling starts.
		objects = new LinkedList<Object>(children.get(null));

		// level-map
		HashMap<Object, Integer> levels = new HashMap<Object, Integer>();

		for (Object object : objects)
			levels.put(object, 0);

		// pretty print objects and their details
		while (!objects.isEmpty()) {
			Object object = objects.removeFirst();

			int level = levels.get(object);

			// A blank line separates top-level entries.
			if (level == 0)
				sb.append('\n');

			// level-spaces
			StringBuilder s = new StringBuilder(2 * level);
			for (int i = 0; i < level; i++)
				s.append("  ");

			String levelSpaces = s.toString();

			// An info string prints at the object's indent with its details one step deeper; e.g.
			// at level 2 the line gets four spaces and its details six. Unmerged detail-only infos
			// print their details at the object's indent.
			for (Info i : objectInfos.get(object))
				if (i.info != null) {
					// short description
					sb.append(levelSpaces).append(i.info).append('\n');

					// details
					CollectionUtils.prettyPrintMap(sb, i.details, levelSpaces, "  ", ":");
				} else {
					// simple details
					CollectionUtils.prettyPrintMap(sb, i.details, levelSpaces, "", ":");
				}

			HashSet<Object> oChildren = children.get(object);
			if (oChildren != null) {
				for (Object o : oChildren) {
					levels.put(o, level + 1);
				}

				objects.addAll(0, oChildren);
			}
		}
		sb.append('\n');
	}

	@HandlerMethod(name = "in", order = -20)
	@HandlerHelp("redirect stdin to the given file")
	public static void setStdIn(@P("File") String file) throws Exception {
		InputStream is = null;
		try {
			is = new FileInputStream(file);
		} catch (FileNotFoundException e) {
			throw new Exception("", e);
		}
		// Replaces System.in for all later reads, including the "wait" command.
		System.setIn(is);
	}

	@HandlerMethod(name = "out", order = -21)
	@HandlerHelp("redirect stdout to the given file")
	public static void setStdOut(@P("File") String file) throws Exception {
		PrintStream out = null;
		try {
			// PrintStream(String) creates the file or truncates an existing one.
			out = new PrintStream(file);
		} catch (FileNotFoundException e) {
			throw new Exception("", e);
		}
		System.setOut(out);
	}

	@HandlerMethod(name = "err", order = -22)
	@HandlerHelp("redirect stderr to the given file")
	public static void setStdErr(@P("File") String file) throws Exception {
		PrintStream err = null;
		try {
			err = new PrintStream(file);
		} catch (FileNotFoundException e) {
			throw new Exception("", e);
		}
		System.setErr(err);
	}

	@HandlerMethod(name = "wait")
	@HandlerHelp("wait for a key press")
	public static void waitKeyPress() throws Exception {
		try {
			// Blocks until one byte can be read or the stream ends, so a stdin redirected with
			// "in" also satisfies it.
			System.in.read();
		} catch (IOException e) {
			throw new Exception(e);
		}
	}

	@HandlerMethod(name = "addHandlers")
	@HandlerHelp("add new option handlers to the GenericPublisher, which provide new commands")
	public static void addHandlers(@P("HandlerClasses") String[] classNames) throws Exception {
		ArrayList<Class<?>> classes = new ArrayList<Class<?>>(classNames.length);

		// Every name is resolved before anything is registered; the first unknown name aborts the
		// whole command and no handler class is added.
		for (String name : classNames)
			try {
				classes.add(Class.forName(name));
			} catch (ClassNotFoundException e) {
				throw new Exception(e);
			}

		GenericPublisher.addHandlerClasses(classes);
	}
}
