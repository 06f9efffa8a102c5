package de.milaro.core.gbi.goalbasedinteraction;

import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.gbi.Merger;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A {@link PropertyValueGBI} that propagates the current goals to a parent
 * {@link PropertyValueGBI}. A goal of this device will be transferred to a goal
 * of a parent device and transmitted to its execution.
 * 
 * 
 * @param <P>
 *            the property class of the controlled devices
 */
public class PropagatingPropertyValueGBI<P extends Enum<P>> extends PropertyValueGBI<P> {

	/**
	 * the parent {@link PropertyValueGBI}.
	 */
	private PropertyValueGBI<P> parentGBI;
	/**
	 * The IDs of the active goals
	 */
	private Set<Integer> currentGoals = new HashSet<>();

	/**
	 * Creates a new {@link PropagatingPropertyValueGBI} that controlles only
	 * the presence of the parent {@link PropertyValueGBI} of its own goals.
	 * 
	 * @param parentGBI
	 *            the parent goal based interactor
	 * @param mergerMap
	 *            a map of mergers.
	 * @param considerOnlyTopPriorityGoals
	 *            flag that indicates whether or not only the topmost priority
	 *            goal has to be implemented.
	 */
	public PropagatingPropertyValueGBI(PropertyValueGBI<P> parentGBI, Map<P, Merger> mergerMap,
			boolean considerOnlyTopPriorityGoals) {
		// Uses the parent's property class, so the goals forwarded to it fit its properties.
		super(parentGBI.getPropertyClass(), mergerMap, considerOnlyTopPriorityGoals);
		this.parentGBI = parentGBI;
	}

	@Override
	public Map<Tree, String> getPossibleGoals() {
		return parentGBI.getPossibleGoals();
	}

	@Override
	protected void implementGoals(Set<ConsistentGD> consistentGoals) throws Exception {
		// Every goal forwarded earlier is dropped from the parent before the new set is forwarded,
		// so the parent holds only the current ones.
		synchronized (currentGoals) {
			for (Integer i : currentGoals) {
				parentGBI.dropGoal(i);
			}
			currentGoals.clear();

			super.implementGoals(consistentGoals);
		}
	}

	@Override
	protected void implementActiveGoal(PropertyValueGoalDescription<P> pvgd) throws Exception {
		// Runs inside implementGoals with the currentGoals lock held. The id the parent returns is
		// recorded so the next call can drop it.
		int id = parentGBI.addGoal(pvgd);
		currentGoals.add(id);
	}

	@Override
	protected void implementProperty(P property, Object value) throws Exception {
		// do nothing, because this is implemented by the delegate
	}
}
