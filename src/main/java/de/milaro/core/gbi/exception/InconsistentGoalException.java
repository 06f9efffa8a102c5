package de.milaro.core.gbi.exception;

/**
 * Every {@link de.milaro.core.gbi.GoalBasedInteractor} may throw an {@link
 * InconsistentGoalException}, when an inconsistent goal is set. A goal
 * is inconsistent iff there is no temporal and spacial way to produce some
 * values for all the subgoals.
 * 
 */
public class InconsistentGoalException extends Exception {

    public InconsistentGoalException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying exception as the cause, so its stack trace is printed together with
     * this one.
     */
    public InconsistentGoalException(String msg, Exception cause) {
        super(msg, cause);
    }
}
