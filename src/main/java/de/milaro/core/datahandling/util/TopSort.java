package de.milaro.core.datahandling.util;

import java.util.Map;
import java.util.Set;

/**
 * A class that provides a topological sorting of an array of types <code>T</code>.
 * 
 * 
 */
public class TopSort {

	private TopSort() {
	}

	/**
	 * An attribute for counting nodes
	 */
	private static int p;

	/**
	 * An int[] to mark the nodes during the dfs procedure
	 */
	private static int[] markings;

	/**
	 * A depth-first-search.
	 * 
	 * @param currentNode
	 *            the current node that will be processed.
	 * @param nodes
	 *            the array of nodes
	 * @param graph
	 *            the adjacency list of the graph defined by <code>nodes</code>
	 * @param topologicalSorting
	 *            the result for the topological sorting
	 * 
	 * @param <T>
	 *            the type parameter
	 */
	private static <T> void dfs(int currentNode, T[] nodes, Map<T, Set<T>> graph, T[] topologicalSorting) {
		// Marking 1 means the node is on the current search path, so reaching it again closes a
		// cycle. Marking 2 means the node is finished.
		if (markings[currentNode] == 1)
			throw new IllegalArgumentException("The given dependencies are cyclic");
		if (markings[currentNode] == 2)
			return;

		markings[currentNode] = 1;
		Set<T> neighbors = graph.get(nodes[currentNode]);
		if (neighbors != null) {
			for (T neighbor : neighbors) {
				// Neighbours are matched to indices with equals in a linear scan. A neighbour that
				// is not in nodes is ignored.
				for (int i = 0; i < nodes.length; i++) {
					if (nodes[i].equals(neighbor)) {
						dfs(i, nodes, graph, topologicalSorting);
						break;
					}
				}
			}
		}

		markings[currentNode] = 2;
		// Finished nodes fill the result from the end, so every node comes before all nodes it has
		// edges to. For example, edges a->b and b->c give [a, b, c].
		topologicalSorting[p] = nodes[currentNode];
		--p;
	}

	/**
	 * Computes a topological sorting for a given array of type <code>T</code>.
	 * For each node <code>v</code> the <code>graph</code> contains an entry
	 * with the key <code>v</code> that maps to a set of all target nodes u in
	 * {@link T}for which a directed edge <code>v</code>-><code>u</code> exists.
	 * If there is no edge between any node and every other node, then the key
	 * for this node does <b>not have to</b> exist in <code>graph</code>!
	 * 
	 * @param nodes
	 *            an array of nodes
	 * @param graph
	 *            the adjacency list of the graph defined by <code>nodes</code>
	 * @param result
	 *            an array with the same size as <code>nodes</code> in which the
	 *            result is stored
	 * 
	 * @return the edges of the graph.
	 * 
	 * @param <T>
	 *            the type parameter
	 */
	public static synchronized <T> T[] getTopSort(T[] nodes, Map<T, Set<T>> graph, T[] result) {
		// markings and p are static, so the synchronized keyword serializes calls. result must be
		// at least as long as nodes, and a cycle leaves it partly filled.
		markings = new int[nodes.length];
		for (int i = 0; i < markings.length; i++)
			markings[i] = 0;
		p = markings.length - 1;

		for (int i = 0; i < markings.length; i++) {
			if (markings[i] == 0)
				dfs(i, nodes, graph, result);
		}

		return result;
	}
}
