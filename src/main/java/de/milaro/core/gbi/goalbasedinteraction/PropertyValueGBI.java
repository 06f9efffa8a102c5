/*
 * Turns goals of the form property and optional value into calls of implementProperty, one per
 * property after merging. createGD parses each goal tree into a PropertyValueGoalDescription bound
 * to the enum class given at construction. getActiveGoals groups the new goals by property and
 * reduces each group through merge, which applies a per-property Merger from mergerMap or an
 * IdentityMerger. Subclasses supply implementProperty and may override generateActiveGoals, merge
 * or implies to change how merged pairs become active goals or how achieve goals are matched.
 */
package de.milaro.core.gbi.goalbasedinteraction;

import de.milaro.core.base.abstracttree.InnerNode;
import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.base.exception.DeserializableException;
import de.milaro.core.gbi.GoalDescription;
import de.milaro.core.gbi.GoalType;
import de.milaro.core.gbi.Merger;
import de.milaro.core.gbi.exception.InconsistentGoalException;
import de.milaro.core.gbi.merger.IdentityMerger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * GoalDescription of GoalBasedInteraction values which are given to a set of
 * predefined methods. Those methods implement the property values set
 * with goals.
 *
 * @param <P> An enumeration of all properties which may appear in GoalDescriptions.
 */
public abstract class PropertyValueGBI<P extends Enum<P>> extends AbstractGoalBasedInteractor<PropertyValueGBI.PropertyValueGoalDescription<P>> {
	private static final Logger LOGGER = LogManager.getLogger(PropertyValueGBI.class);
	
	/**
	 * Holds one property and its value; the value is null when the goal names only a property.
	 */
	public static class PropertyValueGoalDescription<P extends Enum<P>> extends GoalDescription {
		private final P property;
		private final Object value;

		/**
		 * The goal must be an inner node with one or two subtrees: subtree 0 is read as the
		 * property enum and the optional subtree 1 as an arbitrary value. Any other shape, or a
		 * deserialization failure, becomes an InconsistentGoalException.
		 */
		public PropertyValueGoalDescription(GoalType type, Tree goal, int priority, long timeout, Class<? extends P> propertyClass) throws InconsistentGoalException {
			super(type, goal, priority, timeout);
			if(goal.getType() != de.milaro.core.base.abstracttree.Tree.Type.INNER)
				throw new InconsistentGoalException("invalid goal " + goal + " is no InnerNode");
			InnerNode innerGoal = (InnerNode) goal;
			if(innerGoal.getNumberOfSubTrees() > 2 || innerGoal.getNumberOfSubTrees() < 1)
				throw new InconsistentGoalException("invalid goal " + goal + " can not be interpreted as property-value pair.");
			try {
				property = innerGoal.getSubTree(0).getAs(propertyClass);
				if(innerGoal.getNumberOfSubTrees() >= 2)
					value = innerGoal.getSubTree(1).getAs(Object.class);
				else
					value = null;
			}
			catch (DeserializableException e) {
				throw new InconsistentGoalException("invalid goal " + goal + " fails to deserialize", e);
			}
		}
		
		/**
		 * Used only by merge for merged results, so these descriptions carry no goal tree.
		 */
		private PropertyValueGoalDescription(GoalType type, P property, Object value, int priority, long timeout) {
			super(type, null, priority, timeout);
			this.property = property;
			this.value = value;
		}

		/**
		 * @return the value
		 */
		public Object getValue() {
			return value;
		}

		/**
		 * @return the property
		 */
		public P getProperty() {
			return property;
		}
		
		@Override
		public String toString() {
			String superString = super.toString();
			// Drops the first two characters and the last one of the superclass string, keeps the
			// rest after the prefix "PVGD" and appends key and value before a new closing bracket.
			return "PVGD" + superString.substring(2,superString.length() - 1) + ", key=" + property + ", value=" + value + "]";
		}
	}
	
	private final Merger defaultMerger = new IdentityMerger();
	/**
	 * The map passed to the constructor is stored as is, not copied, so setMerger writes into the
	 * caller's map and getMergerMap exposes this same live map.
	 */
	private Map<P,Merger> mergerMap;
	protected void setMerger(P property, Merger merger) {
		mergerMap.put(property, merger);
	}
	
	public Map<P,Merger> getMergerMap() {
		return mergerMap;
	}

	private final Class<? extends P> _propertyClass;
	
	public PropertyValueGBI(Class<? extends P> pClass, boolean considerOnlyTopPriorityGoals) {
		this(pClass, null, considerOnlyTopPriorityGoals);
	}
	
	/**
	 * A null mergerMap is replaced by an empty map, leaving every property to the default
	 * IdentityMerger.
	 */
	public PropertyValueGBI(Class<? extends P> pClass, Map<P,Merger> mergerMap, boolean considerOnlyTopPriorityGoals) {
		super(considerOnlyTopPriorityGoals);
		if(mergerMap != null)
			this.mergerMap = mergerMap;
		else
			this.mergerMap = new HashMap<P,Merger>();
		if(!pClass.isEnum())
			throw new IllegalArgumentException("given class " + pClass + " is no enum");
		else
			_propertyClass = pClass;
	}
	
	@Override
	protected Set<PropertyValueGoalDescription<P>> getActiveGoals(Set<PropertyValueGoalDescription<P>> newGoals) throws InconsistentGoalException {
		Map<P, List<PropertyValueGoalDescription<P>>> goalsByProperty = new HashMap<P, List<PropertyValueGoalDescription<P>>>();
		LOGGER.trace(this + " starts getActiveGoals for goals: " + newGoals);
		for(PropertyValueGoalDescription<P> gd : newGoals) {
			List<PropertyValueGoalDescription<P>> goalList = goalsByProperty.get(gd.getProperty());
			if(goalList == null) {
				goalList = new ArrayList<PropertyValueGoalDescription<P>>();
				goalsByProperty.put(gd.getProperty(), goalList);
			}
			goalList.add(gd);
		}
		Map<P, PropertyValueGoalDescription<P>> result = new HashMap<P, PropertyValueGoalDescription<P>>();
		for(Map.Entry<P, List<PropertyValueGoalDescription<P>>> entry : goalsByProperty.entrySet()) { //	merge each property list
			PropertyValueGoalDescription<P> res = merge(entry.getKey(), entry.getValue());
			LOGGER.trace("getActiveGoals: merge for key " + entry.getKey() + "; values: " + entry.getValue() + "; result: " + res);
			result.put(entry.getKey(), res);
		}
		return generateActiveGoals(result);
	}
	
	/**
	 * Default returns the merged descriptions unchanged as a set; overriding lets subclasses
	 * derive the active goals from all properties together.
	 */
	protected Set<PropertyValueGoalDescription<P>> generateActiveGoals(Map<P,PropertyValueGoalDescription<P>> pvMap) throws InconsistentGoalException {
		return new HashSet<PropertyValueGoalDescription<P>>(pvMap.values());
	}

	/**
	 * Returns null when filterGDs leaves nothing for this property.
	 */
	protected PropertyValueGoalDescription<P> merge(P p, Iterable<PropertyValueGoalDescription<P>> gds) throws InconsistentGoalException {
		Set<PropertyValueGoalDescription<P>> topGDs = filterGDs(gds);
		if(topGDs.isEmpty())
			return null;
		// Type and priority come from whichever element the set iterator yields first.
		GoalType type = topGDs.iterator().next().getType();
		int priority = topGDs.iterator().next().getPriority();
		// The merged goal expires with its earliest part: timeouts 500 and 200 give 200.
		long minTimeout = Long.MAX_VALUE;
		for(PropertyValueGoalDescription<P> gd : topGDs)
			minTimeout = Math.min(minTimeout, gd.getTimeout());
		Object mergedValue;
		// For ACHIEVE goals only one value is used, the first from the iterator; no merger is
		// consulted.
		if(type == GoalType.ACHIEVE)
			mergedValue = topGDs.iterator().next().value;
		else {
			List<Object> values = new ArrayList<Object>();
			for(PropertyValueGoalDescription<P> gd : topGDs)
				values.add(gd.getValue());
			// Without an entry for this property the IdentityMerger is used, which throws when the
			// values differ.
			Merger m = mergerMap.get(p);
			if(m == null)
				m = defaultMerger;
			mergedValue = m.merge(values.toArray(new Object[values.size()]));
		}
		return new PropertyValueGoalDescription<P>(type, p, mergedValue, priority, minTimeout);
	}
	
	private static boolean isEqual(Object o1, Object o2) {
		return o1 == null ? o2 == null : o1.equals(o2);
	}
	
	@Override
	protected void addConsistentAchieveGoal(
			Set<AbstractGoalBasedInteractor<PropertyValueGoalDescription<P>>.ConsistentGD> consistentGoals,
			PropertyValueGoalDescription<P> achieveGoal) {
		// Attaches the achieve goal only to the first consistent goal whose pair implies it and
		// stops there; if none does, the goal is not attached anywhere.
		for(AbstractGoalBasedInteractor<PropertyValueGoalDescription<P>>.ConsistentGD cgd : consistentGoals)
			if(implies(cgd.getGoal().property, cgd.getGoal().value, achieveGoal.property, achieveGoal.value)) {
				cgd.getCompatibleAchieveGDs().add(achieveGoal);
				return;
			}
	}
	
	/**
	 * By default a pair implies another only when both properties are the same constant and the
	 * values are equal, with null equal only to null.
	 */
	protected boolean implies(P antecedentProperty, Object antecedentValue, P consequentProperty, Object consequentValue) {
		return antecedentProperty == consequentProperty && isEqual(antecedentValue, consequentValue);
	}
	
	@Override
	protected void implementActiveGoal(PropertyValueGoalDescription<P> pvgd)
			throws Exception {
		implementProperty(pvgd.getProperty(), pvgd.getValue());
	}
	
	protected abstract void implementProperty(P property, Object value) throws Exception ;
	
	@Override
	protected PropertyValueGoalDescription<P> createGD(GoalType type, Tree goal, int priority, long timeout) throws InconsistentGoalException {
		return new PropertyValueGoalDescription<P>(type, goal, priority, timeout, this._propertyClass);
	}

	public Class<? extends P> getPropertyClass() {
		return _propertyClass;
	}
}
