/*
 * Makes a JTree act as a check-box tree. The constructor wraps the tree's existing renderer so
 * each row draws a check box left of the normal cell, and registers this object as the tree's
 * mouse listener. A click toggles that path in a CheckTreeSelectionModel built over the tree's
 * model, which is kept apart from the tree's own selection. The renderer reads each row's box
 * state back from that model.
 */
package de.milaro.utilities.consoleWrapper;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

/**
 * Turns a tree into a check-box tree: each node shows a check box, a click on it checks or
 * unchecks the node with everything below it.
 */
class CheckTreeManager extends MouseAdapter {

	private final JTree tree;

	private final CheckTreeSelectionModel selectionModel;

	public CheckTreeManager(JTree tree) {
		this.tree = tree;
		selectionModel = new CheckTreeSelectionModel(tree.getModel());
		// The current renderer is read before it is replaced, so the delegate still draws each
		// row's icon and text.
		tree.setCellRenderer(new CheckRenderer(tree.getCellRenderer()));
		tree.addMouseListener(this);
	}

	public CheckTreeSelectionModel getSelectionModel() {
		return selectionModel;
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		TreePath path = tree.getPathForLocation(e.getX(), e.getY());
		if (path == null) {
			return;
		}
		// A path counts as checked when it or any ancestor is selected, so clicking under a
		// checked parent unchecks only that branch.
		if (selectionModel.isPathChecked(path)) {
			selectionModel.removeSelectionPath(path);
		} else {
			selectionModel.addSelectionPath(path);
		}
		// The tree is not attached to this separate model and gets no change event from it, so the
		// repaint here updates the boxes.
		tree.repaint();
	}

	@SuppressWarnings("serial")
	private class CheckRenderer extends JPanel implements TreeCellRenderer {
		private final TreeCellRenderer delegate;

		private final JCheckBox box = new JCheckBox();

		CheckRenderer(TreeCellRenderer delegate) {
			super(new BorderLayout());
			this.delegate = delegate;
			setOpaque(false);
			box.setOpaque(false);
		}

		@Override
		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
				boolean leaf, int row, boolean hasFocus) {
			Component c = delegate.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
			TreePath path = tree.getPathForRow(row);
			box.setSelected(path != null && selectionModel.isPathChecked(path));
			removeAll();
			add(box, BorderLayout.WEST);
			add(c, BorderLayout.CENTER);
			return this;
		}
	}
}
