package de.milaro.core.gbi;

import de.milaro.core.base.abstracttree.Tree;

/**
 * This class describes a goal for a {@link GoalBasedInteractor}. It contains
 * the goal tree, the priority, and the timeout of this goal. {@link GoalType}s
 * that should not only be accepted, but also achieved are described in a subclass
 * of {@link GoalDescription}s. 
 */
public class GoalDescription {

	/**
	 * The global id counter for all goals. Note that this implies that this
	 * class can only be used within one JVM!!!
	 */
	private static int globalIDCounter = 0;

	/**
	 * The unique id of this description. This id is always positive, and grases
	 * with every new goal.
	 */
	private int id = newID();

	/**
	 * the type of goal description
	 */
	private GoalType type;

	/**
	 * The maximal duration in milliseconds how long this goal may not have any
	 * effect.
	 */
	private long timeout;

	/**
	 * The goal tree.
	 */
	private Tree goal;

	/**
	 * The higher this skalar, the more important is this goal.
	 */
	private int priority;

	/**
	 * Simple constructor!
	 * 
	 * @param goal
	 * @param priority
	 * @param timeout
	 */
	public GoalDescription(GoalType type, Tree goal, int priority, long timeout) {
		// The id field initializer has already run, so every instance, including subclass
		// instances, owns a fresh id before these assignments.
		this.type = type;
		this.goal = goal;
		this.priority = priority;
		this.timeout = timeout;
	}

	/**
	 * Returns always a new unique (within a JVM) id for a goal.
	 * 
	 * @return a new unique id
	 */
	private static final synchronized int newID() {
		// The counter is incremented before it is returned, so the first id is 1. The method is
		// synchronized on the class, so concurrent constructions never share an id.
		globalIDCounter++;
		return globalIDCounter;
	}

	/**
	 * Returns the timeout of this goal.
	 * 
	 * @return the timeout of this goal.
	 */
	public long getTimeout() {
		return timeout;
	}

	/**
	 * Returns the goal tree.
	 * 
	 * @return the goal as a tree
	 */
	public Tree getGoal() {
		return goal;
	}

	/**
	 * Returns the priority of this goal.
	 * 
	 * @return the priority of this goal
	 */
	public int getPriority() {
		return priority;
	}

	/**
	 * Returns the type of this goal description.
	 * 
	 * @return the type of this goal description
	 */
	public GoalType getType() {
		return type;
	}

	/**
	 * Returns this description's unique id. The id is always positive.
	 * 
	 * @return the id of this goal.
	 */
	public int getID() {
		return id;
	}

	/**
	 * Sets a new (unique) id for this goal.
	 */
	public void setNewID() {
		// This changes hashCode. Do not call it while the instance is held in a hash-based
		// collection, or it can no longer be found there.
		id = newID();
	}

	@Override
	public int hashCode() {
		// Equality and hash depend only on id. Two descriptions with identical goal, type and
		// priority are still different goals.
		return id;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requires an exact class match, so a subclass instance never equals a plain
		// GoalDescription with the same id.
		if (getClass() != obj.getClass())
			return false;
		GoalDescription other = (GoalDescription) obj;
		return id == other.id;
	}

	@Override
	public String toString() {
		return "GD [id=" + id + ", type=" + type + ", goal=" + goal + ", priority=" + priority + ", timeout="
				+ timeout + "]";
	}
}
