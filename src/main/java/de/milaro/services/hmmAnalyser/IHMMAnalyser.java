package de.milaro.services.hmmAnalyser;

import de.milaro.core.base.annotation.P;
import de.milaro.core.base.annotation.TypeName;
import de.milaro.core.base.annotation.serialization.DeserializationConstructor;
import de.milaro.core.base.event.AbstractTypedEvent;
import de.milaro.core.base.event.Observable;

/**
 * interface for a java to hmm-filter bridge
 * 
 */
public interface IHMMAnalyser extends Observable<IHMMAnalyser.Event> {
	/**
	 * @return the most likely state (map) determined by the hmm
	 */
	String getMAPStateName();

	/**
	 * @return the probability distribution of all states
	 */
	double[] getProbabilityDistribution();

	/**
	 * Get the probability for the give state name. If the state is wrong a
	 * {@link IllegalArgumentException} will be thrown
	 * 
	 * @param stateName
	 */
	double getProbability( String stateName );

	/**
	 * get all state names
	 * 
	 * @return names of all states
	 */
	String[] getStateNames();

	/**
	 * PositionsToUsers uses this tag to choose which users to move. A null tag makes it skip the
	 * analyser.
	 */
	public String getHmmFilterHandlerTag();

	/**
	 * An event observed by event listeners. Contains the current MAP state and the event type.
	 * 
	 */
	@TypeName( "HMMAnalyser-event" )
	public static class Event extends AbstractTypedEvent<Event.Type> {

		/**
		 * Fired only when the MAP state changes.
		 */
		public enum Type {
			MAP_STATE_CHANGED
		}

		private String mapStateName;

		/**
		 * Default constructor instantiating all fields
		 * 
		 * @param mapStateName
		 * @param eventType
		 */
		@DeserializationConstructor
		public Event( @P( "MapStateName" ) String mapStateName, @P( "EventType" ) Type eventType ) {
			super( eventType );
			this.mapStateName = mapStateName;
		}

		/**
		 * Returns the map state name.
		 * 
		 * @return map state name
		 */
		public String getMapStateName() {
			return mapStateName;
		}

		@Override
		public String toString() {
			// For example, "MAP_STATE_CHANGED: kitchen".
			return getEventType() + ": " + mapStateName;
		}

	}
}
