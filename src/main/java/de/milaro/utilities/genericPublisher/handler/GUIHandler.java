/*
 * Builds and drives the Swing front end of the publisher around a single ConsoleWrapper window
 * that gui() creates, and every other option method and task handler requires it to exist first. A
 * static block registers task handlers with GenericPublisher, so that object creation, handler
 * changes, shutdown phases and report requests update the title, the Commands menu, the component
 * list or the shutdown dialog. Option methods add tabs for deserialized panels and for control or
 * representation components built by reflection. GUI components are linked to each other as
 * observers, and their message events are either shown at once or queued in a sortable table.
 */
package de.milaro.utilities.genericPublisher.handler;

import de.milaro.core.base.annotation.P;
import de.milaro.core.base.event.Observable;
import de.milaro.core.base.event.Observer;
import de.milaro.core.base.filter.Filter;
import de.milaro.core.base.type.Pair;
import de.milaro.core.gui.device.StaticDevice;
import de.milaro.core.gui.impl.event.ConnectionStatusEvent;
import de.milaro.core.gui.impl.event.DeviceInformationUpdateEvent;
import de.milaro.core.gui.interfaces.DeviceControlComponent;
import de.milaro.core.gui.interfaces.DeviceRepresentationComponent;
import de.milaro.core.gui.interfaces.GUIComponent;
import de.milaro.core.gui.interfaces.event.ComponentMessageEvent;
import de.milaro.core.gui.interfaces.event.GUIEvent;
import de.milaro.core.gui.util.ComponentMessageOverviewTableModel;
import de.milaro.utilities.consoleWrapper.ConsoleWrapper;
import de.milaro.utilities.consoleWrapper.Output;
import de.milaro.utilities.genericPublisher.Exception;
import de.milaro.utilities.genericPublisher.GenericPublisher;
import de.milaro.utilities.genericPublisher.GenericPublisherMain;
import de.milaro.utilities.genericPublisher.TaskHandler;
import de.milaro.utilities.optionparser.Handler;
import de.milaro.utilities.optionparser.Handler.Category;
import de.milaro.utilities.optionparser.Handler.Context;
import de.milaro.utilities.optionparser.Handler.HandlerCategory;
import de.milaro.utilities.optionparser.Handler.HandlerHelp;
import de.milaro.utilities.optionparser.Handler.HandlerMethod;
import de.milaro.utilities.optionparser.HandlerTree;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableRowSorter;

@HandlerCategory(name = "GUI", order = 70)
public class GUIHandler {

	/**
	 * Task name run once the window layout is finished on the event thread, so other code can wait
	 * for a complete GUI.
	 */
	public static final String TASK_GUI_CREATED = "gui created";

	/**
	 * Stays null until gui() runs; each handler below checks it and either returns quietly or
	 * throws.
	 */
	public static ConsoleWrapper consoleWrapper;

	private static JMenu consoleWrapperCommandMenu;

	public static String title = "GenericPublisher";

	/**
	 * Created lazily by the "waiting for shutdown" task; once it is non-null, closing the main
	 * window shows it again instead of starting another shutdown.
	 */
	private static ShutdownWaitDialog shutdownWaitDialog;

	/**
	 * Every component added through panel(), control() or representation(); always accessed under
	 * its own lock because tasks and option calls may run on different threads.
	 */
	private static LinkedList<GUIComponent<?>> guiComponents = new LinkedList<>();

	static {
		// Appends the id of each newly created object to the title, so titles accumulate:
		// "GenericPublisher" becomes "GenericPublisher - a", then "GenericPublisher - a - b".
		TaskHandler new_object = new TaskHandler() {

			@Override
			public Object run(String task, Object... args) {
				Object o = args[0];
				String id;
				// The object map is shared with other handlers, so the reverse lookup from object
				// to id is done under its lock.
				synchronized (ObjectHandler.objects) {
					id = ObjectHandler.objects.getRight(o);
				}
				title += " - " + id;

				if (consoleWrapper != null) {
					consoleWrapper.setTitle(title);
				}

				return null;
			}
		};

		// Rebuilds the Commands menu when new option handlers appear; does nothing before the GUI
		// exists.
		TaskHandler newHandlers = new TaskHandler() {

			@Override
			public Object run(String task, Object... args) {
				if (consoleWrapper == null) {
					return null;
				}

				updateCommandMenu();

				return null;
			}
		};

		// Closes every linked component and empties the list, so a later final shutdown finds no
		// components left to notify.
		TaskHandler shutdown = new TaskHandler() {

			@Override
			public Object run(String task, Object... args) {
				if (consoleWrapper == null) {
					return null;
				}

				synchronized (guiComponents) {
					for (GUIComponent<?> c : guiComponents) {
						c.close();
					}
					guiComponents.clear();
				}
				return null;
			}
		};

		// Disposes all windows of the process, dialogs included, and then the shutdown dialog,
		// which is created even when no window exists yet.
		TaskHandler finalShutdown = new TaskHandler() {

			@Override
			public Object run(String task, Object... args) {
				if (consoleWrapper != null) {
					// every window, so also the undocked tabs and "Select Threads"
					for (Window w : Window.getWindows()) {
						w.dispose();
					}
				}
				if (shutdownWaitDialog != null) {
					shutdownWaitDialog.dispose();
				}
				return null;
			}
		};

		// Reuses one dialog for repeated waits rather than opening a new one each time.
		TaskHandler shutdownWait = new TaskHandler() {

			@Override
			public Object run(String task, Object... args) {
				if (consoleWrapper == null) {
					return null;
				}

				if (shutdownWaitDialog == null) {
					shutdownWaitDialog = new ShutdownWaitDialog();
				}
				shutdownWaitDialog.setVisible(true);

				return null;
			}
		};

		// Forwards progress to the wait dialog; without a dialog, or without a GUI, the notice is
		// dropped.
		TaskHandler shutdownNotify = new TaskHandler() {

			@Override
			public Object run(String task, Object... args) {
				if (consoleWrapper == null || shutdownWaitDialog == null) {
					return null;
				}

				shutdownWaitDialog.notify((GenericPublisher.ShutdownWait) args[0]);

				return null;
			}
		};

		TaskHandler report = new TaskHandler() {

			@Override
			public Object run(String task, Object... args) {
				if (consoleWrapper == null) {
					return null;
				}

				// Serializes the captured console output into one text, marking every chunk with
				// its thread name, with an extra '!' for stderr, e.g.
				// "[##main##]hello[##!worker!##]error".
				LinkedList<Output> outs = consoleWrapper.getOutput();
				StringBuilder sbThreads = new StringBuilder();
				for (Output out : outs) {
					if (out.stdErr) {
						sbThreads.append("[##!" + out.thread.getName() + "!##]");
					} else {
						sbThreads.append("[##" + out.thread.getName() + "##]");
					}
					sbThreads.append(out.s);
				}
				ArrayList<Pair<String, byte[]>> result = new ArrayList<Pair<String, byte[]>>(4);
				// The text is encoded with the platform default charset; the list holds a single
				// file entry.
				result.add(new Pair<String, byte[]>("ConsoleWrapper.txt", sbThreads.toString().getBytes()));

				return result;
			}
		};

		// Registration happens when the class is loaded, so these tasks react even if gui() is
		// never called; each one then checks consoleWrapper itself.
		GenericPublisher.registerTaskHandler("created new object", new_object);
		GenericPublisher.registerTaskHandler("new handlers", newHandlers);
		GenericPublisher.registerTaskHandler("shutdown", shutdown);
		GenericPublisher.registerTaskHandler("final shutdown", finalShutdown);
		GenericPublisher.registerTaskHandler("waiting for shutdown", shutdownWait);
		GenericPublisher.registerTaskHandler("shutdown notify", shutdownNotify);
		GenericPublisher.registerTaskHandler("get report data", report);
	}

	/**
	 * Holds the messages of components whose tab is not currently selected; the table built in
	 * gui() shows this model and removes rows when they are opened.
	 */
	private static final ComponentMessageOverviewTableModel messageModel = new ComponentMessageOverviewTableModel();

	/**
	 * Upper half holds the original main panel, lower half the message table; the divider hides or
	 * reveals the table.
	 */
	private static JSplitPane consoleWrapperMessageTableSplit;

	/**
	 * Only the first queued message moves the divider, so a user who later resizes the split keeps
	 * that size.
	 */
	private static boolean firstMessage = true;

	/**
	 * Registered on every GUI component; it ignores every event except ComponentMessageEvent and
	 * moves all handling onto the Swing event thread, since events may come from any thread.
	 */
	private static final Observer<GUIEvent> guiObserver = new Observer<GUIEvent>() {

		@Override
		public void notify(final Observable<? extends GUIEvent> sender, GUIEvent event, final Filter filter) {
			if (!(event instanceof ComponentMessageEvent)) {
				return;
			}
			final ComponentMessageEvent e = (ComponentMessageEvent) event;

			SwingUtilities.invokeLater(new Runnable() {

				@Override
				public void run() {
					if (consoleWrapper == null) {
						return;
					}

					// messages of the currently visible tab are shown directly, others are queued in the table
					Component c = consoleWrapper.getSelectedTabComponent();
					// A message from the component in the selected tab is shown immediately as a
					// dialog; any other message is queued in the table.
					if (c == sender) {
						showMessage(e);
						return;
					}

					messageModel.add(e);
					if (firstMessage) {
						firstMessage = false;
						// Moves the divider to 90% of the height, uncovering the table that gui()
						// had pushed out of view.
						consoleWrapperMessageTableSplit.setDividerLocation(0.9);
					}
				}
			});
		}

	};

	/**
	 * Shows the message's own component in a non-modal dialog with an OK button; both OK and
	 * closing the window dispose the dialog.
	 */
	private static void showMessage(ComponentMessageEvent e) {
		final JDialog f = new JDialog();
		f.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		f.setLayout(new BorderLayout(5, 5));
		f.add(e.getComponent(), BorderLayout.CENTER);
		JButton ok = new JButton("OK");
		ok.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				f.dispose();
			}
		});
		f.add(ok, BorderLayout.SOUTH);
		f.pack();

		f.setVisible(true);
	}

	/**
	 * Same as gui(false): the window closes without asking.
	 */
	@HandlerMethod(name = "gui", order = 10)
	@HandlerHelp("Use a GUI (ConsoleWrapper).")
	public static void gui() throws Exception {
		gui(false);
	}

	@HandlerMethod(name = "gui", order = 10)
	@HandlerHelp("Use a GUI (ConsoleWrapper). If askOnClose is \"true\", show a dialog before closing")
	public static void gui(@P("askOnClose") final boolean askOnClose) throws Exception {
		// A second call would create another window and replace the shared field, so it is
		// refused.
		if (consoleWrapper != null) {
			throw new Exception("gui option can be used only once");
		}

		consoleWrapper = ConsoleWrapper.createInstance(0, false, SystemStreamLogger.logOut, SystemStreamLogger.logErr, SystemStreamLogger.logIn,
				null);
		consoleWrapper.setTitle(title);

		// Closing the window never exits directly: during a pending shutdown it only brings back
		// the wait dialog, otherwise it may ask and then calls GenericPublisher.shutdown().
		consoleWrapper.addWindowListener(new WindowAdapter() {

			@Override
			public void windowClosing(WindowEvent e) {
				if (shutdownWaitDialog != null) {
					shutdownWaitDialog.setVisible(true);
					return;
				}

				if (askOnClose) {
					int option = JOptionPane.showConfirmDialog(consoleWrapper, "Do you want to exit GenericPublisher?",
							"Exit?", JOptionPane.YES_NO_OPTION);
					if (option != JOptionPane.YES_OPTION) {
						return;
					}
				}

				GenericPublisher.shutdown();
			}
		});

		// The layout changes run on the event thread; the menu and message split only exist once
		// this runnable has run.
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				JMenuBar menu = consoleWrapper.getMenu();
				consoleWrapperCommandMenu = new JMenu("Commands");
				menu.add(consoleWrapperCommandMenu);
				updateCommandMenu();

				final JTable messageTable = new JTable(messageModel);
				TableRowSorter<ComponentMessageOverviewTableModel> sorter = new TableRowSorter<ComponentMessageOverviewTableModel>(
						messageModel);
				messageTable.setRowSorter(sorter);
				// Sorts by the first column, ascending, from the start.
				sorter.setSortKeys(Arrays.asList(new RowSorter.SortKey(0, SortOrder.ASCENDING)));
				// Formats Date cells with the default locale's date-time style before handing them
				// to the normal label renderer.
				messageTable.setDefaultRenderer(Date.class, new DefaultTableCellRenderer() {

					private final DateFormat format = DateFormat.getDateTimeInstance();

					@Override
					public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row,
							int column) {
						Date time = (Date) value;
						value = format.format(time);
						return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
					}
				});
				messageTable.addMouseListener(new MouseAdapter() {

					@Override
					public void mouseClicked(MouseEvent e) {
						// Only double clicks open a message.
						if (e.getClickCount() != 2) {
							return;
						}

						int viewRow = messageTable.rowAtPoint(e.getPoint());
						int modelRow = -1;
						if (viewRow >= 0) {
							// The sorter reorders rows, so the clicked view row must be converted
							// to the model row before reading the event.
							modelRow = messageTable.convertRowIndexToModel(viewRow);
						}

						if (modelRow >= 0 && modelRow < messageTable.getRowCount()) {
							ComponentMessageEvent event = messageModel.getEventAt(modelRow);
							// Opening a message removes it from the table, so each queued message
							// is shown at most once this way.
							messageModel.remove(modelRow);

							showMessage(event);
							return;
						}
					}
				});
				JScrollPane messageTable_scroll = new JScrollPane(messageTable);
				messageTable_scroll.setBorder(BorderFactory.createTitledBorder("Messages"));
				JPanel mainPanel = consoleWrapper.getMainPanel();
				// The main panel is taken out of the window and put into the split pane, which
				// then takes the centre slot.
				consoleWrapper.remove(mainPanel);
				consoleWrapperMessageTableSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT, mainPanel, messageTable_scroll);
				// A weight of 1.0 gives all extra height to the upper panel when the window grows.
				consoleWrapperMessageTableSplit.setResizeWeight(1.0);
				consoleWrapper.add(consoleWrapperMessageTableSplit, BorderLayout.CENTER);
				consoleWrapper.validate();

				// keep the message table hidden until the first message arrives
				consoleWrapperMessageTableSplit.setDividerLocation(Integer.MAX_VALUE);

				GenericPublisher.executeTask(TASK_GUI_CREATED);
			}
		});
	}

	/**
	 * Rebuilds the Commands menu from the option parser's handler tree, one submenu per category
	 * and one item per handler.
	 */
	private static void updateCommandMenu() {
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				// Old items are removed first so repeated calls do not duplicate entries.
				consoleWrapperCommandMenu.removeAll();

				HashMap<Category, JMenu> cat2menu = new HashMap<Category, JMenu>();
				// Maps the null parent to the root menu, so top-level categories hang directly on
				// Commands.
				cat2menu.put(null, consoleWrapperCommandMenu);

				LinkedList<HandlerTree> handlers = new LinkedList<HandlerTree>();
				handlers.addAll(GenericPublisher.optionParser.getHandlerTree().categories);

				while (!handlers.isEmpty()) {
					HandlerTree handlerTree = handlers.removeFirst();
					Category cat = handlerTree.category;
					JMenu m = new JMenu(cat.toString());
					cat2menu.put(cat, m);
					// A parent's menu must already be in the map; the traversal below guarantees
					// this because a category is always processed before its children.
					JMenu p = cat2menu.get(cat.parent);
					p.add(m);

					for (final Handler handler : handlerTree.handlers) {
						JMenuItem item1 = new JMenuItem(handler.sig);
						item1.setToolTipText(handler.desc);
						m.add(item1);
						item1.addActionListener(new ActionListener() {

							@Override
							public void actionPerformed(ActionEvent e) {
								// Selecting an item opens the handler's own input GUI instead of
								// running it directly.
								GenericPublisher.showHandlerGUI(handler);
							}
						});
					}
					// Inserting the child categories at the front makes the walk depth-first in
					// tree order, so submenus keep the order of the parser tree.
					handlers.addAll(0, handlerTree.categories);
				}
				consoleWrapper.updateMenu();
			}
		});
	}

	@HandlerMethod(name = "gui-capacity")
	@HandlerHelp("Limit ConsoleWrapper output, i.e. only show the last x KBytes of text")
	public static void guiCapacity(@P("KBytes") final int capacity) throws Exception {
		if (consoleWrapper == null) {
			throw new Exception("gui must be activated first");
		}

		// Converts kilobytes to bytes, e.g. 64 becomes 65536.
		consoleWrapper.setCapacity(capacity * 1024);
	}

	@HandlerMethod(name = "gui-title")
	@HandlerHelp("Set the title of the window")
	public static void guiTitle(@P("Title") final String title) throws Exception {
		if (consoleWrapper == null) {
			throw new Exception("gui must be activated first");
		}

		// The parameter hides the static field, hence the qualified name; new-object ids are
		// appended to this new title later.
		GUIHandler.title = title;
		consoleWrapper.setTitle(title);
	}

	@HandlerMethod(name = "panel", order = -5)
	@HandlerHelp("Adds the deserialized component (with the given String as the title) as a tab to the GUI.")
	public static void panel(@P("Title") final String title, @P("Tree") final JComponent panel) throws Exception {
		if (consoleWrapper == null) {
			throw new Exception("gui must be activated first");
		}

		// Only GUIComponent panels take part in observing; other panels just become a tab.
		if (panel instanceof GUIComponent<?>) {
			GUIComponent<?> comp = (GUIComponent<?>) panel;
			synchronized (guiComponents) {
				// Each existing component and the new one observe each other in both directions.
				for (GUIComponent<?> c : guiComponents) {
					c.addObserver(comp);
					comp.addObserver(c);
				}
				comp.addObserver(guiObserver);
				guiComponents.add(comp);
			}
		}

		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				// Tabs are added on the event thread.
				consoleWrapper.addTab(title, panel, true);

			}
		});
	}

	/**
	 * Sends the initial events to a new component with neither sender nor filter: a device
	 * information update and a connection status created with true.
	 */
	private static void notifyComponents(GUIComponent<?> comp) {
		comp.notify(null, new DeviceInformationUpdateEvent(), null);
		comp.notify(null, new ConnectionStatusEvent(true), null);
	}

	/**
	 * Lets the new component and every registered one observe each other, then adds it to the list.
	 * The component gets its initial events before it joins the list, so it is not among its own
	 * peers.
	 */
	private static void joinComponents(GUIComponent<?> comp) {
		synchronized (guiComponents) {
			for (GUIComponent<?> c : guiComponents) {
				c.addObserver(comp);
				comp.addObserver(c);
			}
			comp.addObserver(guiObserver);

			notifyComponents(comp);
			guiComponents.add(comp);
		}
	}

	@HandlerMethod(name = "control", order = -6)
	@HandlerHelp("Add the DeviceControlComponent of the specified class (for the context object) as a tab to the GUI. Even in case of an error, the class name will be added as if --guicomponent was called.")
	public static void control(@Context Object object, @P(value = "Classname") String className) throws Exception {
		control(object, className, null);
	}

	@HandlerMethod(name = "control", order = -6)
	@HandlerHelp("Add the DeviceControlComponent of the specified class (for the context object) as a tab with the given title to the GUI. Even in case of an error, the class name will be added as if --guicomponent was called.")
	public static void control(@Context Object object, @P(value = "Classname") String className, @P(value = "Title") String tabTitle)
			throws Exception {
		// Runs before any check, so the class name is stored for the object even when a later step
		// throws.
		DevicePropertyHandler.guicomponent(object, className);
		if (consoleWrapper == null) {
			throw new Exception("gui must be activated first");
		}

		Class<?> clazz;
		try {
			// The class must be loadable by name and have a public no-argument constructor; any
			// failure is wrapped with the class name.
			clazz = Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new Exception("could not add control component", e);
		}

		final DeviceControlComponent comp;
		try {
			comp = (DeviceControlComponent) clazz.getConstructor().newInstance();
		} catch (java.lang.Exception e) {
			throw new Exception("Could not instantiate control component " + className, e);
		}

		// Rejects components that declare they cannot control the object's class.
		if (!comp.isApplicableForControlling(object.getClass())) {
			throw new Exception("Control component " + clazz.getName() + " is not applicable for " + object.getClass().getName());
		}

		String id;
		synchronized (ObjectHandler.objects) {
			id = ObjectHandler.objects.getRight(object);
		}

		StaticDevice device;
		synchronized (DevicePropertyHandler.properties) {
			// Binds the object, its registered id and its stored properties into the device the
			// component is initialized with, reading the properties under their map's lock.
			device = new StaticDevice<>(object, id, DevicePropertyHandler.properties.get(object));
		}
		comp.initialize(device, GenericPublisherMain.class.getClassLoader());

		// Components are linked only after initialization, so the first events reach an
		// initialized component.
		joinComponents(comp);

		// Without an explicit title the tab is named after the component's English display name
		// and the object id, e.g. "Name - dev1".
		final String title = tabTitle == null ? (comp.getDisplayName("eng") + " - " + id) : tabTitle;

		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				// The tab shows the component's control panel, not the component object.
				consoleWrapper.addTab(title, comp.getControlPanel(), true);
			}
		});
	}

	@HandlerMethod(name = "representation", order = -6)
	@HandlerHelp("Add the DeviceRepresentationComponent of the specified class (for the context object) as a tab to the GUI. Even in case of an error, the class name will be added as if --guicomponent was called.")
	public static void representation(@Context Object object, @P(value = "Classname") String className) throws Exception {
		representation(object, className, null);
	}

	@HandlerMethod(name = "representation", order = -6)
	@HandlerHelp("Add the DeviceRepresentationComponent of the specified class (for the context object) as a tab with the given title to the GUI. Even in case of an error, the class name will be added as if --guicomponent was called.")
	public static void representation(@Context Object object, @P(value = "Classname") String className, @P(value = "Title") String tabTitle)
			throws Exception {
		// Stores the class name first, exactly as in control(), so it survives later failures.
		DevicePropertyHandler.guicomponent(object, className);
		if (consoleWrapper == null) {
			throw new Exception("gui must be activated first");
		}

		Class<?> clazz;
		try {
			clazz = Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new Exception("could not add control component", e);
		}

		final DeviceRepresentationComponent comp;
		try {
			comp = (DeviceRepresentationComponent) clazz.getConstructor().newInstance();
		} catch (java.lang.Exception e) {
			throw new Exception("Could not instantiate representation component " + className, e);
		}

		// Rejects components that declare they cannot represent the object's class.
		if (!comp.isApplicableForRepresenting(object.getClass())) {
			throw new Exception("Control component " + clazz.getName() + " is not applicable for " + object.getClass().getName());
		}

		String id;
		synchronized (ObjectHandler.objects) {
			id = ObjectHandler.objects.getRight(object);
		}

		StaticDevice device;
		synchronized (DevicePropertyHandler.properties) {
			device = new StaticDevice<>(object, id, DevicePropertyHandler.properties.get(object));
		}
		// Uses the main class's class loader, the same one control() passes.
		comp.initialize(device, GenericPublisherMain.class.getClassLoader());

		joinComponents(comp);

		final String title = tabTitle == null ? (comp.getDisplayName("eng") + " - " + id) : tabTitle;

		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				// The tab shows the representation panel produced by the component.
				consoleWrapper.addTab(title, comp.getRepresentationPanel(), true);
			}
		});
	}

	@HandlerMethod(name = "showTab")
	@HandlerHelp("Shows the tab at the specified index (starting at 0 = Console Tab).")
	public static void showTab(@P("TabIndex") final int index) throws Exception {
		if (consoleWrapper == null) {
			throw new Exception("gui must be activated first");
		}

		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				// The index is used on the event thread when the runnable runs, not checked at
				// call time.
				consoleWrapper.showTab(index);
			}
		});
	}

	@HandlerMethod(name = "showTabWithTitle")
	@HandlerHelp("Shows the tab with the given title.")
	public static void showTabWithTitle(@P("TabTitle") final String title) throws Exception {
		if (consoleWrapper == null) {
			throw new Exception("gui must be activated first");
		}

		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				// The title is looked up among the tabs only when the runnable runs.
				consoleWrapper.showTab(title);
			}
		});
	}

	@HandlerMethod(name = "undockTab")
	@HandlerHelp("Undocks the tab at the specified index (starting at 0 = Console Tab).")
	public static void undockTab(@P("TabIndex") final int index) throws Exception {
		if (consoleWrapper == null) {
			throw new Exception("gui must be activated first");
		}

		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				// Undocking moves the tab into its own window, which is among the windows disposed
				// at final shutdown.
				consoleWrapper.undockTab(index);
			}
		});
	}

	@HandlerMethod(name = "undockTabWithTitle")
	@HandlerHelp("Undocks the tab with the given title.")
	public static void undockTabWithTitle(@P("TabTitle") final String title) throws Exception {
		if (consoleWrapper == null) {
			throw new Exception("gui must be activated first");
		}

		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				// Title-based counterpart of undockTab, also run later on the event thread.
				consoleWrapper.undockTab(title);
			}
		});
	}

}
