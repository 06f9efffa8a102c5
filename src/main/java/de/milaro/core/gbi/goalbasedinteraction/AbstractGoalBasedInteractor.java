package de.milaro.core.gbi.goalbasedinteraction;

import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.base.event.AbstractObservable;
import de.milaro.core.gbi.GBIEvent;
import de.milaro.core.gbi.GoalBasedInteractor;
import de.milaro.core.gbi.GoalDescription;
import de.milaro.core.gbi.GoalType;
import de.milaro.core.gbi.exception.InconsistentGoalException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class defines the required method for a {@link GoalBasedInteractor}.
 * It implements the generation of consistent goals and maintains current and
 * consistent goals. The method {@link #implementActiveGoal(GoalDescription)}
 * must be implemented by the subclasses in order to implement the single active
 * goals. Additionally, the methods {@link #getActiveGoals(Set)} and
 * {@link #addConsistentAchieveGoal(Set, GoalDescription)} have to be
 * implemented.
 *
 *
 * @param <GD>
 *            the sub-type of goal description for which this
 *            {@link GoalBasedInteractor} is responsible
 */
public abstract class AbstractGoalBasedInteractor<GD extends GoalDescription> extends
        AbstractObservable<GBIEvent<GD>> implements GoalBasedInteractor<GD> {

    private static final Logger LOGGER = LogManager.getLogger(AbstractGoalBasedInteractor.class);

    /**
     * A container that contains one active goal, and many compatible achieve
     * goals that can be replaced with the active goal.
     */
    public class ConsistentGD {

        /**
         * The active goal of this container.
         */
        private final GD goal;

        /**
         * The set of achieve goal descriptions that are compatible with the
         * active goal
         */
        private final Set<GD> compatibleAchieveGDs;

        /**
         * Creates a new consistent goal container with the given goal.
         *
         * @param goal
         *            the given goal
         */
        public ConsistentGD(GD goal) {
            // ConsistentGD does not override equals or hashCode, so two containers are equal only
            // when they are the same object.
            this.goal = goal;
            compatibleAchieveGDs = new HashSet<GD>();
        }

        /**
         * Returns the active goal of this {@link ConsistentGD} container.
         *
         * @return the active goal
         */
        public GD getGoal() {
            return goal;
        }

        /**
         * Returns the set of achieve goals that are compatible with the active
         * goal of this {@link ConsistentGD} container.
         *
         * @return the set of compatible goals
         */
        public Set<GD> getCompatibleAchieveGDs() {
            // Returns the live set. Implementations of addConsistentAchieveGoal add to it
            // directly.
            return compatibleAchieveGDs;
        }

        @Override
        public String toString() {
            return "ConsistentGD[goal = " + goal + ", compatibleGDs = " + compatibleAchieveGDs + "]";
        }
    }

    /**
     * A timer task class for the {@link Timer} of an
     * {@link AbstractGoalBasedInteractor} which can implement goals.
     *
     *
     */
    class ApplyTask extends TimerTask {

        @Override
        public void run() {
            try {
                // Catches everything, because an exception escaping a TimerTask kills the Timer
                // thread. Later schedule calls would then throw IllegalStateException, which would
                // stop all further applying and removals.
                applyGoals();
            } catch (Exception e) {
                LOGGER.error("error implementing goals", e);
            }
        }
    }

    /**
     * A timer task class for the {@link Timer} of an
     * {@link AbstractGoalBasedInteractor} which can remove a goal description.
     *
     *
     */
    class RemoveTask extends TimerTask {

        /**
         * The id of the goal description that has to be removed.
         */
        private int gid;

        /**
         * Creates a timer task that will remove the given goal description.
         *
         * @param gid
         *            the id of the goal description to be removed
         */
        public RemoveTask(int gid) {
            this.gid = gid;
        }

        @Override
        public void run() {
            // Marks the removal as a timeout in the GOAL_REMOVED event. If the goal is already
            // gone, the call finds nothing and returns false.
            dropGoal(gid, true);
        }

    }

    /**
     * The set of goals that the user wishes the device to implement.
     */
    protected Set<GD> goals;

    /**
     * The set of <i>consistent goals</i> that contains only a set of conjunct
     * (because they are maintenance goals) goals.
     */
    protected Set<ConsistentGD> consistentGoals;

    /**
     * The flag that indicates wether only top priority goals should be
     * considered or all goals.
     */
    private boolean onlyTopPriority;

    /**
     * The {@link Timer} for implementing new goals and removing goals.
     */
    private Timer timer;

    /**
     * Creates a new {@link AbstractGoalBasedInteractor}.
     */
    public AbstractGoalBasedInteractor(boolean considerOnlyTopPriorityGoals) {
        // When true, generateConsistentGoals considers only the goals of the highest priority
        // present.
        this.onlyTopPriority = considerOnlyTopPriorityGoals;

        // Uses a single daemon thread, so it does not keep the JVM alive. All apply, remove and
        // log tasks run one after another, never concurrently.
        timer = new Timer("ApplyGoalDeamon", true);
        goals = new HashSet<GD>();
        consistentGoals = new HashSet<ConsistentGD>();

        // Trace-logs both sets at once, and then every 10,000 ms for the life of the timer.
        timer.schedule(new TimerTask() { // log
                    // the current
                    // active goals
                    // every 10
                    // seconds
                    @Override
                    public void run() {
                        synchronized (goals) {
                            LOGGER.trace("Current goals: " + goals);
                            LOGGER.trace("Current consistent goals: " + consistentGoals);
                        }
                    }
                }, 0, 10 * 1000);
    }

    /**
     * Uses the {@link #createGD(GoalType, Tree, int, long)} for inserting new
     * goals in this {@link AbstractGoalBasedInteractor}. For further
     * informations regarding this action have a look at the method
     * {@link #addGoal(GoalDescription)}.
     *
     * @param type
     *            the type of goal description
     * @param goalTree
     *            the parameter set
     * @param priority
     *            the priority of this goal description
     * @param timeout
     *            the timeout in milliseconds of this goal description
     *
     * @return the new id of this goal
     *
     * @throws InconsistentGoalException
     *             if this set of goals is inconsistent
     */
    @Override
    public int addGoal(GoalType type, Tree goalTree, int priority, long timeout) throws InconsistentGoalException {
        GD gd = createGD(type, goalTree, priority, timeout);
        return addGoalInternal(gd);
    }

    /**
     * Adds the goal description to the {@link AbstractGoalBasedInteractor}
     * which will begin to implement this goal description. The goal
     * description gets a new id before it is added.
     *
     *
     * @param gd
     *            the new goal description
     *
     * @return the new id of this goal
     *
     * @throws InconsistentGoalException
     *             if the set of goals in made inconsistent by adding this goal
     */
    public int addGoal(GD gd) throws InconsistentGoalException {
        // The description gets a fresh id so it can be added again. It must not already be in
        // goals, because its id is its hash.
        gd.setNewID();
        return addGoalInternal(gd);
    }

    /**
     * Uses the <code>newGoals</code> to calculate a new set of consistent
     * goals.
     *
     * @param gd
     *            the new goal description
     *
     * @return the new id of this goal
     *
     * @throws InconsistentGoalException
     *             iff the new {@link GD} is not temporal consistent
     */
    private int addGoalInternal(GD gd) throws InconsistentGoalException {
        // Every change to goals and consistentGoals happens while the lock of goals is held.
        synchronized (goals) {
            // compute the new things
            Set<GD> newGoals = new HashSet<GD>(goals);
            // The new consistent set is computed on a copy first. If generateConsistentGoals
            // throws InconsistentGoalException, goals and consistentGoals stay untouched.
            newGoals.add(gd);
            Set<ConsistentGD> newConsistentGoals = generateConsistentGoals(newGoals);

            // apply the changes if necessary
            goals.add(gd);
            // With the base generateConsistentGoals the containers are always new objects, so this
            // test sees equal sets only when both are empty. The removal timer is set only inside
            // this branch.
            if (!consistentGoals.equals(newConsistentGoals)) {
                consistentGoals = newConsistentGoals;
                // implement the goals in a timer
                timer.schedule(new ApplyTask(), 0);
                // if a timeout time was given, set a timer that removes the
                // goal after the timeout time has passed
                if (gd.getTimeout() >= 0) {
                    // A negative timeout means the goal is never removed. The extra millisecond
                    // removes it strictly after its timeout: a timeout of 5000 drops it after 5001
                    // ms, and a timeout of 0 after 1 ms.
                    timer.schedule(new RemoveTask(gd.getID()), gd.getTimeout() + 1);
                }
            }
        }

        // Fired after the lock is released, so listeners run without holding goals.
        fireEvent(new GBIEvent<GD>(GBIEvent.GBIEventType.GOAL_ADDED, gd));

        return gd.getID();
    }

    /**
     * Creates a new {@link GoalDescription} with the specified type. The goal
     * tree may be cut by this method creates in order to ensure that the set of
     * possible goals contains only the given {@link GoalDescription}s.
     *
     * @param type
     *            the type of goal description
     * @param goalTree
     *            the parameter set
     * @param priority
     *            the priority of this goal description
     * @param timeout
     *            the timeout in milliseconds of this goal description
     *
     * @return the new {@link GoalDescription} that should be accepted
     *         temporary
     *
     * @throws InconsistentGoalException
     *             iff this {@link GoalBasedInteractor} can not solve the goal
     *             tree.
     */
    protected abstract GD createGD(GoalType type, Tree goalTree, int priority, long timeout)
            throws InconsistentGoalException;

    /**
     * Filters the given <code>allGoals</code> for goals of the highest priority
     * and adds all goals which have this priority into the returning set. No
     * goal description that belongs to the returned set has a lower priority
     * compared to a goal of the given paramter <code>allGoals</code>.
     *
     * @param allGoals
     *            the goals to remove the not top-priority goals
     *
     * @return the set of goals with same priorities compared to the given
     *         <code>allGoals</code>, but with the top priority
     */
    protected static <GD extends GoalDescription> Set<GD> filterTopPriorityGDs(Iterable<GD> allGoals) {
        // calculate the top priority of the given goals
        long topprio = Long.MIN_VALUE;
        Set<GD> ret = new HashSet<GD>();
        for (GD gd : allGoals) {
            // Ties at the top are all kept. Priorities 3, 5, 5 and 1 yield the two goals of
            // priority 5, and empty input yields an empty set. Starting at Long.MIN_VALUE means
            // the first goal always raises topprio.
            if (gd.getPriority() > topprio) {
                topprio = gd.getPriority();
                ret.clear();
            }

            // After a raise, the current goal equals topprio and is added to the set that was just
            // cleared.
            if (gd.getPriority() >= topprio)
                ret.add(gd);
        }

        return ret;
    }

    /**
     * Filters the given <code>allGoals</code> for goals of a specific
     * {@link GoalType}. If the given goals contain a goal that is not of type
     * {@link GoalType#ACHIEVE}, then only the goals of the type of the first
     * such goal are returned. Else, all {@link GoalType#ACHIEVE} goals are
     * returned.
     *
     * @param allGoals
     *            the goals to filter
     *
     * @return the set of goals matching the above criteria
     */
    protected static <GD extends GoalDescription> Set<GD> filterGoalTypeGDs(Iterable<GD> allGoals) {
        // Any non-ACHIEVE type outranks ACHIEVE. For example, ACHIEVE a, AMAINTAIN b and ACHIEVE c
        // yield only b, while input with only ACHIEVE goals is kept whole.
        GoalType type = GoalType.ACHIEVE;
        Set<GD> ret = new HashSet<GD>();

        for (GD gd : allGoals) {
            // check if the type of goals has to change. Only the first occur of
            // a goal that is not an ACHIEVE goal changes this
            if (type == GoalType.ACHIEVE && gd.getType() != GoalType.ACHIEVE) {
                ret.clear(); // clear all goals that were satisfying the weaker
                // criteria
                type = gd.getType();
            }

            if (gd.getType() == type)
                ret.add(gd);
        }

        return ret;
    }

    /**
     * Combined both {@link #filterTopPriorityGDs(Iterable)} and
     * {@link #filterGoalTypeGDs(Iterable)}.
     *
     * @param allGoals
     *            the goals to filter
     *
     * @return the set of goals matching the above criteria
     */
    protected static <GD extends GoalDescription> Set<GD> filterGDs(Iterable<GD> allGoals) {
        // Priority is filtered before type. ACHIEVE at priority 5 and AMAINTAIN at priority 3
        // yield the ACHIEVE goal, whereas the reverse order of filters would yield the AMAINTAIN
        // goal.
        return filterGoalTypeGDs(filterTopPriorityGDs(allGoals));
    }

    /**
     * Generates new consistent goals out of incosistent goals. This method uses
     * {@link #getActiveGoals(Set)} for classifying the goals.
     *
     * @param newGoals
     *            the incosistent goals
     *
     * @return a new set of {@link ConsistentGD}s for adding to the
     *         {@link #consistentGoals}
     *
     * @throws InconsistentGoalException
     *             iff the new {@link GoalDescription} is not temporal
     *             consistent
     */
    protected Set<ConsistentGD> generateConsistentGoals(Set<GD> newGoals) throws InconsistentGoalException {
        // get the suitable goals for an active goal...
        if (onlyTopPriority) {
            // Rebinds the parameter to a new set, so the caller's set is never modified.
            // Lower-priority goals then drop out of both the active candidates and the achieve
            // candidates.
            newGoals = filterTopPriorityGDs(newGoals);
        }

        // ...and the suitable goals for a compatible achieve goal - this is
        // different because for this type only ACHIEVE goals a supported upon
        // forcing here
        Set<GD> achieveGoals = new HashSet<GD>();
        // ACHIEVE goals stay in newGoals as well, so addConsistentAchieveGoal can receive a goal
        // that getActiveGoals has already made active.
        for (GD gd : newGoals) {
            if (gd.getType() == GoalType.ACHIEVE)
                achieveGoals.add(gd);
        }

        // generate the consistent goals while filtering the achieve goals not
        // in the same set of possible devices
        return generateConsistentGoals(newGoals, achieveGoals);
    }

    /**
     * Generates the consistent {@link ConsistentGD}s for the given goals. At
     * this point, the was no filtering of the goals for priorities and types. *
     * It is guaranteed that the given set <code>compatibleAchieves</code> does
     * not contain any goal of type different than {@link GoalType#ACHIEVE}.
     *
     * @param newGoals
     *            the incosistent goals
     * @param compatibleAchieves
     *            the goals not included in <code>newGoals</code> that are
     *            compatible with the <code>newGoals</code> and are of type
     *            {@link GoalType#ACHIEVE}.
     *
     * @return a new set of {@link ConsistentGD}s for adding to the
     *         {@link #consistentGoals}
     *
     * @throws InconsistentGoalException
     *             iff the new {@link GoalDescription} is not temporal
     *             consistent
     */
    protected Set<ConsistentGD> generateConsistentGoals(Set<GD> newGoals, Set<GD> compatibleAchieves)
            throws InconsistentGoalException {

        // filter active goals out of new goals
        Set<GD> activeGoals = getActiveGoals(newGoals);

        // create consistent goals for active goals
        Set<ConsistentGD> ret = new HashSet<ConsistentGD>();
        for (GD goal : activeGoals) {
            // Every active goal gets its own container, and compatible achieve goals are attached
            // afterwards.
            ret.add(new ConsistentGD(goal));
        }

        // add the possible achieve goal to the consistent goals.
        addConsistentAchieveGoals(ret, compatibleAchieves);

        return ret;
    }

    /**
     * This method sorts all given <code>compatibleAchieves</code> into the
     * given set of {@link ConsistentGD}s by calling
     * {@link #addConsistentAchieveGoal(Set, GoalDescription)} for each of them.
     *
     * @param consistentGoals
     *            the set of consistent goals where the new compatible achieve
     *            goals shall be added
     * @param compatibleAchieves
     *            the set of achieve goals not included in <code>newGoals</code>
     *            that compatible with the <code>newGoals</code>
     */
    protected void addConsistentAchieveGoals(Set<ConsistentGD> consistentGoals, Set<GD> compatibleAchieves) {

        // add the suitable compatible achieve goals
        for (GD gd : compatibleAchieves) {
            // Goals are added in set iteration order, which is not defined.
            addConsistentAchieveGoal(consistentGoals, gd);
        }
    }

    /**
     * Adds the given <code>goal</code> to the first
     * {@link ConsistentGD#getCompatibleAchieveGDs()} iff it is
     * compatible to this type. Else - that is in almost all cases - the given
     * <code>goal</code> is stored as a new {@link ConsistentGD} to the
     * given <code>consistentGoals</code> and will be implemented (added to
     * {@link ConsistentGD#getGoal()}) as soon as possible.
     *
     * @param consistentGoals
     *            the consistent goals
     * @param goal
     *            the one compatible achieve goal to add to
     */
    protected abstract void addConsistentAchieveGoal(Set<ConsistentGD> consistentGoals,
            GD goal);

    /**
     * Returns the {@link Set} of all active goals of a given <code>set of
     * goals</code>. This set of new goals does not have to be consistent at
     * all, so this method must take care of this.
     *
     * @param newGoals
     *            the set of goals to generate the active goals out of
     *
     * @return the <code>newGoals</code> that are active in this
     *         {@link AbstractGoalBasedInteractor}
     *
     * @throws InconsistentGoalException
     *             iff the <code>newGoals</code> do not match the given domains
     *             or values or could be merged
     */
    protected abstract Set<GD> getActiveGoals(Set<GD> newGoals)
            throws InconsistentGoalException;

    /**
     * Drops the given goal from all available lists.
     *
     * @param gid
     *            the id of the goal to be removed.
     *
     * @return <code>true</code> iff the goal was known and could be dropped
     */
    @Override
    public boolean dropGoal(int gid) {
        return dropGoal(gid, false);
    }

    /**
     * Drops the goal from the {@link AbstractGoalBasedInteractor}. If goal was
     * found in the set, then all {@link ConsistentGD}s that can be implemented
     * without this goal are calculated.
     *
     * @param gid
     *            the id of the goal description to drop
     * @param timeoutOccurred
     *            whether the goal is dropped because its timeout has passed
     *
     * @return <code>true</code> iff this <code>goal</code> was known from the
     *         {@link AbstractGoalBasedInteractor} and could thus be dropped,
     *         else <code>false</code>.
     */
    public boolean dropGoal(int gid, boolean timeoutOccurred) {
        GD toRemove = null;
        synchronized (goals) {
            // Linear search by id. Ids are unique, so at most one goal matches.
            for (GD gd : goals) {
                if (gd.getID() == gid)
                    toRemove = gd;
            }
        }

        LOGGER.debug("Dropping the goal " + gid + ": " + toRemove + " ...");

        // An unknown id returns false without firing an event. This includes goals already removed
        // by a timer or by dropAllGoals.
        if (toRemove == null)
            return false;

        synchronized (goals) {
            if (!goals.remove(toRemove))
                return false;
            // generate the new consistent goals
            try {
                Set<ConsistentGD> newConsistentGoals = generateConsistentGoals(goals);
                if (!consistentGoals.equals(newConsistentGoals)) {
                    consistentGoals = newConsistentGoals;
                    timer.schedule(new ApplyTask(), 0); // retract in a timer
                }
            } catch (InconsistentGoalException e) {
                // On failure the goal stays removed and the event is still fired. consistentGoals
                // keeps its previous value and nothing is reapplied.
                LOGGER.error("InconsistentGoalException after removing goal " + toRemove, e);
            }
        }

        // Fired outside the lock, as in addGoalInternal.
        fireEvent(new GBIEvent<GD>(GBIEvent.GBIEventType.GOAL_REMOVED, toRemove, timeoutOccurred));

        return true;
    }

    @Override
    public void dropAllGoals() {
        Set<GD> tmp;
        synchronized (goals) {
            // The copy lets the events be fired after the lock is released.
            tmp = new HashSet<GD>(goals);
            goals.clear();
            // Cleared in place while the goals lock is held, and applyGoals also holds that lock,
            // so no implementation is iterating the set at this moment. No ApplyTask is scheduled,
            // so implementGoals is not called here.
            consistentGoals.clear();
        }

        // inform all listeners
        for (GD gd : tmp) {
            // Any pending removal timers for these goals later find nothing and return false.
            fireEvent(new GBIEvent<GD>(GBIEvent.GBIEventType.GOAL_REMOVED, gd, false));
        }
    }

    @Override
    public List<GD> getCurrentGoals() {
        ArrayList<GD> list;
        synchronized (goals) {
            // The copy is taken under the lock, so the caller can iterate it without holding the
            // lock.
            list = new ArrayList<GD>(goals);
        }
        return list;
    }

    /**
     * This Timer Task class implements the current consistent goals in a
     * separated thread. This thread separation is important if the device, that
     * implements a new goal, needs to receive an event, because they computed
     * change of the goal. The device could thus not handle the event if using
     * the original thread and changing the goal at the same time. Only one
     * implementation is running at once while throwing all exceptions that
     * occurred and logging.
     */
    protected void applyGoals() throws Exception {
        LOGGER.debug("applying consistent goals " + consistentGoals);

        // Holding the lock for the whole implementation blocks addGoal and dropGoal on other
        // threads until implementGoals returns.
        synchronized (goals) { // prevents that the goal may get inconsistent
            // during applying
            implementGoals(consistentGoals);
        }
    }

    /**
     * This method implements the given <code>consistentGoals</code> in the
     * service device for which this {@link AbstractGoalBasedInteractor} works.
     * <b>This method must not return before all controlled devices have
     * implemented the given set of goals.</b>
     *
     * @param consistentGoals
     *            the consistent goals to be implemented
     *
     * @throws Exception
     *             every exception occurred during applying the goals
     */
    protected void implementGoals(Set<ConsistentGD> consistentGoals) throws Exception {

        // For each container, the active goal is implemented before its compatible achieve goals
        // are dropped.
        for (ConsistentGD cgd : consistentGoals) {
            // implement the given goal
            implementActiveGoal(cgd.goal);

            // remove all corresponding couple goals
            for (GD gd : cgd.compatibleAchieveGDs) {
                // This call re-enters the goals lock already held by applyGoals, and each drop
                // fires GOAL_REMOVED without a timeout. dropGoal replaces the consistentGoals
                // field instead of mutating it, so this loop over the passed set stays valid. Any
                // ApplyTask that dropGoal schedules runs after this one.
                dropGoal(gd.getID(), false);
            }
        }
    }

    /**
     * This method must implement the active <code>goal</code> of the controlled
     * service device. If the service device does not accept the goal, it has to
     * throw an exception iff the device does not want to accept the goal. Note
     * that this case should not occur normally, because the function
     * {@link #getActiveGoals(Set)} should have filtered these goals.
     *
     * @param goal
     *            the goal to be implemented
     *
     * @throws Exception
     *             every exception occurred during applying the goals
     */
    protected abstract void implementActiveGoal(GD goal) throws Exception;
}
