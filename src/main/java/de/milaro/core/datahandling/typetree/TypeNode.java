/*
 * Inner node of a type tree that holds an ordered list of child trees. Leaf counting, flattening,
 * cloning and matching all recurse through the children, and getSubTree follows a path of child
 * indices. The constructors that take a List keep that list itself, so changes made through the
 * caller's list or through getSubTrees show on both sides. The varargs constructors copy the
 * children into a new list and skip the copy when the array is null.
 */
package de.milaro.core.datahandling.typetree;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 
 * A Node of an TypeTree. Any node has a list of trees that can be leafs or other
 * nodes.
 * 
 */

public class TypeNode extends TypeTree {

	private List<TypeTree> trees;

	public TypeNode(String name) {
		super(name, new HashMap<String, Object>());
		trees = new LinkedList<TypeTree>();
	}

	public TypeNode(String name, TypeTree... list) {
		super(name, new HashMap<String, Object>());
		trees = new LinkedList<TypeTree>();
		if (list != null)
			for (int i = 0; i < list.length; i++) {
				trees.add(list[i]);
			}
	}

	/**
	 * Stores the caller's list directly, so later edits to that list change this node.
	 */
	public TypeNode(String name, List<TypeTree> subTrees) {
		super(name, new HashMap<String, Object>());
		trees = subTrees;
	}

	public TypeNode(String name, Map<String, Object> properties) {
		super(name, properties);
		trees = new LinkedList<TypeTree>();
	}

	public TypeNode(String name, Map<String, Object> properties, TypeTree... list) {
		super(name, properties);
		trees = new LinkedList<TypeTree>();
		if (list != null)
			for (int i = 0; i < list.length; i++) {
				trees.add(list[i]);
			}
	}

	public TypeNode(String name, Map<String, Object> properties, List<TypeTree> subTrees) {
		super(name, properties);
		trees = subTrees;
	}

	public List<TypeTree> getSubTrees() {
		return trees;
	}

	public void setSubTree(int index, TypeTree tree) {
		trees.set(index, tree);
	}

	public void addSubTree(TypeTree tree) {
		trees.add(tree);
	}

	public void addSubTree(TypeTree tree, int i) {
		trees.add(i, tree);
	}

	public void remove(int index) {
		trees.remove(index);
	}

	/**
	 * Each path element picks a child and the rest of the path is passed down. Path {1, 0} returns
	 * child 0 of child 1, and the empty path returns this node. Only indices that are too large
	 * are checked here; a negative index fails inside LinkedList.get.
	 */
	@Override
	public TypeTree getSubTree(int... path) {
		if (path.length == 0) {
			return this;
		} else if (path[0] >= trees.size()) {
			throw new IllegalArgumentException("The index " + path[0] + " is to high.");
		} else {
			int[] nextStepPath = Arrays.copyOfRange(path, 1, path.length);
			return trees.get(path[0]).getSubTree(nextStepPath);
		}
	}

	@Override
	public boolean isLeaf() {
		return false;
	}

	@Override
	public int getNumberOfLeafs() {
		int num = 0;
		for (TypeTree t : trees) {
			num += t.getNumberOfLeafs();
		}
		return num;
	}

	/**
	 * Leaves come out in depth-first, left-to-right order, matching the order in which the
	 * children are stored.
	 */
	@Override
	public List<TypeLeaf> getFlat() {
		LinkedList<TypeLeaf> leafs = new LinkedList<TypeLeaf>();
		for (TypeTree t : trees) {
			leafs.addAll(t.getFlat());
		}
		return leafs;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("[:");
		builder.append(getName());
		builder.append(" ");
		for (TypeTree tree : trees) {
			builder.append(tree.toString());
			builder.append(' ');
		}
		builder.append("]");
		return builder.toString();
	}

	@Override
	public TypeTree clone() {
		// Children are cloned recursively. The property map is new, but its values are shared with
		// the original.
		List<TypeTree> typeTree = new LinkedList<TypeTree>();
		for (TypeTree subTree : trees) {
			typeTree.add(subTree.clone());
		}
		HashMap<String, Object> map = new HashMap<String, Object>();
		for (String entry : getProperties()) {
			map.put(entry, getProperty(entry));
		}
		return new TypeNode(getName(), map, typeTree);
	}

	/**
	 * Two nodes match when they have the same leaf count, the same number of children, and each
	 * pair of children at the same position matches. Names and properties are not compared. The
	 * leaf count check can end the search before any child is visited.
	 */
	@Override
	public boolean isMatchable(TypeTree typetree) {

		if (!(typetree instanceof TypeNode)) {
			return false;
		} else {
			if (getNumberOfLeafs() != typetree.getNumberOfLeafs()) {
				return false;
			} else {
				if (getSubTrees().size() != ((TypeNode) typetree).getSubTrees().size()) {
					return false;
				}else {
					for (int i = 0; i < getSubTrees().size(); i++) {
						if (!getSubTrees().get(i).isMatchable(((TypeNode) typetree).getSubTrees().get(i))) {
							return false;
						}
					}
					return true;
				}
			}
		}

	}

}
