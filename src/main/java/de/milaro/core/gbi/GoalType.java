package de.milaro.core.gbi;

/**
 * Defines the type of goal description
 * 
 *
 */
public enum GoalType {
	
	/**
	 * Describes a goal that should be achieved as good as possible
	 * within the given time.
	 */
	ACHIEVE,
	
	/**
	 * Describes a goal that should be maintained (if possible) for 
	 * the given time.
	 */
	AMAINTAIN
}
