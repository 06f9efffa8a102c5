/*
 * Models a projection screen that rests at only two positions, 0 through moveToTopPosition and 1
 * through moveToBottomPosition, and fires ScreenStatusChanged whenever the position changes. Moves
 * complete at once, so the current and target positions are the same field.
 */
package de.milaro.meta.fakelab;

import de.milaro.core.base.annotation.Attributes;
import de.milaro.devices.eib.EIB;
import de.milaro.devices.eib.devices.EIBDevice;
import de.milaro.devices.eib.devices.Screen;

import javax.naming.TimeLimitExceededException;

public class SimpleScreen extends EIBDevice<Screen.Event> implements Screen {

	private double position = 0;

	@Override
	@Attributes("human-invocable=1")
	public double getScreenPosition() {
		return position;
	}

	@Override
	public double getScreenPosition(boolean refresh)
			throws InterruptedException, EIB.EIBException {
		return position;
	}

	@Override
	public double getScreenPosition(long maxWaitTime) throws TimeLimitExceededException, InterruptedException, EIB.EIBException {
		return position;
	}

	@Override
	public double getTargetPosition() {
		return position;
	}

	@Override
	@Attributes("human-invocable=1")
	public boolean moveToTopPosition() {
		if(position == 0)
			return true;
		position = 0;
		// The current and target arguments are both the new position, since the move is already
		// complete. The last argument is -1.
		fireEvent(new Screen.Event(Screen.Event.Type.ScreenStatusChanged, position, position, -1));
		return true;
	}

	@Override
	@Attributes("human-invocable=1")
	public boolean moveToBottomPosition() {
		if(position == 1)
			return true;
		position = 1;
		fireEvent(new Screen.Event(Screen.Event.Type.ScreenStatusChanged, position, position, -1));
		return true;
	}

	@Override
	public boolean moveToPosition(double p) {
		// Only exact 0 and 1 are accepted. For example, 0.5 throws IllegalArgumentException and
		// leaves the position unchanged.
		if(p == 0)
			return moveToTopPosition();
		if(p == 1)
			return moveToBottomPosition();
		throw new IllegalArgumentException("This screen doesn't support the position " + p);
	}

	@Override
	@Attributes("human-invocable=1")
	public boolean stopMove() {
		// Every move completes inside its call, so there is never a move in progress to stop.
		return true;
	}

	@Override
	public boolean refreshStatus() {
		return true;
	}

}
