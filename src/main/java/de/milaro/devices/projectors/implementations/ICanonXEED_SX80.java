/*
 * Adds lamp-mode and image-mode control to the image-quality projector contract. Each mode has a
 * setter that takes a String parameter named "mode" and a String getter.
 */
package de.milaro.devices.projectors.implementations;

import de.milaro.core.base.annotation.P;
import de.milaro.devices.projectors.ImageQualityProjector;
import de.milaro.devices.projectors.Projector;

import java.io.IOException;

public interface ICanonXEED_SX80 extends ImageQualityProjector {

	public abstract void setLampMode(@P(value = "mode") String mode)
			throws IOException, Projector.ProjectorException;

	public abstract void setImageMode(@P(value = "mode") String mode)
			throws IOException, Projector.ProjectorException;

	public abstract String getLampMode();

	public abstract String getImageMode();

}
