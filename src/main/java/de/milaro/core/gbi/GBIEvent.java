package de.milaro.core.gbi;

import de.milaro.core.base.event.AbstractTypedEvent;

/**
 * This class represents an {@link Event} that is send to an receiver of a
 * {@link GoalBasedInteractor} when the {@link GoalBasedInteractor} accepts or
 * removes a given goal description.
 *
 *
 * @param <GD>
 *            the type of goal description
 */
public class GBIEvent<GD extends GoalDescription> extends AbstractTypedEvent<GBIEvent.GBIEventType> {

    /**
     * Carries the description object itself, so its id identifies which goal was added or removed.
     */
    private GD goalDescription;
    /**
     * False unless passed explicitly. AbstractGoalBasedInteractor passes true only when its
     * removal timer drops a goal.
     */
    private boolean timeoutOccurred;

    /**
     * A type for {@link GBIEvent}s. It describes whether the goal description
     * of this {@link GBIEvent} was successfully added or removed.
     *
     *
     */
    public static enum GBIEventType {
        /**
         * GOAL_ADDED is fired once a goal is accepted. GOAL_REMOVED is fired once a goal is
         * dropped by a caller, by its timeout, by dropAllGoals, or because a compatible active
         * goal was implemented.
         */
        GOAL_ADDED, GOAL_REMOVED
    }

    /**
     * Creates a new {@link GBIEvent} with the specified type 
     * and the assigned goal description. The timeout 
     * flag of this {@link GBIEvent} will be set to <code>false</code>.
     *
     * @param type
     *            the type of the new {@link GBIEvent}
     * @param goalDescription
     *            the {@link GoalDescription} that was removed or added
     */
    public GBIEvent(GBIEventType type, GD goalDescription) {
        // Additions never carry a timeout, so this constructor fixes the flag to false.
        this(type, goalDescription, false);
    }
    
    /**
     * Creates a new {@link GBIEvent} with the specified type 
     * and the assigned goal description. Additionally, the timeout 
     * flag of this {@link GBIEvent} can be specified.
     *
     * @param type
     *            the type of the new {@link GBIEvent}
     * @param goalDescription
     *            the {@link GoalDescription} that was removed or added
     * @param timeoutOccurred
     *            true iff the timeout time for the corresponding goal has passed
     */
    public GBIEvent(GBIEventType type, GD goalDescription, boolean timeoutOccurred) {
        super(type);

        this.goalDescription = goalDescription;
        this.timeoutOccurred = timeoutOccurred;
    }

    /**
     * Returns the goal description that was removed or added from the
     * {@link GoalBasedInteractor} that fired this {@link GBIEvent}.
     *
     * @return the goal description of this {@link GBIEvent}
     */
    public GD getGoalDescription() {
        return goalDescription;
    }

    /**
     * Returns a flag that indicates whether the timeout time for the
     * {@link GBIEvent#getGoalDescription()}
     * has passed.
     * 
     * @return <code>true</code> iff the goal was droppped and the corresponding timeout time has passed.
     */
    public boolean isTimeoutOccurred() {
        return timeoutOccurred;
    }
}
