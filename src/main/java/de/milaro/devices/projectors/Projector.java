package de.milaro.devices.projectors;

import de.milaro.core.base.annotation.Attributes;
import de.milaro.core.base.annotation.P;
import de.milaro.devices.projectors.DFA.DFA;

import java.io.IOException;

/**
 * The Interface Projector.
 * The class of this type represent common projectors.
 * It can be turned off and on and changed its parameters: 
 * mute, input or aspect.
 *
 */
public interface Projector extends DFA<ProjectorEvent> {
	
    /**
     * Carries the raw bytes of the failed exchange, as sent and as received, next to the text
     * message.
     */
    public static class ProjectorException extends Exception {
        
        /**
         * Both arrays stay null only if the constructor is given null.
         */
        private byte[] message = null;
        private byte[] answer = null;
        /**
         * Serialized instances can be read back only while this value stays the same.
         */
        private static final long serialVersionUID = -2770240373695641742L;

        /**
         * The arrays are stored without copying, so later changes to them show through the
         * getters.
         */
        public ProjectorException(String cause, byte[] message, byte[] answer) { 
            super(cause); 
            this.message = message;
            this.answer = answer;
        }
        
        /**
         * Returns the stored array itself, so a caller that changes it also changes what later
         * callers see.
         */
        public byte[] getByteAnswer() {
            return this.answer;
        }

        
        /**
         * Returns the stored array itself, so a caller that changes it also changes what later
         * callers see.
         */
        public byte[] getByteMessage() {
            return this.message;
        }
    }
	
	
	/** The value of the power state. */
	public static final String POWER_STATE = "Power";
	
	/** The value of the mute state. */
	public static final String MUTE_STATE = "Mute";
	

	/** The value of the aspect state. */
	public static final String ASPECT_STATE = "Aspect";
	
	/** The value of the input state. */
	public static final String INPUT_STATE = "Input";

	/** The string value to turn projector on. */
	public static final String POWERON = "on";
	
	/** The string value to turn projector off. */
	public static final String POWEROFF = "off";
	

	/** The string value to turn on the mute. */
	public static final String MUTEON  = "on";
	
	/** The string value to turn off the mute. */
	public static final String MUTEOFF = "off";
	
	

	/** The value of the aspect state to 4:3. */
	public static final String ASPECT4_3 = "4:3";
	
	/** The value of the aspect state to 16:9. */
	public static final String ASPECT16_9 = "16:9";

	

	/**
	 * Wait for initialization of the projector.
	 */
	void waitForInitialization();


	/**
	 * Sets the state power.
	 *
	 * @param power the power as a string to turn the projector on/off
	 * @throws ProjectorException the projector exception
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	@Attributes("human-invocable=1")
	void setPower(@P("power") String power) throws Projector.ProjectorException, IOException;
	
	/**
	 * Gets the power state as a string.
	 *
	 * @return the current power state 
	 */
	String getPower();
	
	/**
	 * Gets the all possible power states.
	 *
	 * @return all possible power states
	 */
	String[] getPowers();

	
	/**
	 * Sets the mute state.
	 *
	 * @param mute the string representing the mute state of the projector
	 * @throws ProjectorException the projector exception
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	@Attributes("human-invocable=1")
	void setMute(@P("mute") String mute) throws Projector.ProjectorException, IOException;
	
	/**
	 * Gets the mute state as a string.
	 *
	 * @return the mute state as a string
	 */
	String getMute();

	/**
	 * Gets the all possible mute states.
	 *
	 * @return all possible mute states as an array of strings
	 */
	String[] getMutes();
	

	/**
	 * Sets the input as a string value.
	 *
	 * @param input the string representation of the input
	 * @throws ProjectorException the projector exception
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	@Attributes("human-invocable=1")
	void setInput(@P("input") String input) throws Projector.ProjectorException, IOException;

	/**
	 * Gets the current input as string type.
	 *
	 * @return the input string value
	 */
	String getInput();
	
	/**
	 * Gets the all possible inputs.
	 *
	 * @return the all possible inputs as an array of strings
	 */
	String[] getInputs();
	
	/**
	 * Sets the aspect of the projected image to the given aspect as a string.
	 *
	 * @param aspect the string representation of an aspect
	 * @throws ProjectorException the projector exception
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	void setAspect(@P("aspect") String aspect) throws ProjectorException, IOException;

	/**
	 * Gets the aspect of the projected image as string.
	 *
	 * @return the aspect as string
	 */
	String getAspect();
	
	/**
	 * Gets the all possible aspects of a projector.
	 *
	 * @return the all possible aspects
	 */
	String[] getAspects();

	/**
	 * Sets the delay between the automatic polling 
	 * of all values of the projector.
	 *
	 * @param time the new delay between polling
	 */
	void setPollingTime(@P("time") long time);
	
	/**
	 * Gets the delay between the automatic polling. 
	 *
	 * @return the polling time in milliseconds
	 */
	long getPollingTime();
	
	/**
	 * Sets the retry delay.
	 *
	 * @param retryDelay the new retry delay
	 */
	void setRetryDelay(@P("retryDelay") long retryDelay);
	
	/**
	 * Gets the retry delay.
	 *
	 * @return the retry delay
	 */
	long getRetryDelay();
	
	
	
	/**
	 * Sets the maximum number of redoing the request to send and receive a message.
	 *
	 * @param trys the number of calls of the same request to redo
	 */
	void setMaxRedoTrys(@P("trys") int trys);
	
	/**
	 * Gets the maximum number of redoing the request to send and receive a message.
	 *
	 * @return the number of allowed redoings of a request
	 */
	int getMaxRedoTrys();
}
