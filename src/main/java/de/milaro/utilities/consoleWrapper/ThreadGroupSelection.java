/*
 * Tree of threads and thread groups whose check selection picks the threads a console shows. The
 * constructor builds the tree from the known threads and checks the ones selected before.
 * Listeners are attached to the check selection model, and getSelectedThreads turns the checked
 * nodes, whether groups or threads, into a set of thread infos.
 */
package de.milaro.utilities.consoleWrapper;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;

import javax.swing.JTree;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;

@SuppressWarnings("serial")
class ThreadGroupSelection extends JTree
{

	private final CheckTreeSelectionModel selectionModel;

	private final ThreadTreeModel model;

	public ThreadGroupSelection(Collection<Output.ThreadInfo> threads, Collection<Output.ThreadInfo> selectedThreads)
	{
		model = new ThreadTreeModel(threads);
		setModel(model);

		selectionModel = new CheckTreeManager(this).getSelectionModel();

		// null means nothing was selected before, so the tree starts unchecked; threads not found
		// in the tree are skipped.
		if (selectedThreads == null)
			return;

		for (Output.ThreadInfo t : selectedThreads)
		{
			final TreePath path = model.getPathForThread(t);
			if (path != null)
				selectionModel.addSelectionPath(path);
		}
	}

	@Override
	public void addTreeSelectionListener(TreeSelectionListener tsl)
	{
		// Listeners go to the check selection model rather than the tree's own, so they hear about
		// check changes.
		selectionModel.addTreeSelectionListener(tsl);
	}

	@Override
	public void removeTreeSelectionListener(TreeSelectionListener tsl)
	{
		selectionModel.removeTreeSelectionListener(tsl);
	}

	/**
	 * @return a {@link HashSet} with all selected {@link Output.ThreadInfo}.
	 */
	public HashSet<Output.ThreadInfo> getSelectedThreads()
	{
		final HashSet<Output.ThreadInfo> result = new HashSet<Output.ThreadInfo>();

		final TreePath[] paths = selectionModel.getSelectionPaths();
		if (paths == null)
			return result;

		for (TreePath path : paths)
		{
			final Object last = path.getLastPathComponent();
			if (!(last instanceof ThreadNode))
				continue;

			ThreadNode node = (ThreadNode) last;
			LinkedList<ThreadNode> nodes = new LinkedList<ThreadNode>();
			nodes.add(node);

			// Breadth-first walk in which a checked group expands to every thread below it, so a
			// group with two threads adds both; the set drops threads reached through more than
			// one checked path.
			while (!nodes.isEmpty())
			{
				ThreadNode n = nodes.removeFirst();

				if (n.thread != null)
				{
					result.add(n.thread);
				}
				else
				{
					nodes.addAll(n.childs);
				}
			}
		}

		return result;
	}

	@Override
	public String convertValueToText(Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus)
	{
		if (!(value instanceof ThreadNode))
			return super.convertValueToText(value, selected, expanded, leaf, row, hasFocus);

		ThreadNode node = (ThreadNode) value;
		// A node with neither a thread nor a group is labeled "All".
		if (node.thread == null && node.group == null)
		{
			return "All";
		}
		else if (node.thread != null)
		{
			return node.thread.name;
		}
		else
		{
			return node.group.getName();
		}
	}
}
