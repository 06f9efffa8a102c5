/*
 * Package-private contract for writing one parameter block to a SensFloor module using a
 * configuration password.
 */
package de.milaro.devices.sensfloor;

import de.milaro.devices.sensfloor.parameters.ParameterBlock;

interface ConfigureableSensfloor {
	void setParameterBlock(int groupID, int moduleIDRead, int moduleIDWrite, ParameterBlock parameter,
			String configPassword) throws SensFloorException, InterruptedException;
}
