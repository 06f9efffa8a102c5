/*
 * Adds two parameterless commands, mute and resync, to the general projector contract.
 */
package de.milaro.devices.projectors.implementations;

import de.milaro.devices.projectors.Projector;

import java.io.IOException;

public interface IAcerP5403 extends Projector {

	public abstract void mute() throws IOException, ProjectorException;

	public abstract void resync() throws IOException, ProjectorException;

}
