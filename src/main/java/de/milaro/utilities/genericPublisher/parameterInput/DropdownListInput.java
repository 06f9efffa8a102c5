/*
 * Offers a fixed set of choices either as a non-editable combo box or as a list in a scroll pane,
 * chosen at construction. Keys of the items map are the selectable values. The mapped objects only
 * supply the shown text through CellRenderer, and a Set becomes a map of each element to itself.
 * setItems swaps the model and reselects ObjectHandler.lastObject.
 */
package de.milaro.utilities.genericPublisher.parameterInput;

import de.milaro.utilities.genericPublisher.handler.ObjectHandler;

import java.awt.Component;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JScrollPane;

public class DropdownListInput<T> implements ParameterInput<T> {

	/**
	 * Maps each selectable value to the object whose toString is displayed for it.
	 */
	private Map<T, ?> items;

	/**
	 * Exactly one of box and list is non-null, decided by the dropdown flag; every method branches
	 * on box != null.
	 */
	private final JComboBox box;
	private final JList list;

	@SuppressWarnings("serial")
	private class CellRenderer extends DefaultListCellRenderer {

		public java.awt.Component getListCellRendererComponent(
				@SuppressWarnings("rawtypes") JList list, Object value, int index,
				boolean isSelected, boolean cellHasFocus) {
			super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			// Reads the current items field, so labels follow setItems. A value without an entry
			// keeps the default renderer's text.
			Object o = items.get(value);
			if (o != null)
				setText(o.toString());
			return this;
		}

	};

	private static <T> Map<T, T> setToMap(Set<T> os) {
		Map<T, T> result = new HashMap<T, T>();
		for (T o : os) {
			result.put(o, o);
		}
		return result;
	}

	public DropdownListInput(Set<T> items, Object selected, boolean dropdown) {
		this(setToMap(items), selected, dropdown);
	}

	public DropdownListInput(Map<T, ?> items, Object selected, boolean dropdown) {
		this.items = items;

		if (dropdown) {
			list = null;
			// Entries appear in the keySet's iteration order.
			box = new JComboBox(new Vector(items.keySet()));
			box.setRenderer(new CellRenderer());
			box.setSelectedItem(selected);
			box.setEditable(false);
		}
		else {
			box = null;
			list = new JList<T>(new Vector<T>(items.keySet()));
			list.setCellRenderer(new CellRenderer());
			// Scrolls to the given value; if it is not in the list, nothing is selected.
			list.setSelectedValue(selected, true);
		}
	}

	public void setItems(Set<T> items) {
		setItems(setToMap(items));
	}

	public void setItems(Map<T, ?> items) {
		this.items = items;
		final Vector<Object> vector = new Vector<Object>(items.keySet());
		if (box != null) {
			box.setModel(new DefaultComboBoxModel<Object>(vector));
			// The new selection is ObjectHandler.lastObject, not the previous selection.
			box.setSelectedItem(ObjectHandler.lastObject);
		}
		else {
			// The model wraps the vector built above, a snapshot of the keys at this call.
			list.setModel(new AbstractListModel() {
				public int getSize() {
					return vector.size();
				}

				public Object getElementAt(int i) {
					return vector.elementAt(i);
				}
			});
			list.setSelectedValue(ObjectHandler.lastObject, true);
		}
	}

	public boolean hasValidValue() {
		// An index of -1 means nothing is selected, which counts as invalid.
		return (box != null ? box.getSelectedIndex() : list.getSelectedIndex()) >= 0;
	}

	@SuppressWarnings("unchecked")
	public T getValue() {
		return (T) (box != null ? box.getSelectedItem() : list.getSelectedValue());
	}

	@SuppressWarnings("unchecked")
	public List<T> getValues() {
		// The combo box always gives a one-element list (possibly holding null); the list gives
		// every selected value.
		if (box != null)
			return Collections.singletonList((T) box.getSelectedItem());
		else
			return Arrays.asList((T[]) list.getSelectedValues());
	}

	public void setValue(T value) {
		if (box == null) {
			for (int i = 0; i < list.getModel().getSize(); i++) {
				// Matching uses equals on the model elements; a value not found leaves the
				// selection unchanged.
				if (list.getModel().getElementAt(i).equals(value)) {
					list.setSelectedIndex(i);
					break;
				}
			}
		}
		else {
			box.setSelectedItem(value);
		}
	}

	public Component getComponent() {
		// The list is wrapped in a new JScrollPane on each call.
		return box != null ? box : new JScrollPane(list);
	}

	public JComboBox getCombobox() {
		return box;
	}

	public JList getList() {
		return list;
	}

}
