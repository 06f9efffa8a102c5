/*
 * Declares String setter and getter pairs for picture mode, freeze and automatic shutdown. It adds
 * a setMenuCommand taking a command string, and parameterless setAspect and setReset commands.
 */
package de.milaro.devices.projectors.implementations;

import de.milaro.core.base.annotation.P;
import de.milaro.devices.projectors.Projector;

import java.io.IOException;

public interface IPanasonicPT_AX100E extends Projector {

	public abstract String getPicture();

	public abstract void setPicture(@P(value = "picturemode") String picture)
			throws ProjectorException, IOException;

	public abstract String getFreeze();

	public abstract void setFreeze(@P(value = "freezeMode") String freeze)
			throws ProjectorException, IOException;

	/**
	 * Takes no argument, unlike the String-taking setAspect of the Canon driver.
	 */
	public abstract void setAspect() throws ProjectorException, IOException;

	public abstract void setAutomaticShutdown(
			@P(value = "shutdown") String shutDown) throws ProjectorException,
			IOException;

	public abstract String getAutomaticShutdown();

	public abstract void setMenuCommand(@P(value = "command") String command)
			throws IOException, ProjectorException;

	public abstract void setReset() throws IOException, ProjectorException;

}
