package de.milaro.utilities.pds.smartlab;

import de.milaro.core.base.type.Pair;
import de.milaro.utilities.pds.CPD;
import de.milaro.utilities.pds.NormalPDF;
import de.milaro.utilities.pds.PDF;
import de.milaro.utilities.pds.random.RandomNumberGenerator;
import de.milaro.utilities.pds.util.AbstractCPD;
import de.milaro.utilities.pds.util.Matrix;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * implementation of an {@link AbstractCPD} of type {@link UserPosition} using registered models
 * and a fixed gaussian displacement, i.e., movement models are changed/extended by a {@link NormalPDF}
 *
 */
public class UserPositionImpl extends AbstractCPD<UserPosition.Condition, double[]> implements UserPosition {
	
	private final Map<String, MovementModel> movementModels;
	
	private Condition currentCondition;
	
	private final NormalPDF displacementPDF;
	
	private final int dimension;
	
	/**
	 * creates a new instances that can model positions of the given dimension
	 * @param dimension
	 * @param rng
	 */
	public UserPositionImpl(int dimension, RandomNumberGenerator rng) {
		this.dimension = dimension;
		this.movementModels = new HashMap<String, MovementModel>();
		// One normal distribution with zero mean and identity covariance is shared by all queries;
		// its mean is reset on every query, so a returned PDF reflects only the most recent
		// condition.
		this.displacementPDF = new NormalPDF( new double[dimension], Matrix.identity(dimension), rng );
	}
	
	@Override
	public String[] getModelIDs() {
		return movementModels.keySet().toArray(new String[0]);
	}

	@Override
	public MovementModel registerMovementModel(String id, MovementModel mm)
	{
		// This check keeps every model's positions the same length as the displacement mean.
		if (mm.getDimension() != dimension)
			throw new IllegalArgumentException("given model must have dimension "+dimension);
			
		// Registering an existing ID again replaces its model and returns the old one.
		return movementModels.put(id, mm);
	}
	
	private Condition getDefaultCondition() {
		if (currentCondition != null) {
			return currentCondition;
		}
		if (movementModels.size() == 0) {
			return null;
		}
		// Without a current condition, the first model in HashMap iteration order is chosen with t
		// = 0; the choice becomes current and fires an event.
		setCondition( new Condition( movementModels.keySet().iterator().next(), 0 ) );
		return currentCondition;
	}
	
	@Override
	public Condition getCondition() {
		return getDefaultCondition();
	}

	@Override
	public void setCondition(Condition condition) {
		// only fire an event if the condition object changes
		if (condition != currentCondition) {
			currentCondition = condition;
			this.fireEvent(new CPD.Event<Condition>(CPD.Event.Type.DISTRIBUTION_CHANGED, condition));
		}
	}
	
	private PDF getConditionPDF(Condition condition) {
		MovementModel mm = movementModels.get( condition.getModelID() );
		// Callers below use the result without a check, so an unregistered model ID is rejected
		// here.
		if (mm == null) {
			throw new IllegalArgumentException("no movement model registered for ID " + condition.getModelID());
		}
		
		double[] position = mm.getPosition( condition.getT() );
		
		// set position mean and return displacement PDF that is computed with this position as mean
		displacementPDF.setMu(position);
		
		return displacementPDF;
	}

	@Override
	public double cumulativeDistribtion(double[] x) {
		return cumulativeDistribtion(getCondition(), x);
	}

	@Override
	public double getP(double[] item) {
		return getP(getCondition(), item);
	}

	@Override
	public List<Pair<double[], Double>> getModes() {
		return getModes(getCondition());
	}

	@Override
	public double[] sample() {
		return sample(getCondition());
	}

	@Override
	public double cumulativeDistribtion(Condition condition, double[] x) {
		PDF conditionPDF = getConditionPDF ( condition );
		return conditionPDF.cumulativeDistribtion(x);
	}

	@Override
	public double getP(Condition condition, double[] x) {
		PDF conditionPDF = getConditionPDF ( condition );
		return conditionPDF.getP(x);
	}

	@Override
	public List<Pair<double[], Double>> getModes(Condition condition) {
		PDF conditionPDF = getConditionPDF ( condition );
		return conditionPDF.getModes();
	}

	@Override
	public double[] sample(Condition condition) {
		PDF conditionPDF = getConditionPDF ( condition );
		return conditionPDF.sample();
	}

}
