/*
 * Shows a window that edits one named list of S-expression tuples, held in a TupleList that the
 * browser panel shares by reference. Load fetches a URL, parses every expression and shows each
 * one re-serialized on its own line. It then stores both the list and the URL. Send and Remove All
 * first re-parse the text area into the TupleList. With the device held available, Send then
 * writes each expression and Remove All takes each one. On any read or parse error a dialog is
 * shown and the TupleList keeps its previous contents.
 */
package de.milaro.core.tuplespace.gui;

import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.base.abstracttree.parser.SExpressionParser;
import de.milaro.core.base.abstracttree.writer.SExpressionWriter;
import de.milaro.core.base.exception.TreeParserException;
import de.milaro.core.gui.device.Device;
import de.milaro.core.tuplespace.Tuplespace;
import de.milaro.core.tuplespace.TuplespaceException;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedList;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

class TupleListEditor extends JFrame {
	
	private static final long serialVersionUID = 3229338899044682557L;
	
	//gui elements
	private JTextField text_URL;
	private JButton button_loadURL;
	private JTextArea text_list;
	private JScrollPane scroll_list;
	private JButton button_send;
	private JButton button_removeAll;
	
	private TupleList tupleList;
	private final Device<Tuplespace> space;
	
	/**
	 * Shared with the browser panel's map. Both fields are replaced wholesale by load and
	 * parseExpressions rather than edited in place.
	 */
	static class TupleList {
		
		public URL url;
		public LinkedList<Tree> expressions = new LinkedList<Tree>();
	}
	
	public TupleListEditor(String name, TupleList tupleList, final Device<Tuplespace> space) {
		super(name);
		
		this.tupleList = tupleList;
		this.space = space;
		
		initGUI();
	}
	
	private void initGUI() {
		GridBagLayout layout = new GridBagLayout();
		// Row 1 (the text area) takes all extra height and column 0 takes all extra width. The
		// other rows and columns stay at their preferred sizes.
		layout.rowWeights = new double[] { 0.0, 1.0, 0.0 };
		layout.rowHeights = new int[] { 1, 75, 1 };
		layout.columnWeights = new double[] { 1.0, 0.0 };
		layout.columnWidths = new int[] { 50, 1 };
		setLayout(layout);
		
		Insets insets = new Insets(5, 5, 5, 5);
		
		text_URL = new JTextField();
		// A list created with New has no URL yet, so the field starts empty.
		if (tupleList.url != null) {
			text_URL.setText(tupleList.url.toString());
		}
		add(text_URL, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, insets, 0, 0));
		
		button_loadURL = new JButton("Load");
		button_loadURL.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent event) {
				load();
			}
		});
		add(button_loadURL, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, insets, 0, 0));
		
		text_list = new JTextArea();
		text_list.setEditable(true);
		scroll_list = new JScrollPane(text_list);
		// The text area spans both columns.
		add(scroll_list, new GridBagConstraints(0, 1, 2, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, insets, 0, 0));
		
		button_send = new JButton("send");
		button_send.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				send();
			}
		});
		add(button_send, new GridBagConstraints(0, 2, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, insets, 0, 0));
		
		button_removeAll = new JButton("remove all");
		button_removeAll.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				removeAllExpressions();
			}
		});
		add(button_removeAll, new GridBagConstraints(1, 2, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, insets, 0, 0));
		
		pack();
	}
	
	private void showError(String message, Exception e) {
		// The dialog shows the message above the exception's string form.
		JOptionPane.showMessageDialog(this, new Object[] { message, e }, "Error", JOptionPane.ERROR_MESSAGE);
	}
	
	private boolean parseExpressions() {
		// Trimming stops trailing whitespace from keeping available() above zero with no
		// expression left to parse. For example, "(a 1)\n(b 2)\n" becomes "(a 1)\n(b 2)" and
		// parses into two trees. Empty text yields an empty list and returns true. getBytes uses
		// the platform default charset.
		InputStream is = new ByteArrayInputStream(text_list.getText().trim().getBytes());
		LinkedList<Tree> list = new LinkedList<Tree>();
		try {
			while (is.available() > 0) {
				list.add(SExpressionParser.parse(is, false));
			}
		}
		catch (IOException e) {
			showError("Can't read string", e);
			return false;
		}
		catch (TreeParserException e) {
			showError("Invalid Format", e);
			return false;
		}
		
		// This is assigned only after the whole text has parsed, so a failure part-way leaves the
		// earlier list untouched.
		this.tupleList.expressions = list;
		
		return true;
	}
	
	private void send() {
		if (!parseExpressions()) {
			return;
		}
		
		// Every ensureAvailability is paired with the releaseAvailability in finally, which also
		// runs when a write throws.
		space.ensureAvailability();
		Tuplespace ts = space.getDevice();
		try {
			for (Tree e : tupleList.expressions) {
				// An expression is written only when readIfExists finds nothing for it, so
				// pressing Send again does not add a second copy of expressions that can already
				// be read.
				if (ts.readIfExists(e) == null) {
					ts.write(e);
				}
			}
		}
		catch (TuplespaceException e) {
			showError("Can't write to Tuplespace", e);
		}
		finally {
			space.releaseAvailability();
		}
	}
	
	private void removeAllExpressions() {
		if (!parseExpressions()) {
			return;
		}
		
		space.ensureAvailability();
		Tuplespace ts = space.getDevice();
		try {
			for (Tree e : tupleList.expressions) {
				// The return value is ignored; one take is attempted per parsed expression.
				ts.takeIfExists(e);
			}
		}
		catch (TuplespaceException e) {
			showError("Can't write to Tuplespace", e);
		}
		finally {
			space.releaseAvailability();
		}
	}
	
	private void load() {
		URL url;
		try {
			// The field text is used exactly as typed, without trimming.
			url = new URL(text_URL.getText());
		}
		catch (MalformedURLException e) {
			showError("Invalid URL", e);
			return;
		}
		
		InputStream is;
		try {
			is = url.openStream();
		}
		catch (IOException e) {
			showError("Can't open stream", e);
			return;
		}
		
		LinkedList<Tree> list = new LinkedList<Tree>();
		try {
			// The whole resource is read into memory before parsing.
			byte[] bytes = is.readAllBytes();
			int length = bytes.length;
			// Whitespace after the last expression, such as the final newline, is not parsed.
			while (length > 0 && SExpressionParser.isWhitespace(bytes[length - 1])) {
				length--;
			}
			// Limiting the stream to the trimmed length makes available() reach zero right after
			// the last expression.
			InputStream data = new ByteArrayInputStream(bytes, 0, length);
			while (data.available() > 0) {
				Tree e = SExpressionParser.parse(data, false);
				list.add(e);
			}
		}
		catch (IOException e) {
			showError("Error while reading", e);
			return;
		}
		catch (TreeParserException e) {
			showError("Invalid Format", e);
			return;
		}
		finally {
			// Closing in finally closes the stream after read or parse errors as well. A failure
			// to close is ignored.
			try {
				is.close();
			}
			catch (IOException e) {
			}
		}
		
		// The text area, the list and the URL are replaced only after the whole resource has
		// parsed.
		text_list.setText("");
		for (Tree e : list) {
			// Each tree is written back in the writer's form, one per line, so the text shows the
			// parsed expressions rather than the raw file text.
			text_list.append(new String(SExpressionWriter.writeSExpression(e)) + "\n");
		}
		tupleList.expressions = list;
		tupleList.url = url;
		
	}
	
}
