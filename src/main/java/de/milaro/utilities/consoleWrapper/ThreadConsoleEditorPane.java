/*
 * Console view that shows text written by many threads, colored by stream and filtered by
 * stdout/stderr checkboxes and by a chosen set of threads. Writers call addOutput from any thread;
 * each output is kept in the outputs list and appended to the document on the event dispatch
 * thread, and the oldest outputs are dropped once the document exceeds the character capacity. A
 * filter change only notifies a daemon thread waiting on outputs, which after a short pause
 * schedules updateDoc to rebuild the whole document from the list. The outputs monitor guards the
 * list and the thread selection, and all document work runs on the event dispatch thread.
 */
package de.milaro.utilities.consoleWrapper;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;
import java.util.concurrent.Semaphore;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Caret;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Document;
import javax.swing.text.StyleConstants;

@SuppressWarnings("serial")
class ThreadConsoleEditorPane extends JPanel
{

	/**
	 * Fixed style for one color in a monospaced font; equality is identity, so each of the three
	 * instances below matches only itself.
	 */
	private static final class OutputAttributeSet implements AttributeSet {
		private final HashMap<Object, Object> map = new HashMap<Object, Object>();

		public OutputAttributeSet(Color color)
		{
			map.put(StyleConstants.Foreground, color);
			map.put(StyleConstants.FontFamily, "Monospaced");
		}

		@Override
		public int getAttributeCount()
		{
			return map.size();
		}

		@Override
		public boolean isDefined(Object attrName)
		{
			return map.containsKey(attrName);
		}

		@Override
		public boolean isEqual(AttributeSet attr)
		{
			return this == attr;
		}

		@Override
		public AttributeSet copyAttributes()
		{
			return this;
		}

		@Override
		public Object getAttribute(Object key)
		{
			return map.get(key);
		}

		@Override
		public Enumeration<?> getAttributeNames()
		{
			return new Vector<Object>(map.keySet()).elements();
		}

		@Override
		public boolean containsAttribute(Object name, Object value)
		{
			return value.equals(getAttribute(name));
		}

		@Override
		public boolean containsAttributes(AttributeSet attributes)
		{
			return this.isEqual(attributes);
		}

		@Override
		public AttributeSet getResolveParent()
		{
			return null;
		}
	}

	private final class UpdateOutputThread extends Thread {
		public UpdateOutputThread()
		{
			super(UpdateOutputThread.class.getSimpleName());
			// Daemon, so the endless loop does not keep the JVM running.
			setDaemon(true);
		}

		@Override
		public void run()
		{
			for (;;)
			{
				synchronized (outputs)
				{
					try
					{
						outputs.wait();
					}
					catch (InterruptedException e)
					{
						continue;
					}
				}

				try
				{
					// Notifications that arrive during this pause are not queued, so a burst of
					// filter changes ends in a single rebuild.
					Thread.sleep(250);
				}
				catch (InterruptedException e)
				{
				}

				updateOutput0();
			}
		}
	}

	private static final Object threadsMonitor = new Object();

	/**
	 * Threads whose output is shown; null means no thread filter. Written under the outputs
	 * monitor.
	 */
	private HashSet<Output.ThreadInfo> selectedThreads = null;

	/* updates by 'updateDoc' */
	private HashSet<Output.ThreadInfo> allThreads;

	private JCheckBox cb_stdOut;

	private JCheckBox cb_stdErr;

	private JButton button_threads;

	private Document doc;

	private WrapTextPane textPane;

	private JScrollPane scroll_pane;

	final LinkedList<Output> outputs = new LinkedList<Output>();

	private int capacity;

	private boolean autoScroll = true;

	public ThreadConsoleEditorPane(int capacity)
	{
		this.capacity = capacity;

		new UpdateOutputThread().start();

		initGUI();
	}

	private void initGUI()
	{
		GridBagLayout layout = new GridBagLayout();
		layout.rowWeights = new double[] { 0, 1 };
		layout.rowHeights = new int[] { 1, 75 };
		// Column 2 is an empty spacer that takes the spare width and pushes the thread button to
		// the right; row 1 gives the text area all spare height.
		layout.columnWeights = new double[] { 0, 0, 1, 0 };
		layout.columnWidths = new int[] { 1, 1, 1, 1 };
		this.setLayout(layout);

		Insets insets = new Insets(5, 5, 5, 5);

		ActionListener listener = new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				updateOutput();
			}
		};

		this.cb_stdOut = new JCheckBox("StdOut");
		cb_stdOut.setSelected(true);
		cb_stdOut.addActionListener(listener);
		this.add(cb_stdOut, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, insets, 0, 0));

		this.cb_stdErr = new JCheckBox("StdErr");
		cb_stdErr.setSelected(true);
		cb_stdErr.addActionListener(listener);
		this.add(cb_stdErr, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, insets, 0, 0));

		this.button_threads = new JButton("Select Threads");
		button_threads.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				selectThreads();
			}
		});
		this.add(button_threads, new GridBagConstraints(3, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, insets, 0, 0));

		this.textPane = new WrapTextPane();
		textPane.setDocument(doc = new DefaultStyledDocument());
		textPane.setWordWrap(false);
		textPane.setEditable(false);
		scroll_pane = new JScrollPane(textPane);
		scroll_pane.getViewport().setBackground(textPane.getBackground());
		this.add(scroll_pane, new GridBagConstraints(0, 1, 4, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, insets, 0, 0));
	}

	private void selectThreads()
	{
		final HashSet<Output.ThreadInfo> threads;
		synchronized (threadsMonitor)
		{
			// Only updateDoc fills the thread set, so it is run directly here, on the event
			// dispatch thread of the button click, if no rebuild has happened yet.
			if (allThreads == null)
				updateDoc.run();

			threads = allThreads;
		}

		final HashSet<Output.ThreadInfo> selectedThreads;
		synchronized (outputs)
		{
			selectedThreads = this.selectedThreads;
		}

		final ThreadGroupSelection sel = new ThreadGroupSelection(threads, selectedThreads);
		JFrame frame = new JFrame() {
			{
				setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
				JScrollPane scroll = new JScrollPane(sel);
				this.add(scroll);
				this.pack();
			}
		};

		sel.addTreeSelectionListener(new TreeSelectionListener() {
			public void valueChanged(TreeSelectionEvent e)
			{
				selectedThreadsUpdated(sel);
			}
		});
		// The selection is applied on every check change and again when the window is closed.
		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e)
			{
				selectedThreadsUpdated(sel);
			}
		});

		frame.setVisible(true);
	}

	private void selectedThreadsUpdated(ThreadGroupSelection sel)
	{
		synchronized (outputs)
		{
			selectedThreads = sel.getSelectedThreads();
			// An empty selection is stored as null, so unchecking everything shows all threads
			// instead of none.
			if (selectedThreads.isEmpty())
				selectedThreads = null;

			updateOutput();
		}
	}

	public void setAutoScroll(boolean autoScroll)
	{
		this.autoScroll = autoScroll;
	}

	public void setWordWrap(boolean wordWrap)
	{
		textPane.setWordWrap(wordWrap);
		scroll_pane.setViewportView(textPane);
	}

	public void setCapacity(int capacity)
	{
		// a negative capacity (-1 KB) means no limit
		this.capacity = capacity < 0 ? Integer.MAX_VALUE : capacity;
	}

	private class AddOutput implements Runnable {
		private final Output output;
		private final boolean release;

		public AddOutput(Thread thread, String s, boolean stdErr, boolean release)
		{
			this.output = new Output(new Output.ThreadInfo(thread), s, stdErr);
			this.release = release;
		}

		@Override
		public void run()
		{
			synchronized (outputs)
			{
				outputs.add(output);
			}

			appendOutput(output, true);

			// Capacity counts document characters. Outputs are removed oldest first, and only
			// those currently shown take their length off the start of the document; Math.min
			// keeps each removal within the document.
			if (doc.getLength() > capacity)
			{
				synchronized (outputs)
				{
					try
					{
						/* drop the oldest outputs until the document fits the capacity */
						for (Iterator<Output> it = outputs.iterator(); it.hasNext() && doc.getLength() > capacity;)
						{
							Output o = it.next();
							it.remove();
							if (isShown(o))
								doc.remove(0, Math.min(o.s.length(), doc.getLength()));
						}
					}
					catch (BadLocationException e)
					{
						e.printStackTrace();
					}
				}
			}

			if (autoScroll)
				doAutoScroll();

			// Gives back the permit taken in addOutput; this happens only for calls made from
			// outside the event dispatch thread.
			if (release)
				eventQueue.release();
		}
	}

	/**
	 * At most this many outputs from other threads wait in the Swing event queue at once.
	 */
	private final int eventQueueMaxPermits = 1000;
	private final Semaphore eventQueue = new Semaphore(eventQueueMaxPermits);
	private final Object eventQueueMonitor = new Object();

	public void addOutput(Thread thread, String s, boolean stdErr)
	{
		final boolean isEDT = SwingUtilities.isEventDispatchThread();

		final AddOutput ao = new AddOutput(thread, s, stdErr, !isEDT);

		if (isEDT)
		{
			/* event queue cannot get flooded */
			ao.run();
		}
		else
		{
			synchronized (eventQueueMonitor)
			{
				// With no free permit, the writer waits until all queued outputs have run; the
				// monitor makes writers do this one at a time, so only one of them gathers the
				// permits.
				if (!eventQueue.tryAcquire())
				{
					// wait until all queued outputs have been processed
					eventQueue.acquireUninterruptibly(eventQueueMaxPermits);

					// give back all permits but the one used by this call
					eventQueue.release(eventQueueMaxPermits - 1);
				}
			}
			SwingUtilities.invokeLater(ao);
		}
	}

	public void addOutput(String s, boolean stdErr)
	{
		addOutput(Thread.currentThread(), s, stdErr);
	}

	private void updateOutput()
	{
		synchronized (outputs)
		{
			outputs.notifyAll();
		}
	}

	private final OutputAttributeSet as_black = new OutputAttributeSet(Color.BLACK);

	private final OutputAttributeSet as_red = new OutputAttributeSet(Color.RED);

	private final OutputAttributeSet as_blue = new OutputAttributeSet(Color.BLUE);

	private final java.awt.Rectangle rect = new Rectangle(0, 0, 1, 1);

	/** called only by EDT thread */
	private void doAutoScroll()
	{
		// A 1x1 rectangle two pixels above the bottom of the pane is scrolled into view, which
		// brings the last line into sight.
		rect.y = textPane.getHeight() - 2;
		textPane.scrollRectToVisible(rect);
	}

	/** called only by EDT thread; same filter as appendOutput */
	private boolean isShown(Output o)
	{
		// Output with a negative thread id is always shown, regardless of the checkboxes and the
		// thread selection.
		if (o.thread.id < 0)
			return true;
		if (selectedThreads != null && !selectedThreads.contains(o.thread))
			return false;
		return o.stdErr ? cb_stdErr.isSelected() : cb_stdOut.isSelected();
	}

	/** called only by EDT thread */
	private void appendOutput(Output o, boolean append)
	{
		/* skip outputs of threads that are not selected */
		if (o.thread.id >= 0 && selectedThreads != null && !selectedThreads.contains(o.thread))
			return;

		AttributeSet as = as_black;
		// Color rule: a negative thread id gives blue, stderr gives red and stdout gives black.
		if (o.thread.id < 0)
			as = as_blue;
		else
		{
			if (o.stdErr && !cb_stdErr.isSelected())
				return;

			if (!o.stdErr && !cb_stdOut.isSelected())
				return;
		}

		if (o.thread.id >= 0 && o.stdErr)
			as = as_red;

		try
		{
			// updateDoc walks from newest to oldest and inserts at position 0, which keeps the
			// document in chronological order.
			if (append)
				doc.insertString(doc.getLength(), o.s, as);
			else
				doc.insertString(0, o.s, as);
		}
		catch (BadLocationException e)
		{
			/* won't happen */
		}
	}

	/**
	 * Rebuilds the document from the newest output backward until capacity is exceeded; the one
	 * that exceeded it and all older outputs are removed from the list.
	 */
	private final Runnable updateDoc = new Runnable() {
		@Override
		public void run()
		{
			HashSet<Output.ThreadInfo> threads = new HashSet<Output.ThreadInfo>();

			doc = new DefaultStyledDocument();

			int size = 0;
			synchronized (outputs)
			{
				Iterator<Output> it = outputs.descendingIterator();
				while (it.hasNext())
				{
					Output o = it.next();
					// The running size counts every output, shown or not, so hidden outputs also
					// use up capacity. With a capacity of 100 and newest lengths 40, 50, 30, the
					// size goes 40, 90, 120, so the third output and all older ones are removed.
					size += o.s.length();

					if (size > capacity)
					{
						it.remove();
						break;
					}

					// Only positive ids enter the selectable thread set, so id 0 and negative ids
					// are never offered in the selection tree.
					if (o.thread.id > 0)
						threads.add(o.thread);

					appendOutput(o, false);
				}

				/* drop the remaining older outputs beyond the capacity */
				for (; it.hasNext() && size > capacity;)
				{
					it.next();
					it.remove();
				}
			}

			Caret caret = textPane.getCaret();
			// With auto-scroll off, the caret is detached while the new document is installed and
			// then put back; with auto-scroll on, the view moves to the end instead.
			if (!autoScroll)
				textPane.setCaret(null);

			textPane.setDocument(doc);

			if (!autoScroll)
				textPane.setCaret(caret);
			else
				doAutoScroll();

			synchronized (threadsMonitor)
			{
				allThreads = threads;
			}
		}
	};

	private void updateOutput0()
	{
		// The rebuild reads Swing state and replaces the document, so it is handed to the event
		// dispatch thread.
		SwingUtilities.invokeLater(updateDoc);
	}
}
