/*
 * Shows the waits that hold up shutdown, taken from GenericPublisher.shutdownWaits when the window
 * is built, in two lists: those with an abortable description on the left, the rest on the right.
 * Selecting left entries labels the abort button with their distinct descriptions, and pressing it
 * calls abort on each; "Force exit" ends the JVM. notify removes a finished wait from its list.
 */
package de.milaro.utilities.genericPublisher.handler;

import de.milaro.utilities.genericPublisher.GenericPublisher;
import de.milaro.utilities.genericPublisher.GenericPublisher.ShutdownWait;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashSet;
import java.util.Iterator;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class ShutdownWaitDialog extends JFrame {

	/**
	 * A wait goes here exactly when its abortable description is non-null; notify applies the same
	 * test, so removal hits the model the entry was added to.
	 */
	private DefaultListModel model_abortable;
	private DefaultListModel model_unabortable;

	public ShutdownWaitDialog() {
		super();
		// Closing only hides the window; the shutdown keeps waiting.
		setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
		initGUI();
	}

	private void initGUI() {
		setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(5, 5, 5, 5);

		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = 2;
		c.weightx = 1;
		c.weighty = 0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.CENTER;
		JLabel label = new JLabel("Suspending shutdown, waiting for:");
		add(label, c);

		// Both lists share row 1 and its vertical weight, so they grow together when the window is
		// resized.
		c.gridy = 1;
		c.gridwidth = 1;
		c.weighty = 0.5;
		c.fill = GridBagConstraints.BOTH;
		model_abortable = new DefaultListModel();
		final JList list_abortable = new JList(model_abortable);
		list_abortable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		add(new JScrollPane(list_abortable), c);
		c.gridx = 1;
		model_unabortable = new DefaultListModel();
		final JList list_unabortable = new JList(model_unabortable);
		add(new JScrollPane(list_unabortable), c);

		c.gridx = 0;
		c.gridy = 2;
		c.weighty = 0;
		c.fill = GridBagConstraints.NONE;
		// Stays disabled until the abortable list has a selection.
		final JButton btn_abort = new JButton("abort");
		btn_abort.setEnabled(false);
		add(btn_abort, c);
		c.gridx = 1;
		JButton btn_exit = new JButton("Force exit");
		add(btn_exit, c);

		btn_exit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				System.exit(0);
			}
		});

		// Locks the shared set while copying so it cannot change mid-iteration; waits added later
		// do not appear in this window.
		synchronized (GenericPublisher.shutdownWaits) {
			for (ShutdownWait sw : GenericPublisher.shutdownWaits)
				(sw.getAbortableDescription() != null ? model_abortable : model_unabortable)
						.addElement(sw);
		}

		pack();

		list_abortable.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				Object[] waits = list_abortable.getSelectedValues();
				if (waits.length == 0) {
					btn_abort.setText("abort");
					btn_abort.setEnabled(false);
					return;
				}
				btn_abort.setEnabled(true);
				// Only waits with a description enter this list, so with a non-empty selection
				// next() finds at least one; duplicates merge, e.g. "A","A","B" gives "A / B" in
				// set order.
				HashSet<String> descs = new HashSet<String>();
				for (Object sw : waits) {
					if (sw instanceof ShutdownWait)
						descs.add(((ShutdownWait) sw).getAbortableDescription());
				}
				Iterator<String> it = descs.iterator();
				StringBuilder text = new StringBuilder(it.next());
				while (it.hasNext())
					text.append(" / ").append(it.next());
				btn_abort.setText(text.toString());
			}
		});
		btn_abort.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Abort alone leaves the entry listed; it disappears only when notify is called
				// for it.
				Object[] waits = list_abortable.getSelectedValues();
				for (Object sw : waits)
					if (sw instanceof ShutdownWait)
						((ShutdownWait) sw).abort();
			}
		});
	}

	/**
	 * Overloads Object.notify by its parameter; posts the removal to the event dispatch thread
	 * because callers may be on any thread.
	 */
	public void notify(final ShutdownWait sw) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				(sw.getAbortableDescription() != null ? model_abortable : model_unabortable)
						.removeElement(sw);
			}
		});
	}
}
