/*
 * Redirects System.in, System.out and System.err into a Swing window whose first tab holds an
 * output pane above an input field. Text written to either print stream goes through write, which
 * appends it to an optional timestamped log file and to the output pane under one monitor; it can
 * also be mirrored first to a copy stream. Lines entered in the input field are queued in
 * commands, and the anonymous input stream hands them out one character at a time, blocking
 * readers until a line arrives or input is closed. createInstance must be called off the event
 * dispatch thread: it builds the single instance there and waits until the streams are swapped.
 * Tabs can be undocked into their own frames and return to the tab pane when those frames close.
 */
package de.milaro.utilities.consoleWrapper;

import de.milaro.core.base.type.io.ImprovedInputStream;
import de.milaro.core.base.type.io.LoggingInputStream;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Swing window that takes over the standard input, output and error streams.
 */
public class ConsoleWrapper extends JFrame {
	
	private static final Logger LOGGER = LogManager.getLogger(ConsoleWrapper.class);
	
	/**
	 * Print stream that bypasses its underlying stream. Both write overrides send text straight to
	 * the enclosing window, tagged with the writing thread and the stdErr flag, after mirroring
	 * the raw bytes to copy when one was given. The dummy stream passed to super only logs a
	 * warning with a stack trace if some inherited path reaches it.
	 */
	private class MyPrintStream extends PrintStream {
		private final boolean stdErr;
		private final PrintStream copy;

		public MyPrintStream(boolean stdErr, PrintStream copy) {
			super(new OutputStream() {

				@Override
				public void write(int b) throws IOException {
					LOGGER.warn("accidently wrote to dummy output stream", new Exception("Stacktrace"));
				}
			});
			this.stdErr = stdErr;
			this.copy = copy;
		}
		
		@Override
		public void write(byte[] buf, int off, int len) {
			if(copy != null) {
				copy.write(buf, off, len);
			}
			
			// The bytes are decoded with the platform default charset.
			String s = new String(buf, off, len);
			ConsoleWrapper.this.write(Thread.currentThread(), s, stdErr);
		}

		/**
		 * Reusable one-byte buffer for write(int), which keeps only the low 8 bits of b and
		 * decodes that byte on its own.
		 */
		private final byte[] bytes = new byte[1];
		@Override
		public void write(int b) {
			if(copy != null) {
				copy.write(b);
			}
			bytes[0] = (byte) b;
			String s = new String(bytes);
			ConsoleWrapper.this.write(Thread.currentThread(), s, stdErr);
		}
		
	}
	
	
	
	/** maps each tab component to its title */
	private HashMap<Component, String> tab_titles = new HashMap<Component, String>();
	/**
	 * Maps the component placed in the tab pane, which may be a JScrollPane wrapper, to the
	 * component the caller passed to addTab, so getSelectedTabComponent can hand back the caller's
	 * component.
	 */
	private HashMap<Component, Component> tab_components = new HashMap<Component, Component>();
	
	private JMenuBar menu;
	private JMenu menu_options;
	private JCheckBoxMenuItem menu_options_autoScroll;
	private JCheckBoxMenuItem menu_options_wordWrap;
	private JMenuItem menu_options_lineCount;
	private JMenuItem menu_options_undock;
	private JMenu menu_logging;
	private JCheckBoxMenuItem menu_logging_setLevel;
	private LogLevelPanel logLevelPanel;
	
	/**
	 * Lock shared by write and setLogPrefix, so swapping or closing the log file never interleaves
	 * with an append.
	 */
	private Object outputMonitor = new Object();
	private ThreadConsoleEditorPane output;
	private HistoryTextField input;
	private JPanel consolePanel;
	private JPanel mainPanel;
	private JTabbedPane tabs;
	
	private LinkedList<JFrame> undockedTabs = new LinkedList<JFrame>();
	
	/**
	 * Set by closeInput under the commands lock; once it is true, every read returns -1, meaning
	 * end of stream.
	 */
	private boolean inputClosed = false;
	
	/** entered lines not yet read; the first one is consumed character by character */
	private LinkedList<String> commands;
	
	private final InputStream inStream;
	private final PrintStream outStream;
	private final PrintStream errStream;
	
	/**
	 * When true, each submitted line is also shown in the output pane as non-error text with no
	 * thread attached.
	 */
	private boolean localEcho = true;
	/**
	 * Stored in characters; the menu shows it divided by 1024, so 102400 shows as 100k.
	 */
	private int capacity = 100 * 1024; // 100KB
	private FileWriter logWriter = null;
	
	/**
	 * Released by the constructor once the standard streams point at this window; createInstance
	 * blocks on it.
	 */
	private final CountDownLatch streamsReassigned = new CountDownLatch(1);
	
	public void setLocalEcho(final boolean value) {
		this.localEcho = value;
	}
	
	/**
	 * Updates the stored value, which the capacity dialog offers as its default, and the output
	 * pane's limit. The menu label uses integer division, so 1500 shows as 1k.
	 */
	public void setCapacity(final int value) {
		this.capacity = value;
		this.output.setCapacity(value);
		this.menu_options_lineCount.setText("capacity (" + (value / 1024) +"k)");
	}
	
	public void setAutoScroll(final boolean scroll) {
		this.menu_options_autoScroll.setSelected(scroll);
		this.output.setAutoScroll(scroll);
	}
	
	public void setWordWrap(final boolean wordWrap) {
		menu_options_wordWrap.setSelected(wordWrap);
		output.setWordWrap(wordWrap);
	}
	
	/**
	 * A null argument closes and drops the current log file. Otherwise a new file is opened, named
	 * prefix, a space and a yyyyMMdd_HHmmssSSS timestamp. The new writer is installed before the
	 * previous one is closed, so if the new file fails to open, the old writer stays in use.
	 */
	public void setLogPrefix(final String logFile) throws IOException {
		synchronized (outputMonitor) {
			if(logFile == null) {
				if(logWriter != null) {
					logWriter.close();
					logWriter = null;
				}
				
				return;
			}
			
			String filename = logFile + " " + new SimpleDateFormat("yyyyMMdd_HHmmssSSS").format(new Date());
			File file = new File(filename);
			// After construction System.out is this window's stream, so this line passes through
			// write, which re-enters outputMonitor on the same thread. It runs before the swap, so
			// the message lands in the previous log file, if one is open.
			System.out.println("Logging to file " + file.getAbsolutePath());
			FileWriter previous = logWriter;
			logWriter = new FileWriter(file);
			if(previous != null) {
				previous.close();
			}
		}
	}
	
	/**
	 * Set on the event dispatch thread inside createInstance.
	 */
	private static ConsoleWrapper instance;
	public static ConsoleWrapper getInstance() {
		return instance;
	}
	/**
	 * Returns the existing instance, or creates it on the event dispatch thread
	 * and waits until the standard streams have been redirected.
	 */
	public static ConsoleWrapper createInstance(final int closeOperation, final boolean askOnClose, final PrintStream outputLog, final PrintStream errorLog, final OutputStream inputLog, final Map<String, JPanel> panels) {
		// Later calls ignore all of their arguments and return the first instance.
		if(instance != null) {
			return instance;
		}
		
		// invokeAndWait throws an Error when called on the event dispatch thread, so this must be
		// called from another thread. The loop repeats until the instance is set; an exception
		// thrown by the constructor is rethrown to the caller.
		while(instance == null) {
			try {
				SwingUtilities.invokeAndWait(new Runnable() {
					@Override
					public void run() {
						instance = new ConsoleWrapper(closeOperation, askOnClose, outputLog, errorLog, inputLog, panels);
						instance.setVisible(true);
					}
				});
				
				if(instance == null) {
					LOGGER.warn("instance is null for some reason");
				}
			} catch (InterruptedException e) {
				// After an interrupt the loop checks instance again and, if it is still unset,
				// posts the construction again.
				LOGGER.error("Unexpected InterruptedException", e);
			} catch (InvocationTargetException e) {
				LOGGER.error("", e);
				// A constructor failure ends the loop, and its cause is rethrown to the caller.
				throw new IllegalStateException("Could not create the console window", e.getCause());
			}
		}
		
		// Construction and stream redirection happen inside the same invokeAndWait, so the latch
		// is normally already at zero here; the loop keeps waiting through interrupts.
		while(instance.streamsReassigned.getCount() > 0) {
			try {
				instance.streamsReassigned.await();
			} catch (InterruptedException e) {
				// we're not interested in being interrupted
			}
		}
		
		return instance;
	}
	
	
	/**
	 * Order matters here. The streams are built, then the GUI, and only after initGUI returns are
	 * the standard streams replaced and the latch released, so anything printed while the GUI is
	 * built still goes to the old streams.
	 */
	private ConsoleWrapper(final int closeOperation, final boolean askOnClose, final PrintStream outputLog, final PrintStream errorLog, final OutputStream inputLog, Map<String, JPanel> panels) {
		// With askOnClose, a Yes answer acts only on EXIT_ON_CLOSE or DISPOSE_ON_CLOSE; any other
		// closeOperation leaves the window open even after Yes.
		if(askOnClose) {
			// override default close
			setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
			addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosing(WindowEvent e) {
					int option = JOptionPane.showConfirmDialog(ConsoleWrapper.this, "Do you want to exit?", "Exit?", JOptionPane.YES_NO_OPTION);
					if(option != JOptionPane.YES_OPTION) {
						return;
					}
					
					if(closeOperation == WindowConstants.EXIT_ON_CLOSE) {
						System.exit(0);
					} else if(closeOperation == WindowConstants.DISPOSE_ON_CLOSE) {
						ConsoleWrapper.this.dispose();
					}
				}
				
			});
		} else {
			setDefaultCloseOperation(closeOperation);
		}
		
		commands = new LinkedList<String>();
		// Reads are served from the commands queue, so System.in blocks until the user submits a
		// line.
		InputStream rawInput = new ImprovedInputStream() {
			
			@Override
			public int read() throws IOException {
				return getNextInput();
			}
			
			@Override
			public int available() throws IOException {
				return getAvailableInput();
			}

			@Override
			public void close() throws IOException {
				closeInput();
			}
			
		};
		
		if(inputLog != null) {
			inStream = new LoggingInputStream(rawInput, inputLog);
		} else {
			inStream = rawInput;
		}
		
		
		outStream = new MyPrintStream(false, outputLog);
		errStream = new MyPrintStream(true, errorLog);

		// A null map is treated as no extra tabs.
		if(panels == null) {
			panels = new HashMap<String, JPanel>();
		}
		initGUI(panels);
		
		System.setIn(inStream);
		System.setOut(outStream);
		System.setErr(errStream);
		// all done
		streamsReassigned.countDown();
	}
	
	/**
	 * Creates the menu items and the output pane, which the public setters dereference, so it must
	 * finish before any of them is called.
	 */
	private void initGUI(final Map<String, JPanel> panels) {

		setTitle("Console Wrapper");
		
		menu = new JMenuBar();
		setJMenuBar(menu);
		
		menu_options = new JMenu("Options");
		menu.add(menu_options);
		
		menu_options_autoScroll = new JCheckBoxMenuItem("auto scroll");
		menu_options_autoScroll.setSelected(true);
		menu_options_autoScroll.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(final ActionEvent e) {
				setAutoScroll(menu_options_autoScroll.isSelected());
			}

		});
		menu_options.add(menu_options_autoScroll);
		
		menu_options_wordWrap = new JCheckBoxMenuItem("word wrap");
		menu_options_wordWrap.setSelected(false);
		menu_options_wordWrap.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				setWordWrap(menu_options_wordWrap.isSelected());
			}
		});
		menu_options.add(menu_options_wordWrap);
		
		menu_options_lineCount = new JMenuItem("capacity (" + (capacity/1024) + " k)");
		menu_options_lineCount.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(final ActionEvent e) {
				// The dialog's default is the current capacity in kB. Cancel returns null and
				// changes nothing, and non-numeric input shows an error; entering 50 sets the
				// capacity to 51200.
				String input = JOptionPane.showInputDialog("Limit number of characters to (kBytes): ", "" + capacity / 1024);
				if(input == null) {
					return;
				}
				try {
					final int count  = Integer.parseInt(input);
					setCapacity(count  * 1024);
				} catch(NumberFormatException e1) {
					JOptionPane.showMessageDialog(ConsoleWrapper.this, input + " is not a valid number", "Error", JOptionPane.ERROR_MESSAGE);
				}
			}
		});
		menu_options.add(menu_options_lineCount);
		
		menu_options_undock = new JMenuItem("Undock current tab");
		menu_options_undock.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				Component comp = tabs.getSelectedComponent();
				undockTab(comp);
			}
		});
		menu_options.add(menu_options_undock);
		
		menu_logging = new JMenu("Logging");
		menu.add(menu_logging);
		
		menu_logging_setLevel = new JCheckBoxMenuItem("set log level");
		menu_logging_setLevel.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				logLevelPanel.setVisible(menu_logging_setLevel.isSelected());
			}
		});
		menu_logging.add(menu_logging_setLevel);
		
		mainPanel = new JPanel(new GridBagLayout());
		
		final GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(5, 5, 5, 5);
		c.anchor = GridBagConstraints.CENTER;
		c.fill = GridBagConstraints.BOTH;

		c.weightx = 1;
		c.gridwidth = 10;
		c.gridheight = 10;
		c.weighty = 0;
		// Both children use gridx 10 and width 10; the log panel takes rows 0 to 9 with no
		// vertical weight, and the tab pane below it takes rows 10 to 19.
		c.gridx = c.gridwidth;
		c.gridy = 0;
		logLevelPanel = new LogLevelPanel();
		mainPanel.add(logLevelPanel, c);
		logLevelPanel.setVisible(menu_logging_setLevel.isSelected());
		
		consolePanel = new JPanel(new BorderLayout(5, 5));
		
		output = new ThreadConsoleEditorPane(capacity);
		consolePanel.add(output, BorderLayout.CENTER);
		input = new HistoryTextField();
		input.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Queues the line and wakes any reader blocked in getNextInput. The line break is
				// not stored; getNextInput supplies it once the line is used up.
				synchronized (commands) {
					final String cmd = (input.getText());
					commands.add(cmd);
					input.setText("");
					commands.notifyAll();
					if(localEcho) {
						output.addOutput(null, cmd+"\n", false);
					}
				}
				
			}
		});
		consolePanel.add(input, BorderLayout.SOUTH);
		
		// this panel takes up all remaining space
		c.gridy = c.gridheight;
		c.weighty = 1;
		
		mainPanel.add(tabs = new DnDTabbedPane(), c);
		
		tabs.addMouseListener(new MouseAdapter() {
			
			@Override
			public void mouseClicked(MouseEvent e) {
				// A double click undocks only when it lands on the tab strip itself, not inside a
				// tab's content; indexAtLocation returns -1 when the click is off every tab
				// header.
				if(e.getClickCount() == 2 && tabs.findComponentAt(e.getPoint()) == tabs) {
					int index = tabs.indexAtLocation(e.getX(), e.getY());
					
					if (index >= 0) {
						undockTab(tabs.getComponentAt(index));
					}
				}
			}
		});
		
		// The console tab goes in unwrapped. The extra panels are each wrapped in a scroll pane
		// and added in the map's iteration order.
		addTab("Console", consolePanel, false);
		for(Map.Entry<String, JPanel> entry : panels.entrySet()) {
			addTab(entry.getKey(), entry.getValue(), true);
		}
		
		
		setLayout(new BorderLayout());
		add(mainPanel, BorderLayout.CENTER);
		
		setSize(800, 600);
	}
	
	public JPanel getMainPanel() {
		return mainPanel;
	}
	
	/**
	 * Add additional tabs
	 * @param title
	 * @param tab
	 * @param scrollPane
	 */
	public void addTab(final String title, final Component tab, final boolean scrollPane) {
		// When scrollPane is true, the tab is wrapped in a scroll pane with a preferred size of
		// 800x600. Both maps are keyed by the component actually placed in the tab pane.
		Component component;
		if(scrollPane) {
			component = new JScrollPane(tab);
			component.setPreferredSize(new Dimension(800, 600));
		} else {
			component = tab;
		}
		tabs.addTab(title, component);
		tab_components.put(component, tab);
		tab_titles.put(component, title);
	}
	
	public void showTab(int index) {
		try {
			// An index out of range is logged instead of propagated.
			tabs.setSelectedIndex(index);
		} catch(IndexOutOfBoundsException e) {
			LOGGER.error("Invalid tab index", e);
		}
		
	}
	
	public void showTab(String title) {
		// Selects each tab whose title matches, one after another, so with duplicate titles the
		// last one ends up selected; with no match, the selection stays as it was.
		for(int i = 0; i < tabs.getTabCount(); i++) {
			if(tabs.getTitleAt(i).equals(title)) {
				showTab(i);
			}
		}
	}
	
	public void showTab(Component tab) {
		try {
			tabs.setSelectedComponent(tab);
		} catch (IllegalArgumentException e) {
			LOGGER.error("Invalid tab component", e);
		}
	}
	
	public int getSelectedTabIndex() {
		return tabs.getSelectedIndex();
	}
	
	public Component getSelectedTabComponent() {
		// Translates a scroll pane wrapper back to the caller's component; returns null when
		// nothing is selected.
		return tab_components.get(tabs.getSelectedComponent());
	}
	
	public void undockTab(final int index) {
		undockTab(tabs.getComponentAt(index));
	}
	
	public void undockTab(final String id) {
		for(int i = 0; i < tabs.getTabCount(); i++) {
			if(tabs.getTitleAt(i).equals(id)) {
				undockTab(i);
			}
		}
	}
	
	/**
	 * Removes the tab and shows its component alone in a new frame titled with the tab's title.
	 * Closing that frame re-adds the same component unwrapped, and addTab maps it to itself, so
	 * the stored original is put back afterwards to keep getSelectedTabComponent returning the
	 * caller's panel.
	 */
	public void undockTab(final Component tab) {
		tabs.remove(tab);
		
		final String title = tab_titles.get(tab);
		final Component original = tab_components.get(tab);
		
		JFrame frame = new JFrame(title) {
			{
				setLayout(new BorderLayout());
				add(tab, BorderLayout.CENTER);
				
				setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
				
				addWindowListener(new WindowAdapter() {
					@Override
					public void windowClosing(final WindowEvent e) {
						// Drops this frame from undockedTabs so the position and size lookups stop
						// finding it.
						undockedTabs.remove(e.getWindow());
						addTab(title, tab, false);
						if(original != null) {
							tab_components.put(tab, original);
						}
						
						dispose();
					}
				});
				
				// pack lays out the frame before the fixed 800x600 size replaces the packed size.
				pack();
				setSize(new Dimension(800, 600));
			}
		};
		frame.setVisible(true);
		undockedTabs.add(frame);
	}
	
	/**
	 * A null or empty title addresses the main window. Otherwise the first undocked frame with
	 * that title is used, and null is returned when none matches.
	 */
	public Point undockedTabGetPosition(final String title) {
		if(title == null || title.isEmpty()) {
			return getLocation();
		}
		for(JFrame frame : undockedTabs) {
			if(title.equals(frame.getTitle())) {
				return frame.getLocation();
			}
		}
		return null;
	}
	
	public void undockedTabSetPosition(final String title, final int x, final int y) {
		if(title == null || title.isEmpty()) {
			setLocation(x, y);
		} else {
			for(JFrame frame : undockedTabs) {
				if(title.equals(frame.getTitle())) {
					frame.setLocation(x, y);
					break;
				}
			}
		}
	}
	
	/**
	 * The size comes back as a Point with x holding the width and y the height.
	 */
	public Point undockedTabGetSize(final String title) {
		if(title == null || title.isEmpty()) {
			return new Point(getWidth(), getHeight());
		}
		for(JFrame frame : undockedTabs) {
			if(title.equals(frame.getTitle())) {
				return new Point(frame.getWidth(), frame.getHeight());
			}
		}
		return null;
	}
	
	public void undockedTabSetSize(final String title, final int width, final int height) {
		if(title == null || title.isEmpty()) {
			setSize(width, height);
		} else {
			for(JFrame frame : undockedTabs) {
				if(title.equals(frame.getTitle())) {
					frame.setSize(width, height);
					break;
				}
			}
		}
	}
	
	/**
	 * Called from any thread through the print streams. The log file is flushed only when the
	 * chunk contains a newline, and after an IO error file logging stops while output to the pane
	 * continues.
	 */
	protected void write(final Thread thread, final String s, final boolean stdErr) {
		synchronized (outputMonitor) {
			if(logWriter != null) {
				try {
					logWriter.append(s);
					if(s.indexOf('\n') >= 0) {
						logWriter.flush();
					}
				} catch (IOException e) {
					logWriter = null;
					LOGGER.error("Error writing to log file", e);
				}
			}
			output.addOutput(thread, s, stdErr);
		}
	}
	
	/**
	 * Returns the next character of the first queued line. A line that has been used up is removed
	 * and yields '\n', so a submitted "ab" reads as 'a', 'b', '\n'. Interrupts are swallowed and
	 * the wait resumes.
	 */
	private int getNextInput() {
		synchronized(commands) {
			if(inputClosed) {
				return -1;
			}
			while(commands.size() == 0) {
				try {
					commands.wait();
					if(inputClosed) {
						return -1;
					}
				} catch (InterruptedException e) {
					// we're not interested in being interrupted
				}
			}
			final String command = commands.getFirst();
			if(command.length() == 0) {
				commands.removeFirst();
				return '\n';
			} else {
				int result = command.charAt(0);
				commands.set(0, command.substring(1));
				return result;
			}
		}
	}
	
	/**
	 * Counts the queued characters without the newline each line will still yield, so "ab" reports
	 * 2 although three values can be read.
	 */
	private int getAvailableInput() {
		int result = 0;
		synchronized(commands) {
			for(String command : commands) {
				result += command.length();
			}
		}
		return result;
	}
	
	/**
	 * Wakes every blocked reader so that it sees inputClosed and returns -1.
	 */
	private void closeInput() {
		synchronized(commands) {
			inputClosed = true;
			commands.notifyAll();
		}
	}
	
	public JMenuBar getMenu() {
		return menu;
	}
	
	public void updateMenu() {
		setJMenuBar(menu);
	}
	
	/**
	 * Returns the output pane's own list, not a copy.
	 */
	public LinkedList<Output> getOutput() {
		return this.output.outputs;
	}
}
