package de.milaro.utilities.visualization.distribution;

import de.milaro.utilities.pds.PD;

/**
 * Representation of a {@link PD} with {@link Integer} values.
 */
public interface DiscreteProbabilityDistribution extends PD<Integer>
{

}
