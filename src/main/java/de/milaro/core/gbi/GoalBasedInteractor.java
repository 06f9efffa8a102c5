package de.milaro.core.gbi;

import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.base.event.Observable;
import de.milaro.core.gbi.exception.InconsistentGoalException;

import java.util.List;
import java.util.Map;

/**
 * This interface defines the required method for components that can be
 * intelligently controlled via goals.
 * 
 */
public interface GoalBasedInteractor<GD extends GoalDescription> extends Observable<GBIEvent<GD>> {

	/**
	 * Sets new goals for this {@link GoalBasedInteractor}. This methods devides
	 * a set of goals into a set of consistent goals, or computes, if the set is
	 * not consistent. The resulting consistent goals has to be applied
	 * afterwards.
	 * 
	 * @param type
	 *            the type of the goal
	 * @param goalTree
	 *            the set of goals
	 * @param priority
	 *            the priority of the goal
	 * @param timeout
	 *            -1 if this goal should be valid as long as possible, else the
	 *            timeout of this goal in milliseconds.
	 * 
	 * @return a goal id where this goal can be removed
	 * 
	 * @throws InconsistentGoalException
	 *             if the given set of goals is inconsistent.
	 */
	public int addGoal(GoalType type, Tree goalTree, int priority, long timeout) throws InconsistentGoalException;

	/**
	 * Drops the goal from the {@link GoalBasedInteractor}.
	 * 
	 * @param gid
	 *            the id of the {@link GoalDescription}
	 * 
	 * @return <code>true</code> iff this <code>goal</code> was known from the
	 *         {@link GoalBasedInteractor} and could thus be dropped, else
	 *         <code>false</code>.
	 */
	public boolean dropGoal(int gid);

	/**
	 * Returns a list of the goals that are currently either active goals, or
	 * that are not able to be active as long as there is a goal with higher
	 * priority. The order of the list is not defined!!!
	 * 
	 * @return All current goals.
	 */
	public List<GD> getCurrentGoals();

	/**
	 * Drops all current goals.
	 */
	public void dropAllGoals();

	/**
	 * Returns the set of all goal descriptions that are currently possible.
	 * 
	 * @return the set of all possible goal descriptions.
	 */
	public Map<Tree, String> getPossibleGoals();
}
