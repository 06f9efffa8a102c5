/*
 * Builds a read-only Swing tree of threads from a snapshot of thread infos. The constructor walks
 * each thread's group up through getParent and creates one node per group in threadMap, then hangs
 * a leaf node for the thread under its group's node. The chain of groups ends at the node stored
 * under the null key, which getRoot returns. getPathForThread follows parent links back up to that
 * root to build a TreePath. Listeners are only stored in listenerList.
 */
package de.milaro.utilities.consoleWrapper;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;

import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

class ThreadTreeModel implements TreeModel {
	private HashMap<ThreadGroup, ThreadNode> threadMap = new HashMap<ThreadGroup, ThreadNode>();
	private EventListenerList listenerList = new EventListenerList();

	public ThreadTreeModel(Collection<Output.ThreadInfo> threads) {
		for (Output.ThreadInfo t : threads) {
			ThreadGroup group = t.group;
			// buildTree must run first so that the lookup below finds a node for the group.
			buildTree(group, threadMap);
			ThreadNode node = new ThreadNode(t);
			ThreadNode groupNode = threadMap.get(group);
			groupNode.childs.add(node);
			node.parent = groupNode;
		}
	}

	private void buildTree(ThreadGroup group, HashMap<ThreadGroup, ThreadNode> map) {
		// A group shared by several threads or subgroups keeps the single node made the first
		// time.
		if (map.containsKey(group)) return;
		ThreadNode node;
		map.put(group, node = new ThreadNode(group));
		// The null key is the root and ends the recursion, because a top-level group's getParent
		// returns null.
		if (group == null) return;
		ThreadGroup parent = node.group.getParent();
		buildTree(parent, map);
		ThreadNode parentNode = map.get(parent);
		node.parent = parentNode;
		parentNode.childs.add(node);
	}

	TreePath getPathForThread(Output.ThreadInfo thread) {
		LinkedList<ThreadNode> path = new LinkedList<ThreadNode>();

		ThreadGroup group = thread.group;
		ThreadNode groupNode = threadMap.get(group);
		if (groupNode == null) return null;
		for (ThreadNode child : groupNode.childs) {
			// A thread that is not found here gives a null path.
			if (thread.equals(child.thread)) {
				path.add(child);
				break;
			}
		}

		if (path.isEmpty()) return null;

		// The root's parent is null, which ends the loop. For a thread in main under system, the
		// path becomes [root, system, main, thread].
		while (groupNode != null) {
			path.addFirst(groupNode);
			groupNode = groupNode.parent;
		}

		Object[] array = new ThreadNode[path.size()];
		int i = 0;
		for (ThreadNode n : path)
			array[i++] = n;

		return new TreePath(array);
	}

	@Override
	public Object getRoot() {
		return threadMap.get(null);
	}

	@Override
	public Object getChild(Object parent, int index) {
		ThreadNode parentNode = (ThreadNode) parent;
		return parentNode.childs.get(index);
	}

	@Override
	public int getChildCount(Object parent) {
		ThreadNode parentNode = (ThreadNode) parent;
		return parentNode.childs.size();
	}

	@Override
	public boolean isLeaf(Object node) {
		if (!(node instanceof ThreadNode)) return true;
		// Group nodes are never leaves, even with no children.
		return ((ThreadNode) node).thread != null;
	}

	@Override
	public void valueForPathChanged(TreePath path, Object newValue) {
	}

	@Override
	public int getIndexOfChild(Object parent, Object child) {
		ThreadNode parentNode = (ThreadNode) parent;
		// Returns -1 when the child is not under this parent.
		return parentNode.childs.indexOf(child);
	}

	@Override
	public void addTreeModelListener(TreeModelListener l) {
		listenerList.add(TreeModelListener.class, l);
	}

	@Override
	public void removeTreeModelListener(TreeModelListener l) {
		listenerList.remove(TreeModelListener.class, l);
	}

}
