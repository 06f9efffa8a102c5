/*
 * Swing panel that shows every sighted tag in a table with its color and a show checkbox, plus
 * fields for trace length, trace alphas and line width and a Reset button. User edits are checked,
 * and valid ones are sent as UbiGUIEvent messages through fireEvent; invalid text only turns its
 * field red. Incoming notify calls add rows on NewSighting, update the trace length field, and
 * rebuild everything on a device information update. The table model's tag list and its count of
 * shown tags decide the state of the Show all and Show none boxes. initialize must run before
 * notify or reset, because both use the components it creates.
 */
package de.milaro.devices.ubisense.gui;

import de.milaro.core.base.event.Observable;
import de.milaro.core.base.filter.Filter;
import de.milaro.core.gui.impl.AbstractControlComponent;
import de.milaro.core.gui.impl.event.DeviceInformationUpdateEvent;
import de.milaro.core.gui.interfaces.event.GUIEvent;
import de.milaro.devices.ubisense.server.Ubisense;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.DefaultListCellRenderer;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UbisenseControlComponent extends AbstractControlComponent<Ubisense>
{
	private static final Logger LOGGER = LogManager
			.getLogger(UbisenseControlComponent.class);
	
	/**
	 * Default background of a text field, taken before any field is marked red, so a field can be
	 * set back to it once its input is valid again.
	 */
	private Color textFieldBackground;
	
	private JScrollPane jScrollPane;
	private javax.swing.JButton jbReset;
	private javax.swing.JCheckBox jcShowAll;
	private javax.swing.JCheckBox jcShowNew;
	private javax.swing.JCheckBox jcShowNone;
	private javax.swing.JLabel jlTraceLength;
	private javax.swing.JTable jtTagTable;
	private javax.swing.JTextField jtTraceLength;
	private javax.swing.JComboBox jcbColorEditorBox;
	private JLabel jlAlphas;
	private javax.swing.JTextField jtAlphaStart;
	private javax.swing.JTextField jtAlphaEnd;
	private JLabel jlLineWidth;
	private javax.swing.JTextField jtLineWidth;

	@SuppressWarnings("unchecked")
	public UbisenseControlComponent()
	{
		super(100, Ubisense.class, "Ubisense");
	}

	@Override
	public void initialize()
	{
		jScrollPane = new JScrollPane();
		// Every later access casts getModel() to TagTableModel, so the table must keep this model.
		jtTagTable = new JTable(new TagTableModel());
		jcShowAll = new JCheckBox();
		jcShowNew = new JCheckBox();
		jcShowNone = new JCheckBox();
		jtTraceLength = new JTextField();
		jlTraceLength = new JLabel();
		jbReset = new JButton();
		jcbColorEditorBox = new JComboBox();
		jlAlphas = new JLabel("Tag Trace Alphas (Begin/End):");
		jtAlphaStart = new JTextField("1.0");
		jtAlphaEnd = new JTextField("0.0");
		jlLineWidth = new JLabel("Line Width:");
		jtLineWidth = new JTextField("2.0");

		// fill combo box
		for (Color c : UbisenseGUIUtilities.colorTranslationMap.keySetRight())
			jcbColorEditorBox.addItem(c);

		// set color renderers
		jtTagTable.setDefaultRenderer(Color.class, new TagColorTableRenderer());
		// The combo box is filled from the right-hand side of the translation map, so the color
		// editor offers only those colors; both renderers show the color's name in place of the
		// raw Color value.
		jcbColorEditorBox.setRenderer(new TagColorCellRenderer());

		// Column order must stay fixed because column indexes 1 and 2 are used below and in the
		// model's getValueAt and setValueAt.
		jtTagTable.getTableHeader().setReorderingAllowed(false); // columns stay
																	// in fixed
																	// order
		jScrollPane.setViewportView(jtTagTable);
		// Column 2 is the Show checkbox column, so a narrow width is enough.
		jtTagTable.getColumnModel().getColumn(2).setMaxWidth(60);

		// Color cells are edited with the combo box, which hands a Color object to setValueAt.
		jtTagTable.getColumnModel().getColumn(1)
				.setCellEditor(new DefaultCellEditor(jcbColorEditorBox));

		jcShowAll.setText("Show all");
		jcShowAll.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				jcShowAllActionPerformed(evt);
			}
		});

		// Show new has no listener; its state is only read by the model's add, to decide whether a
		// newly sighted tag starts out shown.
		jcShowNew.setText("Show new");

		jcShowNone.setText("Show none");
		jcShowNone.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				jcShowNoneActionPerformed(evt);
			}
		});

		// Taken here, before any listener can color the field red.
		textFieldBackground = jtTraceLength.getBackground();

		jlTraceLength.setText("Trace Length");

		jtTraceLength.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				jtTraceLengthActionPerformed(evt);
			}
		});

		jbReset.setText("Reset");
		jbReset.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				jbResetActionPerformed(evt);
			}
		});

		jtAlphaStart.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent e)
			{
				refreshAlphas();

			}
		});

		jtAlphaEnd.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent e)
			{
				refreshAlphas();

			}
		});

		jtLineWidth.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent e)
			{
				refreshLineWidth();

			}
		});

		// layout
		javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
		this.setLayout(layout);
		layout.setHorizontalGroup(layout
				.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(
						javax.swing.GroupLayout.Alignment.TRAILING,
						layout.createSequentialGroup()
								.addContainerGap()
								.addGroup(
										layout.createParallelGroup(
												javax.swing.GroupLayout.Alignment.TRAILING)
												.addComponent(jScrollPane,
														javax.swing.GroupLayout.Alignment.LEADING,
														javax.swing.GroupLayout.DEFAULT_SIZE,
														236, Short.MAX_VALUE)
												.addGroup(
														layout.createSequentialGroup()
																.addGroup(
																		layout.createParallelGroup(
																				javax.swing.GroupLayout.Alignment.LEADING,
																				false)
																				.addComponent(
																						jcShowAll,
																						javax.swing.GroupLayout.PREFERRED_SIZE,
																						95,
																						javax.swing.GroupLayout.PREFERRED_SIZE)
																				.addComponent(
																						jcShowNone,
																						javax.swing.GroupLayout.PREFERRED_SIZE,
																						111,
																						javax.swing.GroupLayout.PREFERRED_SIZE)
																				.addComponent(
																						jcShowNew,
																						javax.swing.GroupLayout.PREFERRED_SIZE,
																						104,
																						javax.swing.GroupLayout.PREFERRED_SIZE))
																.addPreferredGap(
																		javax.swing.LayoutStyle.ComponentPlacement.RELATED)
																.addGroup(
																		layout.createParallelGroup(
																				javax.swing.GroupLayout.Alignment.TRAILING)
																				.addComponent(
																						jtTraceLength,
																						javax.swing.GroupLayout.DEFAULT_SIZE,
																						119,
																						Short.MAX_VALUE)
																				.addComponent(
																						jbReset,
																						javax.swing.GroupLayout.DEFAULT_SIZE,
																						119,
																						Short.MAX_VALUE)
																				.addComponent(
																						jlTraceLength))
																.addPreferredGap(
																		javax.swing.LayoutStyle.ComponentPlacement.RELATED)
																.addGroup(
																		layout.createParallelGroup(
																				javax.swing.GroupLayout.Alignment.TRAILING)
																				.addComponent(
																						jlLineWidth,
																						javax.swing.GroupLayout.DEFAULT_SIZE,
																						119,
																						Short.MAX_VALUE)
																				.addComponent(
																						jtLineWidth,
																						javax.swing.GroupLayout.DEFAULT_SIZE,
																						119,
																						Short.MAX_VALUE))
																.addPreferredGap(
																		javax.swing.LayoutStyle.ComponentPlacement.RELATED)
																.addGroup(
																		layout.createParallelGroup(
																				javax.swing.GroupLayout.Alignment.TRAILING)
																				.addComponent(
																						jlAlphas,
																						javax.swing.GroupLayout.DEFAULT_SIZE,
																						50,
																						Short.MAX_VALUE)
																				.addComponent(
																						jtAlphaStart,
																						javax.swing.GroupLayout.DEFAULT_SIZE,
																						50,
																						Short.MAX_VALUE)
																				.addComponent(
																						jtAlphaEnd)))).addContainerGap()));
		layout.setVerticalGroup(layout
				.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(
						javax.swing.GroupLayout.Alignment.TRAILING,
						layout.createSequentialGroup().addContainerGap()
								.addComponent(jScrollPane,
										javax.swing.GroupLayout.DEFAULT_SIZE,
										307, Short.MAX_VALUE)
								.addGap(10, 10, 10)
								.addGroup(
										layout.createParallelGroup(
												javax.swing.GroupLayout.Alignment.LEADING,
												false)
												.addGroup(
														javax.swing.GroupLayout.Alignment.TRAILING,
														layout.createSequentialGroup()
																.addComponent(
																		jlTraceLength)
																.addPreferredGap(
																		javax.swing.LayoutStyle.ComponentPlacement.RELATED,
																		javax.swing.GroupLayout.DEFAULT_SIZE,
																		Short.MAX_VALUE)
																.addComponent(
																		jtTraceLength,
																		javax.swing.GroupLayout.PREFERRED_SIZE,
																		javax.swing.GroupLayout.DEFAULT_SIZE,
																		javax.swing.GroupLayout.PREFERRED_SIZE)
																.addPreferredGap(
																		javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
																.addComponent(
																		jbReset))
												.addGroup(
														javax.swing.GroupLayout.Alignment.TRAILING,
														layout.createSequentialGroup()
																.addComponent(
																		jlAlphas)
																.addPreferredGap(
																		javax.swing.LayoutStyle.ComponentPlacement.RELATED,
																		javax.swing.GroupLayout.DEFAULT_SIZE,
																		Short.MAX_VALUE)
																.addComponent(
																		jtAlphaStart,
																		javax.swing.GroupLayout.PREFERRED_SIZE,
																		javax.swing.GroupLayout.DEFAULT_SIZE,
																		javax.swing.GroupLayout.PREFERRED_SIZE)
																.addPreferredGap(
																		javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
																.addComponent(
																		jtAlphaEnd))
												.addGroup(
														javax.swing.GroupLayout.Alignment.TRAILING,
														layout.createSequentialGroup()
																.addComponent(
																		jlLineWidth)
																.addPreferredGap(
																		javax.swing.LayoutStyle.ComponentPlacement.RELATED,
																		javax.swing.GroupLayout.DEFAULT_SIZE,
																		Short.MAX_VALUE)
																.addComponent(
																		jtLineWidth,
																		javax.swing.GroupLayout.PREFERRED_SIZE,
																		javax.swing.GroupLayout.DEFAULT_SIZE,
																		javax.swing.GroupLayout.PREFERRED_SIZE))
												.addGroup(
														javax.swing.GroupLayout.Alignment.TRAILING,
														layout.createSequentialGroup()
																.addComponent(
																		jcShowAll)
																.addGap(9, 9, 9)
																.addComponent(
																		jcShowNone)
																.addPreferredGap(
																		javax.swing.LayoutStyle.ComponentPlacement.RELATED)
																.addComponent(
																		jcShowNew)))
								.addContainerGap()));

		// Runs last, after all components and the model exist, because reset fills the table and
		// sets the checkboxes.
		reset();
	}
	
	/**
	 * Both fields are parsed before either is range checked, and the first failure marks that one
	 * field red and returns without an event. Example: start "0.5" and end "1.2" parse fine, start
	 * passes 0..1, end fails, so only the end field turns red and nothing is sent. A red start
	 * field stays red until both values are valid together.
	 */
	private void refreshAlphas()
	{
		// parse start alpha
		double startAlpha;
		try
		{
			startAlpha = Double.valueOf(jtAlphaStart
					.getText());
		} catch (NumberFormatException e1)
		{
			jtAlphaStart.setBackground(Color.RED);
			return;
		}

		// parse end alpha
		double endAlpha;
		try
		{
			endAlpha = Double.valueOf(jtAlphaEnd
					.getText());
		} catch (NumberFormatException e1)
		{
			jtAlphaEnd.setBackground(Color.RED);
			return;
		}

		// range check, then send alphas
		if ((startAlpha < 0.0d)||(startAlpha > 1.0d))
		{
			jtAlphaStart.setBackground(Color.RED);
			return;
		}
		
		// Both bounds are inclusive, so 0.0 and 1.0 are accepted.
		if ((endAlpha < 0.0d)||(endAlpha > 1.0d))
		{
			jtAlphaEnd.setBackground(Color.RED);
			return;
		} else
		{
			// reset color
			jtAlphaStart.setBackground(textFieldBackground);

			// reset color
			jtAlphaEnd.setBackground(textFieldBackground);

			// send message
			UbiGUIEvent event = new UbiGUIEvent(
					UbiGUIEvent.Message.SetAlphas);
			event.setStartAlpha(startAlpha);
			event.setEndAlpha(endAlpha);
			fireEvent(event);
		}
	}
	
	/**
	 * Any value of zero or more is accepted and sent as SetLineWidth; text that does not parse, or
	 * a negative value, only turns the field red.
	 */
	private void refreshLineWidth()
	{
		// parse line width
		double lineWidth;
		try
		{
			lineWidth = Double.valueOf(jtLineWidth
					.getText());
		} catch (NumberFormatException e1)
		{
			jtLineWidth.setBackground(Color.RED);
			return;
		}

		// refresh line width
		if (lineWidth < 0.0d)
		{
			jtLineWidth.setBackground(Color.RED);
			return;
		} else
		{
			// reset color
			jtLineWidth.setBackground(textFieldBackground);

			// send message
			UbiGUIEvent event = new UbiGUIEvent(
					UbiGUIEvent.Message.SetLineWidth);
			event.setLineWidth(lineWidth);
			fireEvent(event);
		}
	}

	/**
	 * Rebuilds the table from the device's color map, adding each tag as shown, so each add also
	 * fires AddToFilter. Only after the table is filled are Reset and RequestTraceLength fired. If
	 * the map is empty the table stays empty, and the checkboxes end with Show none selected.
	 */
	private void reset()
	{
		((TagTableModel) jtTagTable.getModel()).clearList();
		
		// get color map from device

		Map<String, Color> colorMap = UbisenseGUIUtilities.extractColorMap(
				LOGGER, UbisenseControlComponent.this);
		for (String id : colorMap.keySet())
		{
			((TagTableModel) jtTagTable.getModel()).add(id, colorMap.get(id),
					true);
		}

		((TagTableModel) jtTagTable.getModel()).updateCheckboxes();

		// Reset goes out after the AddToFilter events of the rebuild, so it arrives after them.
		fireEvent(new UbiGUIEvent(UbiGUIEvent.Message.Reset));
		// The answer comes back as a ReceiveTraceLength event in notify, which fills the trace
		// length field.
		fireEvent(new UbiGUIEvent(UbiGUIEvent.Message.RequestTraceLength));

	}

	protected void jbResetActionPerformed(ActionEvent evt)
	{
		reset();
	}

	/**
	 * Zero is accepted; negative numbers, empty text and anything Integer.parseInt cannot read,
	 * such as values beyond the int range, turn the field red and send nothing.
	 */
	private void jtTraceLengthActionPerformed(java.awt.event.ActionEvent evt)
	{
		try
		{
			int tlength = Integer.parseInt(jtTraceLength.getText());
			if (tlength >= 0)
			{
				jtTraceLength.setBackground(textFieldBackground);
				UbiGUIEvent event = new UbiGUIEvent(
						UbiGUIEvent.Message.SetTraceLength);
				event.setTraceLength(tlength);
				fireEvent(event);
			} else
				jtTraceLength.setBackground(Color.RED);
		} catch (NumberFormatException e)
		{
			jtTraceLength.setBackground(Color.RED);
		}
	}

	private void jcShowAllActionPerformed(java.awt.event.ActionEvent evt)
	{
		// Only selecting acts; unchecking Show all changes nothing. Show new is also selected, so
		// tags sighted later start out shown as well.
		if (jcShowAll.isSelected())
		{
			jcShowNone.setSelected(false);
			jcShowNew.setSelected(true);
			((TagTableModel) jtTagTable.getModel()).showAll();
		}
	}

	private void jcShowNoneActionPerformed(java.awt.event.ActionEvent evt)
	{
		// Mirror of Show all: Show new is cleared, so tags sighted later start out hidden unless
		// the sighting asks for them to be shown.
		if (jcShowNone.isSelected())
		{
			jcShowAll.setSelected(false);
			jcShowNew.setSelected(false);
			((TagTableModel) jtTagTable.getModel()).showNone();
		}
	}

	@Override
	public void notify(Observable<? extends GUIEvent> sender, GUIEvent event,
			Filter filter)
	{
		if (event instanceof UbiGUIEvent)
		{
			UbiGUIEvent e = (UbiGUIEvent) event;
			switch (e.getMsg())
			{
				// The model ignores an id already in the table, so repeated sightings of one tag
				// add a single row, and its first color and show state are kept.
				case NewSighting:
					((TagTableModel) jtTagTable.getModel()).add(e.getId(),
							e.getColor(), e.isShowSelected());
					break;

				case ReceiveTraceLength:
					// The field is left alone while it has focus, so incoming values do not
					// overwrite text the user is typing; the text is only set when it differs.
					if (!jtTraceLength.isFocusOwner())
					{
						String newTlength = Integer.toString(e.getTraceLength());
						if (!jtTraceLength.getText().equals(newTlength))
							jtTraceLength.setText(newTlength);
					}
					break;

				default:

					break;
			}
		} else if (event instanceof DeviceInformationUpdateEvent)
		{
			// Device information changed, so the table is rebuilt from the device's new color map.
			reset();
		}

	}

	/**
	 * Shows a Color cell as its name from the translation map, falling back to Color.toString for
	 * colors not in the map, such as a Color object taken directly from the device's map.
	 */
	private class TagColorTableRenderer extends DefaultTableCellRenderer
	{
		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column)
		{
			Color c = (Color) value;
			String s = UbisenseGUIUtilities.colorTranslationMap.getLeft(c);
			if (s == null)
				s = c.toString();
			return super.getTableCellRendererComponent(table, s, isSelected,
					hasFocus, row, column);
		}
	}

	/**
	 * Same name lookup as the table renderer, used for the entries of the color combo box.
	 */
	private class TagColorCellRenderer extends DefaultListCellRenderer
	{
		public Component getListCellRendererComponent(JList list, Object value,
				int index, boolean isSelected, boolean cellHasFocus)
		{
			Color c = (Color) value;
			String s = UbisenseGUIUtilities.colorTranslationMap.getLeft(c);
			if (s == null)
				s = c.toString();
			return super.getListCellRendererComponent(list, s, index,
					isSelected, cellHasFocus);
		}
	}

	/**
	 * Model of one row per tag id, in order of first sighting. numChecked is kept equal to the
	 * number of tags whose visible flag is true; each path that flips a flag also adjusts the
	 * count and fires AddToFilter or RemoveFromFilter for that id.
	 */
	private class TagTableModel extends AbstractTableModel
	{
		private Vector<UbiTag> tags;
		private int numChecked;

		private String[] columnNames = new String[] { "Tag", "Color", "Show" };

		private Class<?>[] types = new Class[] { java.lang.String.class,
				java.awt.Color.class, java.lang.Boolean.class };

		/**
		 * Only the color and show columns can be edited; the tag id is fixed.
		 */
		private boolean[] canEdit = new boolean[] { false, true, true };

		public TagTableModel()
		{
			tags = new Vector<UbiTag>();
			numChecked = 0;
		}

		/**
		 * Example: with 3 tags, numChecked 3 selects Show all, 0 selects Show none, and 1 clears
		 * both. An empty table has 0 checked of 0, and the first branch wins, so it shows as Show
		 * none.
		 */
		private void updateCheckboxes()
		{
			if (numChecked == 0)
			{
				jcShowAll.setSelected(false);
				jcShowNone.setSelected(true);
			} else if (numChecked == tags.size())
			{
				jcShowAll.setSelected(true);
				jcShowNone.setSelected(false);
			} else
			{
				jcShowAll.setSelected(false);
				jcShowNone.setSelected(false);
			}
		}

		/**
		 * Only resets local state and checkbox display; it fires no RemoveFromFilter events for
		 * the tags it drops.
		 */
		public synchronized void clearList()
		{
			tags.clear();
			numChecked = 0;
			updateCheckboxes();

			fireTableDataChanged();
		}

		@Override
		public int getColumnCount()
		{
			return columnNames.length;
		}

		@Override
		public String getColumnName(int col)
		{
			return columnNames[col];
		}

		@Override
		public int getRowCount()
		{
			return tags.size();
		}

		@Override
		public synchronized Object getValueAt(int row, int col)
		{
			switch (col)
			{
				case 0:
					return tags.get(row).id;
				case 1:
					return tags.get(row).color;
				case 2:
					// The show column's type is Boolean, so the flag is boxed for the checkbox
					// renderer.
					return new Boolean(tags.get(row).visible);
				default:
					throw new ArrayIndexOutOfBoundsException();
			}
		}

		@Override
		public synchronized void setValueAt(Object object, int row, int col)
		{
			// A color arrives either as a Color object from the combo editor or as a name resolved
			// through the translation map; anything else, or an unknown name, is logged and
			// dropped without changing the row.
			if (col == 1) // changing color value
			{
				Color c = null;
				if (object.getClass() == Color.class)
				{
					c = (Color) object;
				} else if (object.getClass() == String.class)
				{
					c = UbisenseGUIUtilities.colorTranslationMap.getRight((String) object);
				}

				if (c == null)
				{
					LOGGER.warn("Unknown color class "
							+ object.getClass());
					return;
				}

				// change color
				UbiGUIEvent event = new UbiGUIEvent(
						UbiGUIEvent.Message.ChangeColor);
				// ChangeColor is fired with the new color before the row stores it, so listeners
				// see the change before the table does.
				event.setId(tags.get(row).id);
				event.setColor(c);
				fireEvent(event);

				tags.get(row).color = c;
			} else if ((object.getClass() == Boolean.class) && (col == 2)) // changing
																			// visibility
			{
				// Only a real change of the flag adjusts numChecked and fires an event; setting a
				// checkbox to its current value sends nothing.
				boolean val = ((Boolean) object).booleanValue();
				if (val && !tags.get(row).visible)
				{
					numChecked++;
					UbiGUIEvent event = new UbiGUIEvent(
							UbiGUIEvent.Message.AddToFilter);
					event.setId(tags.get(row).id);
					fireEvent(event);
				} else if (!((Boolean) object).booleanValue()
						&& tags.get(row).visible)
				{
					numChecked--;
					UbiGUIEvent event = new UbiGUIEvent(
							UbiGUIEvent.Message.RemoveFromFilter);
					event.setId(tags.get(row).id);
					fireEvent(event);
				}
				// numChecked has already been adjusted here, so the checkboxes reflect the new
				// count even though the row's flag is written afterwards.
				updateCheckboxes();
				tags.get(row).visible = ((Boolean) object).booleanValue();
			}
		}

		public Class<?> getColumnClass(int columnIndex)
		{
			return types[columnIndex];
		}

		public boolean isCellEditable(int rowIndex, int columnIndex)
		{
			return canEdit[columnIndex];
		}

		// this is the action of "seeing" a tag
		public synchronized void add(String id, Color color,
				boolean isShowSelected)
		{
			// return if tag is already in list
			for (UbiTag tag : tags)
				if (tag.id.equals(id))
					return;

			// Reached only for an id not yet in the table, since the loop above returns on an
			// equal id. A tag the sighting asks to show is always shown; otherwise it follows the
			// Show new checkbox.
			boolean sel;
			if (isShowSelected)
				sel = true;
			else
				sel = jcShowNew.isSelected();

			tags.add(new UbiTag(id, color, sel));

			// Rows are only appended, so the new row is always at the last index.
			fireTableRowsInserted(tags.size() - 1, tags.size() - 1);
			if (sel)
			{
				numChecked++;
				UbiGUIEvent event = new UbiGUIEvent(
						UbiGUIEvent.Message.AddToFilter);
				event.setId(id);
				fireEvent(event);
			}
			updateCheckboxes();
			fireTableDataChanged();
		}

		/**
		 * Flips only hidden tags, one AddToFilter each, and leaves the checkboxes as the Show all
		 * handler set them.
		 */
		public void showAll()
		{
			for (UbiTag t : tags)
			{
				if (!t.visible)
				{
					t.visible = true;
					numChecked++;
					UbiGUIEvent event = new UbiGUIEvent(
							UbiGUIEvent.Message.AddToFilter);
					event.setId(t.id);
					fireEvent(event);
				}
			}
			fireTableDataChanged();
		}

		/**
		 * Flips only shown tags, one RemoveFromFilter each; every tag counted in numChecked is
		 * visible, so the count ends at zero.
		 */
		public void showNone()
		{
			for (UbiTag t : tags)
			{
				if (t.visible)
				{
					t.visible = false;
					numChecked--;
					UbiGUIEvent event = new UbiGUIEvent(
							UbiGUIEvent.Message.RemoveFromFilter);
					event.setId(t.id);
					fireEvent(event);
				}
			}
			fireTableDataChanged();
		}

	}

	/**
	 * Mutable row record; the model changes color and visible in place.
	 */
	private static class UbiTag
	{
		public String id;
		public Color color;
		public boolean visible;

		public UbiTag(String tagId, Color c, boolean show)
		{
			id = tagId;
			color = c;
			visible = show;
		}
	}

	/**
	 * The component holds no resources of its own to release.
	 */
	@Override
	public void close()
	{
		// nothing to do

	}
}
