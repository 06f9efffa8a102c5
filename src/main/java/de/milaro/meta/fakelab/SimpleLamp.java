/*
 * Models a dimmable lamp in memory with two linked fields, on/off and a dim level annotated as 0
 * to 1, and fires a Lamp.Event for each field that actually changes. Switching on forces the dim
 * level to 0.9 and switching off forces it to 0. Setting a dim level switches the lamp on for any
 * nonzero value and off for zero, so the two fields stay consistent. The getter overloads taking
 * refresh or a wait time return the stored values at once.
 */
package de.milaro.meta.fakelab;

import de.milaro.core.base.annotation.Attributes;
import de.milaro.core.base.annotation.P;
import de.milaro.core.base.annotation.event2.PropertyObservable;
import de.milaro.devices.eib.EIB;
import de.milaro.devices.eib.devices.EIBDevice;
import de.milaro.devices.eib.devices.Lamp;

import javax.naming.TimeLimitExceededException;

@PropertyObservable
public class SimpleLamp extends EIBDevice<Lamp.Event> implements Lamp {

	/**
	 * Both fields start at the consistent pair off and 0, which setPowerStatus and setDimValue
	 * keep in step.
	 */
	private boolean PowerStatus = false;
	private float DimValue = 0.0f;

	@Override
	public boolean getPowerStatus() {
		return PowerStatus;
	}

	@Override
	public boolean getPowerStatus(boolean refresh)
			throws InterruptedException, EIB.EIBException {
		return PowerStatus;
	}

	@Override
	public boolean getPowerStatus(long maxWaitTime) throws TimeLimitExceededException, InterruptedException, EIB.EIBException {
		return PowerStatus;
	}

	@Override
	@Attributes({"min = 0", "max = 1"})
	public float getDimValue() {
		return DimValue;
	}

	@Override
	@Attributes({"min = 0", "max = 1"})
	public float getDimValue(boolean refresh) throws InterruptedException,
			EIB.EIBException {
		return DimValue;
	}

	@Override
	@Attributes({"min = 0", "max = 1"})
	public float getDimValue(long maxWaitTime) throws TimeLimitExceededException, InterruptedException, EIB.EIBException {
		return DimValue;
	}

	@Override
	@Attributes("human-invocable=1")
	public boolean setPowerStatus(@P("powerStatus") boolean status) {
		// An unchanged status returns true with no event, so repeated calls are silent.
		if(this.PowerStatus == status)
			return true;
		this.PowerStatus = status;
		// The power event fires before the dim level is adjusted, so its payload still carries the
		// old dim value. For example, switching on from 0 fires PowerStatus with dim 0, then
		// DimValue with 0.9.
		this.fireEvent(new Lamp.Event(this.DimValue, this.PowerStatus, Lamp.Event.Type.PowerStatus));
		if(this.PowerStatus) {
			if(this.DimValue != 0.9f) {
				this.DimValue = 0.9f;
				this.fireEvent(new Lamp.Event(this.DimValue, this.PowerStatus, Lamp.Event.Type.DimValue));
			}
		} else {
			if(this.DimValue != 0.0f) {
				this.DimValue = 0.0f;
				this.fireEvent(new Lamp.Event(this.DimValue, this.PowerStatus, Lamp.Event.Type.DimValue));
			}
		}
		return true;
	}

	@Override
	@Attributes("human-invocable=1")
	public boolean setDimValue(@Attributes({"min = 0", "max = 1"}) @P("dimValue") float target) {
		// Uses an exact float compare: a target equal to the current value returns with no event.
		if(this.DimValue == target)
			return true;
		this.DimValue = target;
		this.fireEvent(new Lamp.Event(this.DimValue, this.PowerStatus, Lamp.Event.Type.DimValue));
		// Any nonzero target, even one outside 0..1, turns the lamp on. For example,
		// setDimValue(0.5f) from off fires DimValue 0.5 and then PowerStatus true.
		if(this.DimValue == 0.0f) {
			if(this.PowerStatus) {
				this.PowerStatus = false;
				this.fireEvent(new Lamp.Event(this.DimValue, this.PowerStatus, Lamp.Event.Type.PowerStatus));
			}
		} else {
			if(!this.PowerStatus) {
				this.PowerStatus = true;
				this.fireEvent(new Lamp.Event(this.DimValue, this.PowerStatus, Lamp.Event.Type.PowerStatus));
			}
		}
		return true;
	}

	@Override
	public boolean startGradualDimming(Lamp.DimType type) {
		return true;
	}

	@Override
	public boolean stopGradualDimming() {
		return true;
	}

	@Override
	public boolean refreshOnOffStatus() {
		this.fireEvent(new Lamp.Event(this.DimValue, this.PowerStatus, Lamp.Event.Type.PowerStatus));
		return true;
	}

	@Override
	public boolean refreshDimStatus() {
		this.fireEvent(new Lamp.Event(this.DimValue, this.PowerStatus, Lamp.Event.Type.DimValue));
		return true;
	}

	@Override
	public boolean refreshStatus() {
		// && would short-circuit on false, but refreshOnOffStatus returns true, so both events
		// fire, power first.
		return refreshOnOffStatus() && refreshDimStatus();
	}

}
