package de.milaro.core.sexpression.util.gui;

import de.milaro.core.base.event.Event;
import de.milaro.core.base.event.Observable;
import de.milaro.core.base.event.Observer;
import de.milaro.core.sexpression.SExpression;
import de.milaro.core.sexpression.util.Device;

import java.util.Map;

/**
 * This is the interface for GUI components that provide information for, or have something to do with control or representation of devices.
 *
 * @param <D>
 * 			The class of the device object.
 */
public interface GUIComponent<D> extends Observer<GUIComponent.GUIEvent<D>>,Observable<GUIComponent.GUIEvent<D>>  {

        /**
	 * An event fired by a GUI component.
	 * 
	 *
	 * @param <D> 
	 */
	public static interface GUIEvent<D> extends Event {
		/**
		 * 
		 * @return GUI component within this event was fired
		 */
		public GUIComponent<D> getSender();
		/**
		 * 
		 * @return Messsage fired by this component
		 */
		public SExpression getMessage();
	}
	/**
	 * Returns a (typically user friendly and short) name for the GUI component.
	 * 
	 * @return
	 * 			The name of this GUI component.
	 */
	public String getDisplayName();


	/**
	 *  Sets the device object and initializes the UI.
	 * 
	 * @param intf The interface of the device
         * @param device The {@link Device} to use
	 */
	public void initialize( Class<?> intf, Device<D> device );
	
	/**
	 *  Updates this UI.
	 */
	public void update();
	
	/**
	 * Sets the customised Values for control components .
	 * 
	 * @param customisationInfo 
	 */
	public void setCustomisationInfo(Map<SExpression, SExpression> customisationInfo);
	
	/**
	 * 
	 * @return returns the customised Values for control component
	 */
	public Map<SExpression, SExpression> getCustomisationInfo();
}
