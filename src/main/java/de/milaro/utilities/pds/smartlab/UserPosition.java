package de.milaro.utilities.pds.smartlab;

import de.milaro.core.base.annotation.P;
import de.milaro.core.base.annotation.TypeName;
import de.milaro.core.base.annotation.serialization.DeserializationConstructor;
import de.milaro.utilities.pds.CPD;
import de.milaro.utilities.pds.PDF;

/**
 * continuous PDF that models a position that can be composed of registered movement models;
 * larger t correspond to later positions and no movement happens if t is not modified
 *
 */
public interface UserPosition extends PDF, CPD<UserPosition.Condition, double[]> {
	
	/**
	 * returns the IDs of all registered movement models
	 * @return model ID array
	 */
	public String[] getModelIDs();
	
	/**
	 * registers the given movement model for later use
	 * @param id model ID
	 * @param mm movement model
	 * @return former movement model registered under this ID or {@code null} if no previous model was registered
	 */
	public MovementModel registerMovementModel(String id, MovementModel mm);
	
	/**
	 * set the registered model and parameter value to be used for all following distribution queries and parameter values
	 * @param condition condition containing a model ID and parameter value
	 */
	public void setCondition(Condition condition);
	
	/**
	 * cumulative distribution from given condition up to the given position
	 * @param condition condition containing a model ID and parameter value
	 * @param x array of the measured position
	 * @return value in range {@code [0,1]}
	 */
	public double cumulativeDistribtion(Condition condition, double[] x);
	
	/**
	 * immutable condition object containing a model ID and a value t
	 *
	 */
	@TypeName("user-position/condition")
	public class Condition {
		
		/**
		 * No setter exists, so a condition does not change after construction.
		 * UserPositionImpl.setCondition compares by identity, so an equal but new condition still
		 * fires an event.
		 */
		private String modelID;
		private double t;
		
		/**
		 * creates a new instances with the given parameters
		 * @param modelID ID of the movement model to be used
		 * @param t position parameter in the movement model
		 */
		@DeserializationConstructor
		public Condition(@P("ModelID") String modelID, @P("T") double t) {
			// Neither value is checked here: the ID may name an unregistered model and t may lie
			// outside 0 to 1.
			this.modelID = modelID;
			this.t = t;
		}

		/**
		 * returns the model ID
		 * @return model ID
		 */
		public String getModelID() {
			return modelID;
		}

		/**
		 * returns the position parameter t
		 * @return position parameter
		 */
		public double getT() {
			return t;
		}

		@Override
		public String toString() {
			return "Condition [modelID=" + modelID + ", t=" + t + "]";
		}
		
	}
	
}
