package de.milaro.utilities.consoleWrapper;

import java.util.ArrayList;
import java.util.List;

import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * Selection model of a check-box tree: a selected path stands for itself and everything below
 * it. The selection holds no path below another selected path.
 */
@SuppressWarnings("serial")
class CheckTreeSelectionModel extends DefaultTreeSelectionModel {

	private final TreeModel model;

	public CheckTreeSelectionModel(TreeModel model) {
		this.model = model;
		setSelectionMode(DISCONTIGUOUS_TREE_SELECTION);
	}

	/**
	 * @return whether the path or one of its ancestors is selected
	 */
	public boolean isPathChecked(TreePath path) {
		for (TreePath p = path; p != null; p = p.getParentPath()) {
			if (isPathSelected(p)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void addSelectionPaths(TreePath[] paths) {
		for (TreePath path : paths) {
			if (isPathChecked(path)) {
				continue;
			}
			// the new path covers the selected paths below it
			TreePath[] selected = getSelectionPaths();
			if (selected != null) {
				for (TreePath s : selected) {
					if (path.isDescendant(s)) {
						super.removeSelectionPaths(new TreePath[] { s });
					}
				}
			}
			super.addSelectionPaths(new TreePath[] { path });
		}
	}

	@Override
	public void removeSelectionPaths(TreePath[] paths) {
		for (TreePath path : paths) {
			TreePath ancestor = path;
			while (ancestor != null && !isPathSelected(ancestor)) {
				ancestor = ancestor.getParentPath();
			}
			if (ancestor == null) {
				continue;
			}
			super.removeSelectionPaths(new TreePath[] { ancestor });
			// keep the siblings of every node between the selected ancestor and the path checked
			List<TreePath> rest = new ArrayList<TreePath>();
			for (TreePath p = path; !p.equals(ancestor); p = p.getParentPath()) {
				Object parent = p.getParentPath().getLastPathComponent();
				for (int i = 0; i < model.getChildCount(parent); i++) {
					Object child = model.getChild(parent, i);
					if (child != p.getLastPathComponent()) {
						rest.add(p.getParentPath().pathByAddingChild(child));
					}
				}
			}
			if (!rest.isEmpty()) {
				super.addSelectionPaths(rest.toArray(new TreePath[rest.size()]));
			}
		}
	}
}
