/*
 * Represents an inner tree node holding an ordered list of subtrees and implements the Tree
 * operations by recursing over that list. Equality compares children pairwise in order, letting
 * the wildcard leaf match any subtree when wildcards are enabled. Copying and substitution build a
 * new node from the transformed children and leave this one unchanged.
 */
package de.milaro.core.base.abstracttree;

import de.milaro.core.base.annotation.TypeName;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@TypeName("innernode")
public class InnerNode extends Tree implements Iterable<Tree> {

	/**
	 * a list of the sub trees
	 */
	private final List<Tree> subTreeList;

	public InnerNode() {
		super();

		subTreeList = new ArrayList<Tree>();
	}

	/**
	 * Only references are copied, so later changes to the passed array or list do not affect this
	 * node.
	 */
	public InnerNode(Tree... exps) {
		this();

		for (Tree exp : exps)
			subTreeList.add(exp);
	}

	public InnerNode(List<Tree> exps) {
		this();

		for (Tree exp : exps)
			subTreeList.add(exp);
	}

	public void add(Tree exp) {
		subTreeList.add(exp);
	}

	public int getNumberOfSubTrees() {
		return subTreeList.size();
	}

	public Tree getSubTree(int index) {
		return subTreeList.get(index);
	}

	public void setSubTree(int index, Tree exp) {
		subTreeList.set(index, exp);
	}

	public Tree[] toArray() {
		return subTreeList.toArray(new Tree[subTreeList.size()]);
	}

	@Override
	public Iterator<Tree> iterator() {
		return subTreeList.iterator();
	}

	@Override
	public int hashCode() {
		// Summing makes the hash order-insensitive: children (a, b) and (b, a) hash alike although
		// equals rejects them; an empty node hashes to 0.
		int hash = 0;

		for (Tree exp : subTreeList)
			hash += exp.hashCode();

		return hash;
	}

	/**
	 * @see Tree#equals(Object)
	 */
	@Override
	protected boolean equals(Tree e, boolean wildcards) {

		// Only the argument side is checked, so the wildcard matches when passed in, not when it
		// is this node.
		if (wildcards && LeafNode.WILDCARD.equals(e)) {
			return true;
		}

		// The cast is reached only after the type check, and child counts must match before the
		// pairwise loop.
		if (e.getType() == Type.INNER && ((InnerNode) e).getNumberOfSubTrees() == this.getNumberOfSubTrees()) {
			for (int i = 0; i < subTreeList.size(); i++) {
				if (!subTreeList.get(i).equals(((InnerNode) e).getSubTree(i), wildcards))
					return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * @see Tree#contains(Tree)
	 */
	@Override
	public boolean contains(Tree tree) {

		// The whole node is compared before its children are searched.
		if (equals(tree))
			return true;

		for (Tree t : subTreeList) {
			if (t.contains(tree))
				return true;
		}

		return false;
	}

	/**
	 * @see Tree#containsVariable()
	 */
	@Override
	public boolean containsVariable() {
		for (Tree t : subTreeList) {
			if (t.containsVariable()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @see Tree#copy(boolean)
	 */
	@Override
	public Tree copy(boolean dataCopy) {
		// A new node is always built; with dataCopy false, LeafNode.copy returns the same leaf, so
		// leaves are shared.
		InnerNode ret = new InnerNode();
		for (Tree exp : subTreeList)
			ret.add(exp.copy(dataCopy));
		return ret;
	}

	@Override
	public Type getType() {
		return Type.INNER;
	}

	@Override
	public boolean isVariable() {
		return false;
	}

	@Override
	public Tree substitute(Map<Tree, Tree> subs, boolean dataCopy) {

		// The replacement is substituted again, so chained entries such as A→B and B→C turn A into
		// C.
		if (subs.containsKey(this)) {
			return subs.get(this).substitute(subs, dataCopy);
		}

		Tree[] subTrees = new Tree[subTreeList.size()];
		for (int i = 0; i < subTreeList.size(); i++) {
			subTrees[i] = subTreeList.get(i).substitute(subs, dataCopy);
		}
		return new InnerNode(subTrees);
	}

}
