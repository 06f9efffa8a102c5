package de.milaro.utilities.consoleWrapper;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JTabbedPane;

/**
 * A tabbed pane whose tabs are dragged with the mouse to reorder them.
 */
@SuppressWarnings("serial")
class DnDTabbedPane extends JTabbedPane {

	private int dragIndex = -1;

	public DnDTabbedPane() {
		MouseAdapter dragger = new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				dragIndex = indexAtLocation(e.getX(), e.getY());
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				int target = indexAtLocation(e.getX(), e.getY());
				if (dragIndex >= 0 && target >= 0 && target != dragIndex) {
					moveTab(dragIndex, target);
				}
				dragIndex = -1;
			}
		};
		addMouseListener(dragger);
	}

	/**
	 * Moves the tab at index from to index to, keeping its title, icon, tool tip and component.
	 */
	public void moveTab(int from, int to) {
		Component comp = getComponentAt(from);
		String title = getTitleAt(from);
		Icon icon = getIconAt(from);
		String tip = getToolTipTextAt(from);
		Component tab = getTabComponentAt(from);
		boolean selected = getSelectedIndex() == from;
		remove(from);
		insertTab(title, icon, comp, tip, to);
		setTabComponentAt(to, tab);
		if (selected) {
			setSelectedIndex(to);
		}
	}
}
