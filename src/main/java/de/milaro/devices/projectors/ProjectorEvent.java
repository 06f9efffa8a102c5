package de.milaro.devices.projectors;

import de.milaro.core.base.annotation.P;
import de.milaro.core.base.annotation.TypeName;
import de.milaro.core.base.annotation.serialization.DeserializationConstructor;
import de.milaro.devices.projectors.DFA.AbstractDFAEvent;

/**
 * The Class ProjectorEvent represents the event used in the {@link Projector} interface 
 * for deterministic finite state automate pattern.
 *
 */
@TypeName("projector-event")
public class ProjectorEvent extends AbstractDFAEvent<ProjectorEvent.ProjectorEventType> {
    
    
    /**
     * The Enum ProjectorEventType.
     */
    @TypeName("projector-event-type")
    public enum ProjectorEventType {
        
        /** The projector event type. General projector parameters updated */
        ProjectorEvent, 
        
        /** The projector error event type. */
        ErrorEvent
        }

	/** The power state of on getting polling data. */
	private String power;
	
	/** The mute state of on getting polling data. */
	private String mute;
	
	/** The input state of on getting polling data. */
	private String input;
	
	/** The aspect state of on getting polling data. */
	private String aspect;
    
    /**
     * Gets the power state.
     *
     * @return the power state as a string
     */
    public String getPower() {
        // May be null when the projector had not read its power state yet at the time the event
        // was built.
        return power;
    }
    
    /**
     * Gets the mute state.
     *
     * @return the mute state as a string
     */
    public String getMute() {
        return mute;
    }
    
    /**
     * Gets the input state.
     *
     * @return the input state as a string
     */
    public String getInput() {
        return input;
    }
    
    /**
     * Gets the aspect state.
     *
     * @return the aspect state as a string
     */
    public String getAspect() {
        return aspect;
    }
    
    
    
    /**
     * Instantiates a new projector event.
     *
     * @param changedProperties the changed state properties, that are listed in {@code getStateProperties()} method
     * @param eventType the type of el projector event
     * @param currentTime the value of {@code System.currentTimeMillis()} when the event occurred
     * @param power the projectors's power state 
     * @param mute the projectors's mute state 
     * @param input the projectors's input state 
     * @param aspect the projectors's aspect state 
     */
    @DeserializationConstructor
    public ProjectorEvent(@P ("ChangedStateProperties") String[] changedProperties, 
            @P("EventType") ProjectorEventType eventType,
            @P ("EventMillis") long currentTime,
            @P ("Power") String power,
            @P ("Mute") String mute,
            @P ("Input") String input,
            @P ("Aspect") String aspect) {
        // changedProperties, the event type and the time go to AbstractDFAEvent. The four state
        // strings are a snapshot taken when the event is built, so they can differ from the
        // projector's values at the time a listener reads them.
        super(changedProperties, eventType, currentTime);
        this.power = power;
        this.mute = mute;
        this.input = input;
        this.aspect = aspect;
    }
    
    
}
