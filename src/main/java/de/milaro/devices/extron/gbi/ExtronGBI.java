/*
 * Turns goals given as trees of input, output and an optional port type into routing commands on
 * an Extron switcher, by overriding the hooks of the goal-based interactor. createGD parses a tree
 * into an ExtronGoalDescription. getActiveGoals orders the new goals by priority and keeps, for
 * each overlapping (output, port type) slot, only the first goal that claims it.
 * addConsistentAchieveGoal attaches achieve goals to a kept goal that already covers them, and
 * implementActiveGoal sends one goal to the device. Output 0 means all outputs, and the output
 * counts read at construction bound the slots that such a goal overlaps.
 */
package de.milaro.devices.extron.gbi;

import de.milaro.core.base.abstracttree.InnerNode;
import de.milaro.core.base.abstracttree.LeafNode;
import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.base.exception.DeserializableException;
import de.milaro.core.base.type.Pair;
import de.milaro.core.gbi.GoalDescription;
import de.milaro.core.gbi.GoalType;
import de.milaro.core.gbi.exception.InconsistentGoalException;
import de.milaro.core.gbi.goalbasedinteraction.AbstractGoalBasedInteractor;
import de.milaro.devices.extron.Extron;
import de.milaro.devices.extron.Extron.PortType;
import de.milaro.devices.extron.ExtronImpl.ExtronException;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ExtronGBI extends AbstractGoalBasedInteractor<ExtronGBI.ExtronGoalDescription> {
	private Extron extron;
	/**
	 * Read once in the constructor and never refreshed; used as the inclusive upper bound when an
	 * all-outputs goal is expanded into per-output keys in getActiveGoals.
	 */
	private int maxOutputVideo;
	private int maxOutputAudio;
	
	public ExtronGBI(Extron extron) throws ExtronException {
		this(extron, false);
	}
	
	/**
	 * Constructor of a GoalBasedInteractor implementation for an Extron device
	 * 
	 * @param extron reference to the Extron device to handle
	 * @param considerOnlyTopPriorityGoals true if only the goals with the highest priority should be considered (false for considering also lower prioritized goals)
	 * @throws ExtronException thrown if the maximum number of output ports can not be determined
	 */
	public ExtronGBI(Extron extron, boolean considerOnlyTopPriorityGoals) throws ExtronException {
		super(considerOnlyTopPriorityGoals);
		this.extron = extron;
		// An ExtronException from either count query propagates, so no interactor is built without
		// both bounds.
		this.maxOutputVideo = extron.getNumberOfOutputs(PortType.VIDEO);
		this.maxOutputAudio = extron.getNumberOfOutputs(PortType.AUDIO);
	}
	

/**
 * An ExtronGoalDescription encapsulates a Tree describing an input-output binding of an Extron device.</br>
 * This class extracts the input, output and optional port type from the tree.
 */
public static class ExtronGoalDescription extends GoalDescription {
	/**
	 * Package-private so the outer class reads in, out and porttype directly when comparing and
	 * routing goals.
	 */
	int in;
	int out;
	/**
	 * Stays BOTH when the goal tree has only two children.
	 */
	PortType porttype = PortType.BOTH;
	
	/**
	 * Constructor for a goal containing the type of the goal, the actual goal and its priority
	 * @param type	type of the goal
	 * @param goal actual goal
	 * @param priority priority of the goal
	 * @param timeout timestamp defining the desired end of the goals lifetime
	 * @throws InconsistentGoalException 
	 */
	public ExtronGoalDescription(GoalType type, Tree goal, int priority, long timeout) throws InconsistentGoalException {
		super(type, goal, priority, timeout);
		if (goal.getType() != Tree.Type.INNER)
			throw new InconsistentGoalException("invalid goal " + goal + " is no InnerNode");
		InnerNode igoal = (InnerNode)goal;
		// Accepts two or three children in the order input, output, type; for example (3, 5) gives
		// in 3, out 5, BOTH, and (3, 5, AUDIO) gives in 3, out 5, AUDIO.
		if (igoal.getNumberOfSubTrees() < 2 || igoal.getNumberOfSubTrees() > 3)
			throw new InconsistentGoalException("invalid goal " + goal + " can not be interpreted as input-output pair with optional port type.");
		try {
			in = igoal.getSubTree(0).getAsInt();
			out = igoal.getSubTree(1).getAsInt();
			if (igoal.getNumberOfSubTrees() == 3)
				porttype = igoal.getSubTree(2).getAs(PortType.class);
		} catch (DeserializableException e) {
			// Wraps the parse failure so callers of the constructor only have to handle
			// InconsistentGoalException.
			throw new InconsistentGoalException("invalid goal " + goal + " fails to deserialize", e);
		}
	}
}

@Override
protected ExtronGoalDescription createGD(GoalType type, Tree goal, int priority, long timeout) throws InconsistentGoalException {
	return new ExtronGoalDescription(type, goal, priority, timeout);
}

@Override
protected Set<ExtronGoalDescription> getActiveGoals(Set<ExtronGoalDescription> newGoals) throws InconsistentGoalException {
	// the new goals need to be sorted by their priorities
	ExtronGoalDescription[] nGoals = newGoals.toArray(new ExtronGoalDescription[0]);
	// Sorts by descending priority (o2 minus o1; for priorities 5 and 2, 2 - 5 = -3 puts 5 first);
	// at equal priority and different types an ACHIEVE goal sorts after the other goal, so the
	// first-come map below favours it less.
	Arrays.sort(nGoals, new Comparator<ExtronGoalDescription>(){
		@Override
		public int compare(ExtronGoalDescription o1, ExtronGoalDescription o2) {
			// on equal priority, non-achieve goals come before achieve goals
			if (o2.getPriority() == o1.getPriority() && o2.getType() != o1.getType()){
				if (o1.getType() == GoalType.ACHIEVE) return 1;
				if (o2.getType() == GoalType.ACHIEVE) return -1;
			}
			return (o2.getPriority() - o1.getPriority());
		}});
	
	Integer zero = Integer.valueOf(0);
	
	// Maps each claimed (output, port type) slot to the goal that claimed it; because goals arrive
	// sorted, the first claimant of a slot is the one with the highest priority.
	Map<Pair<Integer, PortType>, ExtronGoalDescription> goalmap = new HashMap<Pair<Integer, PortType>, ExtronGoalDescription>();
	for (ExtronGoalDescription gd : nGoals){
		Integer out = Integer.valueOf(gd.out);
		Pair<Integer, PortType> insertKey = new Pair<Integer, PortType>(out, gd.porttype);
		// Collects every slot that would overlap this goal, including its own insert key.
		Set<Pair<Integer, PortType>> keysToCheck = new HashSet<Pair<Integer, PortType>>();
		keysToCheck.add(insertKey);
		// An all-outputs goal overlaps every output from 0 to the device count for its types, and
		// BOTH slots only up to the smaller count; for example, with 16 video and 8 audio outputs,
		// an AUDIO goal checks audio 0..8 and both 0..8.
		if (gd.out == 0) {
			if (gd.porttype == PortType.VIDEO || gd.porttype == PortType.BOTH)
				for (int cout = 0; cout <= maxOutputVideo; cout++)
					keysToCheck.add(new Pair<Integer, PortType>(cout, PortType.VIDEO));
			if (gd.porttype == PortType.AUDIO || gd.porttype == PortType.BOTH)
				for (int cout = 0; cout <= maxOutputAudio; cout++)
					keysToCheck.add(new Pair<Integer, PortType>(cout, PortType.AUDIO));
			for (int cout = 0; cout <= Math.min(maxOutputAudio, maxOutputVideo); cout++)
				keysToCheck.add(new Pair<Integer, PortType>(cout, PortType.BOTH));
		} else {
			// A single-output goal overlaps the all-outputs slot of its type, the BOTH slots of
			// its output and of 0, and, when it is BOTH itself, the VIDEO and AUDIO slots of its
			// output and of 0.
			keysToCheck.add(new Pair<Integer, PortType>(zero, gd.porttype));
			if (gd.porttype == PortType.BOTH){
				keysToCheck.add(new Pair<Integer, PortType>(out, PortType.VIDEO));
				keysToCheck.add(new Pair<Integer, PortType>(zero, PortType.VIDEO));
				keysToCheck.add(new Pair<Integer, PortType>(out, PortType.AUDIO));
				keysToCheck.add(new Pair<Integer, PortType>(zero, PortType.AUDIO));
			}
			keysToCheck.add(new Pair<Integer, PortType>(out, PortType.BOTH));
			keysToCheck.add(new Pair<Integer, PortType>(zero, PortType.BOTH));
		}

		boolean dropGoal = false;
		// Only an earlier goal with a different input counts as a conflict; equal priority with a
		// non-achieve newcomer is an error, otherwise the newcomer is dropped. Goals with the same
		// input coexist: (3, 0) and (3, 5) are both kept.
		for (Pair<Integer, PortType> key : keysToCheck){
			if (goalmap.containsKey(key) && goalmap.get(key).in != gd.in){
				if (goalmap.get(key).getPriority() == gd.getPriority() && gd.getType() != GoalType.ACHIEVE)
					throw new InconsistentGoalException(
						"found conflicting input goals " + 
						goalmap.get(key).in + " and " + gd.in + " for output " + gd.out + " PortType " + gd.porttype + ", both with priority " + gd.getPriority());
				dropGoal = true;
			}
		}
		// A later goal with the same input on an already claimed key is not a conflict, but the
		// first entry stays.
		if (!dropGoal && !goalmap.containsKey(insertKey))
			goalmap.put(insertKey, gd);
	}
	// Each kept goal appears once per key it was inserted under, so the result holds at most one
	// goal per slot.
	return new HashSet<ExtronGoalDescription>(goalmap.values());
}

@Override
protected void addConsistentAchieveGoal(Set<ConsistentGD> consistentGoals, ExtronGoalDescription achieveGoal) {
	for (ConsistentGD key : consistentGoals)
		if ((key.getGoal().out == achieveGoal.out || key.getGoal().out == 0)
				&& (key.getGoal().porttype == achieveGoal.porttype || key.getGoal().porttype == PortType.BOTH)
				&& key.getGoal().in == achieveGoal.in){
			key.getCompatibleAchieveGDs().add(achieveGoal);
			break;
		}
}

@Override
protected void implementActiveGoal(ExtronGoalDescription gd) throws Exception {
	// Output 0 routes the input to every output of the given type instead of a single one.
	if (gd.out == 0) 
		extron.bindInputToAllOutputs(gd.in, gd.porttype);
	else 
		extron.bindInputToOutput(gd.in, gd.out, gd.porttype);
}

@Override
public Map<Tree, String> getPossibleGoals() {
	// Builds placeholder trees paired with help texts for the four goal forms; the angle-bracket
	// leaves are labels, not values that parse as goals.
	Map<Tree, String> ret = new HashMap<Tree, String>();
	ret.put(new InnerNode(new LeafNode("<input>"), new LeafNode("<output>"), new LeafNode("[<type>]")) ,  "forwards <input> (1 to 16) to <output> (1 to 16) for the specified type (AUDIO, VIDEO or BOTH). If not specified, <type> defaults to BOTH.");
	ret.put(new InnerNode(new LeafNode("0"), new LeafNode("<output>"), new LeafNode("[<type>]")) ,  "mutes <output> (1 to 16) for the specified type (AUDIO, VIDEO or BOTH). If not specified, <type> defaults to BOTH.");
	ret.put(new InnerNode(new LeafNode("<input>"), new LeafNode("0"), new LeafNode("[<type>]")) , "forwards <input> (1 to 16) to all outputs for the specified type (AUDIO, VIDEO or BOTH). If not specified, <type> defaults to BOTH.");
	ret.put(new InnerNode(new LeafNode("0"), new LeafNode("0"), new LeafNode("[<type>]")) , "mutes all outputs for the specified type (AUDIO, VIDEO or BOTH). If not specified, <type> defaults to BOTH.");
	return ret;
}


}
