package de.milaro.devices.eib.devices;

import de.milaro.core.base.annotation.Attributes;
import de.milaro.core.base.annotation.P;
import de.milaro.core.base.annotation.TypeName;
import de.milaro.core.base.annotation.serialization.DeserializationConstructor;
import de.milaro.core.base.event.AbstractTypedEvent;
import de.milaro.core.base.event.Observable;
import de.milaro.devices.eib.EIB;

import javax.naming.TimeLimitExceededException;

/**
 * This interface models all actuators and sensors of a screen in an EIB-network.
 */
public interface Screen extends Observable<Screen.Event> {
	/**
	 * Returns the current position of the screen.
	 * 
	 * @return A value between 1 for the lower position and 0 for the highest
	 *         position.
	 */
	@Attributes("human-invocable=1")
	public double getScreenPosition();

	/**
	 * Same 0 (top) to 1 (bottom) scale as getScreenPosition().
	 */
	public double getScreenPosition(boolean blocking) throws InterruptedException, EIB.EIBException;

	/**
	 * Throws TimeLimitExceededException when no answer arrives within maxWaitTimeMillis.
	 */
	public double getScreenPosition(long maxWaitTimeMillis) throws TimeLimitExceededException,
			InterruptedException, EIB.EIBException;

	/**
	 * This method gives the target position of the screen.
	 * 
	 * @warning This value is relative to the last STOP command because this
	 *          command stops all movement of all screens.
	 * 
	 * @return The target position of the last up/down command between 1 for the
	 *         lowest position and 0 for the highest one.
	 */
	public double getTargetPosition();

	/**
	 * Move the screen to the upper position.
	 * 
	 * @return true if the command was submitted, possibly used for blocking the
	 *         device temporally or similar - this do NOT says anything about if
	 *         the screen is moving - if at all.
	 */
	@Attributes("human-invocable=1")
	public boolean moveToTopPosition();

	/**
	 * Move the screen to the lowest position.
	 * 
	 * @return true if the command was submitted, possibly used for blocking the
	 *         device temporally or similar - this do NOT says anything about if
	 *         the screen is moving - if at all.
	 */
	@Attributes("human-invocable=1")
	public boolean moveToBottomPosition();
	
	/**
	 * Positions elsewhere in this interface run from 0 at the top to 1 at the bottom.
	 */
	public boolean moveToPosition(double position);

	/**
	 * Stopps the movement of the screen.
	 * 
	 * @return true if the command was submitted, possibly used for blocking the
	 *         device temporally or similar - this do NOT says anything about if
	 *         the screen is moving - if at all.
	 */
	@Attributes("human-invocable=1")
	public boolean stopMove();

	/**
	 * Updates the status of the screen by sending a read telegram on the status
	 * read address.
	 */
	public boolean refreshStatus();
	
	public void cleanup();
	
	/**
	 * The Event keeps information about the EIBus telegram, which caused this
	 * event.
	 */
	@TypeName("screen-event")
	public static class Event extends AbstractTypedEvent<Event.Type> {
		/**
		 * The type of the event.
		 * 
		 */
		public static enum Type {
			/**
			 * Up/down and stop actions are separate types from status changes reported by the
			 * screen.
			 */
			ScreenUpDownAction, ScreenStopAction, ScreenStatusChanged
		}

		private int sceneNumber;
		private double targetPosition;
		private double screenPosition;

		@DeserializationConstructor
		public Event(@P("EventType") Type eventtype,
				@P("ScreenPosition") double screenPosition,
				@P("TargetPosition") double targetPosition,
				@P("SceneNumber") int sceneNumber) {
			super(eventtype);

			this.screenPosition = screenPosition;
			this.targetPosition = targetPosition;
			this.sceneNumber = sceneNumber;
		}

		public int getSceneNumber() {
			return sceneNumber;
		}

		public double getTargetPosition() {
			return targetPosition;
		}

		public double getScreenPosition() {
			return screenPosition;
		}
	}
}
