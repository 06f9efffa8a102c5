/*
 * Provides the main panel for browsing a tuplespace device. The pattern field and the Scan button
 * parse an S-expression pattern and pass it to a TuplespacePanel, which sits inside a scroll pane.
 * That panel reports selections and space changes as observer events. These events fill the
 * selected-tuple field and refresh the tuple count. Write and Delete parse the selected-tuple
 * field and write or take it on the device, with the device held available for the call. The
 * bottom row keeps named TupleLists and creates one TupleListEditor per name on its first Manage
 * click, then reuses it.
 */
package de.milaro.core.tuplespace.gui;

import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.base.abstracttree.parser.SExpressionParser;
import de.milaro.core.base.abstracttree.writer.SExpressionWriter;
import de.milaro.core.base.event.Observable;
import de.milaro.core.base.event.Observer;
import de.milaro.core.base.exception.TreeParserException;
import de.milaro.core.base.filter.Filter;
import de.milaro.core.gui.device.Device;
import de.milaro.core.tuplespace.Tuplespace;
import de.milaro.core.tuplespace.TuplespaceException;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.Scrollable;

public class TuplespaceBrowserPanel extends JPanel implements Scrollable {

	private static final long serialVersionUID = 1L;
	private TuplespacePanel panel_tuple;
	private JScrollPane scroll_tuple;
	private JTextField commandPattern;
	private JButton startScanButton;
	private JTextField selectedTuple;
	private JButton writeButton;
	private JButton deleteButton;

	private JLabel label_numberOfTuples;
	
	private JComboBox combo_tupleLists;
	private JButton button_manageList;
	private JButton button_newList;
	
	/**
	 * tupleLists gets an entry for each name entered through New. tupleListEditors gets an entry
	 * the first time Manage opens that name.
	 */
	private HashMap<String, TupleListEditor.TupleList> tupleLists = new HashMap<>();
	private HashMap<String, TupleListEditor> tupleListEditors = new HashMap<>();

	private Device<Tuplespace> space;

	public TuplespaceBrowserPanel(Device<Tuplespace> space) throws TuplespaceException {
		this.space = space;

		initGUI();
	}

	private void initGUI() throws TuplespaceException {
		GridBagLayout layout = new GridBagLayout();
		// Only row 1, the tuple view, grows vertically. Column 0 takes the extra width.
		layout.rowWeights = new double[] { 0.0, 1.0, 0.0, 0.0, 0.0 };
		layout.rowHeights = new int[] { 1, 75, 1, 1, 1 };
		layout.columnWeights = new double[] { 1.0, 0.0, 0.0 };
		layout.columnWidths = new int[] { 50, 1, 1 };
		setLayout(layout);

		Insets insets = new Insets(5, 5, 5, 5);

		commandPattern = new JTextField();
		// Pressing Enter in the pattern field does the same as the Scan button.
		commandPattern.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				updatePattern();
			}
		});
		add(commandPattern, new GridBagConstraints(0, 0, 2, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, insets, 0, 0));

		startScanButton = new JButton();
		startScanButton.setText("Scan Space");
		startScanButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				updatePattern();
			}
		});
		add(startScanButton, new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, insets, 0, 0));

		panel_tuple = new TuplespacePanel(space);
		panel_tuple.setRequestFocusEnabled(false);
		panel_tuple.addObserver(new Observer<TuplespacePanel.TuplespacePanelEvent>() {

			@Override
			public void notify(Observable<? extends TuplespacePanel.TuplespacePanelEvent> sender, TuplespacePanel.TuplespacePanelEvent event, Filter filter) {
				// Only these two event types are handled; any other type is ignored.
				switch (event.getEventType()) {
				case TUPLE_SELECTED: {
					tupleSelected(event.expression);
					break;
				}
				case SPACE_CHANGED: {
					// The count is read again from the tuple panel on each change rather than kept
					// here.
					updateNumberOfTuplesCount(panel_tuple.getTupleCount());
					break;
				}
				}
			}
		});
		scroll_tuple = new JScrollPane(panel_tuple);
		// The tuple view spans all three columns.
		add(scroll_tuple, new GridBagConstraints(0, 1, 3, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, insets, 0, 0));

		selectedTuple = new JTextField();
		add(selectedTuple, new GridBagConstraints(0, 2, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, insets, 0, 0));

		writeButton = new JButton("Write");
		writeButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				writeButtonActionPerformed(evt);
			}
		});
		add(writeButton, new GridBagConstraints(1, 2, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, insets, 0, 0));

		deleteButton = new JButton("Delete");
		deleteButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				deleteButtonActionPerformed(evt);
			}
		});
		add(deleteButton, new GridBagConstraints(2, 2, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, insets, 0, 0));

		label_numberOfTuples = new JLabel();
		// The label shows 0 until the first scan or change event.
		updateNumberOfTuplesCount(0);
		add(label_numberOfTuples, new GridBagConstraints(0, 3, 3, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, insets, 0, 0));
		
		combo_tupleLists = new JComboBox();
		add(combo_tupleLists, new GridBagConstraints(0, 4, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, insets, 0, 0));
		
		button_manageList = new JButton("Manage");
		button_manageList.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				String name = (String) combo_tupleLists.getSelectedItem();
				if (name == null) {
					return;
				}
				
				// The editor is created once per name and then kept. Reopening the same name
				// brings back the same window with its text, because setVisible(true) shows it
				// again.
				TupleListEditor editor = tupleListEditors.get(name);
				if (editor == null) {
					// The editor receives the same TupleList object, so expressions it loads or
					// parses are also held in this map.
					TupleListEditor.TupleList list = tupleLists.get(name);
					editor = new TupleListEditor(name, list, space);
					tupleListEditors.put(name, editor);
				}

				editor.setVisible(true);
				editor.toFront();
			}
		});
		add(button_manageList, new GridBagConstraints(1, 4, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, insets, 0, 0));
		
		button_newList = new JButton("New");
		button_newList.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				// null means the dialog was cancelled. An empty name is accepted.
				String name = JOptionPane.showInputDialog("Please enter the name of the new TupleList");
				if (name == null) {
					return;
				}
				
				// If the name already exists, put replaces its TupleList and the combo box gets a
				// second identical entry. An editor already created for that name keeps working on
				// the old TupleList.
				tupleLists.put(name, new TupleListEditor.TupleList());
				combo_tupleLists.addItem(name);
			}
		});
		add(button_newList, new GridBagConstraints(2, 4, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, insets, 0, 0));
	}

	private void updateNumberOfTuplesCount(int count) {
		label_numberOfTuples.setText("Found " + count + " tuples");
	}

	private void updatePattern() {
		try {
			// Empty text passes a null pattern instead of being parsed. Otherwise the text is
			// parsed as UTF-8 into a single pattern tree.
			if (commandPattern.getText().length() == 0) {
				panel_tuple.setPattern(null);
			} else {
				Tree pattern = SExpressionParser.parseUTF8(commandPattern.getText());
				panel_tuple.setPattern(pattern);
			}
			// The count is refreshed only when setting the pattern succeeds. On an error the old
			// count stays and the stack trace is shown in a scrollable list.
			updateNumberOfTuplesCount(panel_tuple.getTupleCount());
		} catch (TuplespaceException e) {
			JOptionPane.showMessageDialog(this, new Object[] { "TupleSpaceClientException", new JScrollPane(new JList(e.getStackTrace())) }, "Error", JOptionPane.ERROR_MESSAGE);
		} catch (TreeParserException e) {
			JOptionPane.showMessageDialog(this, new Object[] { "SExpressionParserException", new JScrollPane(new JList(e.getStackTrace())) }, "Error", JOptionPane.ERROR_MESSAGE);
		}
	}

	private void writeButtonActionPerformed(ActionEvent evt) {
		// With no device set, the button does nothing; setTuplespace can supply one later.
		if (space == null)
			return;
		space.ensureAvailability();
		try {
			// A parse error is reported before any write, so nothing is written and availability
			// is still released in finally.
			space.getDevice().write(SExpressionParser.parseUTF8(selectedTuple.getText()));
		} catch (TuplespaceException e) {
			JOptionPane.showMessageDialog(this, new Object[] { "TupleSpaceClientException", new JScrollPane(new JList(e.getStackTrace())) }, "Error", JOptionPane.ERROR_MESSAGE);
		} catch (TreeParserException e) {
			JOptionPane.showMessageDialog(this, new Object[] { "SExpressionParserException", new JScrollPane(new JList(e.getStackTrace())) }, "Error", JOptionPane.ERROR_MESSAGE);
		} finally {
			space.releaseAvailability();
		}
	}

	private void deleteButtonActionPerformed(ActionEvent evt) {
		if (space == null)
			return;
		space.ensureAvailability();
		try {
			// These dialogs use a null parent, so they are not placed relative to this panel as
			// the Write dialogs are.
			space.getDevice().takeIfExists(SExpressionParser.parseUTF8(selectedTuple.getText()));
		} catch (TuplespaceException e) {
			JOptionPane.showMessageDialog(null, new Object[] { "TupleSpaceClientException", new JScrollPane(new JList(e.getStackTrace())) }, "Error", JOptionPane.ERROR_MESSAGE);
		} catch (TreeParserException e) {
			JOptionPane.showMessageDialog(null, new Object[] { "SExpressionParserException", new JScrollPane(new JList(e.getStackTrace())) }, "Error", JOptionPane.ERROR_MESSAGE);
		} finally {
			space.releaseAvailability();
		}
	}

	private void tupleSelected(Tree exp) {
		// The selected tree is written back to text, so Write or Delete can act on it directly.
		selectedTuple.setText(new String(SExpressionWriter.writeSExpression(exp)));
	}

	/**
	 * Both this panel and the tuple panel switch to the new device. An exception from the tuple
	 * panel is passed on to the caller after this field has already been replaced.
	 */
	public void setTuplespace(Device<Tuplespace> space) throws TuplespaceException {
		this.space = space;
		panel_tuple.setTuplespace(space);
	}

	/*
	 * **************** Scrollable implementation
	 */
	@Override
	public Dimension getPreferredScrollableViewportSize() {
		// The viewport asks for the panel's full preferred size.
		return getPreferredSize();
	}

	@Override
	public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
		// Fixed step of 10 pixels per unit and 50 per block, whatever the orientation or
		// direction.
		return 10;
	}

	@Override
	public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
		return 50;
	}

	@Override
	public boolean getScrollableTracksViewportWidth() {
		// Tracking both viewport width and height stretches this panel to fill any viewport
		// holding it, so that scroll pane never scrolls it. The tuple view scrolls in its own
		// scroll pane.
		return true;
	}

	@Override
	public boolean getScrollableTracksViewportHeight() {
		return true;
	}
}
