package de.milaro.devices.projectors.implementations;

import de.milaro.core.base.abstracttree.InnerNode;
import de.milaro.core.base.abstracttree.LeafNode;
import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.base.annotation.Attributes;
import de.milaro.core.base.annotation.P;
import de.milaro.core.base.annotation.timeout.MethodTimeout;
import de.milaro.core.base.type.Pair;
import de.milaro.devices.projectors.AbstractProjector;
import de.milaro.devices.projectors.ProjectorEvent;

import java.io.IOException;
import java.nio.channels.ByteChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class is an implementation of the IAcerP5403 Interface which enables the
 * usage of an Acer P5403 Projector as an MMIS End Device. The Projector can be
 * switched on/off and can select between six inputs. For detailed information
 * about changing the input please read the Acer P5403 documentation for X000D0
 * interface,and the patterns of the Projection-variables(
 * {@link #AcerP5403(ByteChannel, long)}... ). There is no way to receive the
 * Aspect value. So calling getAspect() function will not return a valid value.
 * 
 * For the communication via TCP/IP a SerialTCPBridge (or a real Serial-Port) is
 * required.
 * 
 * It is important to mention that the bidirectional communication to the
 * Projector is disturbed by the use of an remote control. Therefore the polling
 * interval should be set to 10 seconds 30 seconds or even more if no remote
 * control is used.
 * 
 */
public class AcerP5403 extends AbstractProjector implements IAcerP5403 {

    private static final Logger LOGGER = LogManager.getLogger(AcerP5403.class);

    /**
     * The name of the variable that the requestProperty function uses for
     * requesting one answer from the Projector
     */
    private static String ONE_ANSWER_EXPECTED;

    /**
     * The name of the variable that the requestProperty function uses for
     * requesting two answers from the Projector
     */
    private static String TWO_ANSWERS_EXPECTED;

    /**
     * The customisationInfo that the gatherResponse function uses to detect
     * that only one answer is expected
     */
    private static Map<String, Object> ONE_ANSWER_PROPERTIE;

    /**
     * The customisationInfo that the gatherResponse function uses to detect
     * that two answers are are expected
     */
    private static Map<String, Object> TWO_ANSWERS_PROPERTIE;

    /**
     * Default encoding for sending and receiving messages. This may change or
     * be modifiable
     */
    private static Charset defaultEncoding = Charset.forName("UTF-8");

    /**
     * Is used to check the answer for valid command
     */
    private static final String VALID_GENERAL_COMMAND = "*000";

    /**
     * Is used to check the answer for invalid command
     */
    private static final String INVALID_GENERAL_COMMAND = "*001";

    private static final String POWER_ON = "001";

    private static final String POWER_OFF = "002";

    private static final String RESYNC = "014";

    private static final String INPUT_D_SUB1 = "015";

    private static final String INPUT_D_SUB2 = "017";

    private static final String INPUT_S_VIDEO = "018";

    private static final String INPUT_HDMI = "050";

    private static final String INPUT_COMPOSITE_VIDEO = "019";

    private static final String INPUT_COMPONENT_VIDEO = "020";

    private static final String ASPECT_16_9 = "021";

    private static final String ASPECT_4_3 = "022";

    private static final String MUTE = "030";

    private static final String D_SUB1 = "d-sub1";

    private static final String D_SUB2 = "d-sub2";

    private static final String S_VIDEO = "s-video";

    private static final String HDMI = "hdmi";

    private static final String COMPOSITE_VIDEO = "composite-video";

    private static final String COMPONENT_VIDEO = "component-video";

    /**
     * This constant, followed by one of the valid commands, has to be asked to
     * the Projector to start any function
     */
    private static final String GENERAL_COMMAND = "* 0 IR ";

    /**
     * This constant is send to the Projector to ask for the power state
     * (on/off)
     */
    private static final String LAMP_STATE_COMMAND = "* 0 Lamp ?";

    /**
     * The answer the Projector gives, if the asked state is "on"
     */
    private static final String POWER_ON_SYMBOL = "Lamp 1";

    /**
     * The answer the Projector gives, if the asked state is "off"
     */
    private static final String POWER_OFF_SYMBOL = "Lamp 0";

    /**
     * POWER_ON_2_OFF is used to lock the "on"-Modus until the Projector
     * answered that it is really powered down
     */
    private static final String POWER_ON_2_OFF = "on2off";

    public static final String[] powers = { "on", "off", POWER_ON_2_OFF };

    /**
     * The String array containing all possible Inputs
     */
    public static final String[] inputs = { D_SUB1, D_SUB2, S_VIDEO, HDMI,
            COMPOSITE_VIDEO, COMPONENT_VIDEO };

    /**
     * @see AcerP5403 before using this constructor.
     * 
     * @param channel
     *            channel that is used for interaction
     * @param pollingPeriode
     *            polling period in milliseconds
     * @throws IOException
     */
    public AcerP5403(ByteChannel channel, long pollingPeriode) throws IOException {
        // Only stateProperties is set here; the fixed answer keys and the power, mute, input and
        // aspect fields are left as they are, so requestProperty fills in the keys on first use.
        super(channel, pollingPeriode);

        stateProperties = new String[] { "Power", "Input" };
        // Sorting turns {Power, Input} into {Input, Power}.
        Arrays.sort(stateProperties);
    }

    /**
     * The constructor for the AcerP5403 Projector{@link #AcerP5403(ByteChannel, long)}
     * 
     * @param host
     * @param port
     * @param reconnectTrys
     * @param reconnectDelay
     * @param pollingPeriode
     * @throws IOException
     */
    public AcerP5403(String host, int port, int reconnectTrys, long reconnectDelay, long pollingPeriode)
            throws IOException {
        // Unlike the channel constructor, this one also sets the initial field values and the
        // answer keys.
        super(host, port, reconnectTrys, reconnectDelay, pollingPeriode);

        stateProperties = new String[] { "Power", "Input" };
        mute = "unknown";
        input = null;
        aspect = "unkown";
        // "init" matches none of "on", "off" or POWER_ON_2_OFF, so getApplicablePower offers
        // nothing until the first poll reads the lamp state.
        power = "init";

        /**
         * The values the variables have don't matter, they are only strings used as references
         */
        TWO_ANSWERS_EXPECTED = "TWO_ANSWERS_EXPECTED";
        // These are static and shared by all instances, so every constructor call reassigns them
        // with the same values.
        ONE_ANSWER_EXPECTED = "ONE_ANSWER_EXPECTED";

        /**
         * Now give the variables their coresponding customisationInfo
         */
        ONE_ANSWER_PROPERTIE = new HashMap<>();
        // gatherResponse only checks whether the key is present, so the " " value is never read in
        // this class.
        ONE_ANSWER_PROPERTIE.put(ONE_ANSWER_EXPECTED, " ");

        TWO_ANSWERS_PROPERTIE = new HashMap<>();
        TWO_ANSWERS_PROPERTIE.put(TWO_ANSWERS_EXPECTED, " ");

        Arrays.sort(stateProperties);
    }

    /**
     * The caller may wait up to 90000 ms, i.e. 90 s, for initialization.
     */
    @Override
    @MethodTimeout(90000)
    public void waitForInitialization() {
        super.waitForInitialization();
    }

    @Override
    protected Pair<String[], List<Exception>> poll() {
        // Only the lamp state is polled, so "Power" is the only event name that can be reported.
        ArrayList<String> event = new ArrayList<String>();
        ArrayList<Exception> exception = new ArrayList<Exception>();

        /**
         * Check, the validity of the asked value within the requestProperty()
         * function, if the answer was valid, there would also be answered a
         * general_command that only returns null if it wasn't a valid answer
         */
        try {
            // The lamp answer is requested as two chunks, which requestProperty reduces to the
            // value part, e.g. "Lamp 1"; null means no usable answer.
            String lampState = requestProperty(LAMP_STATE_COMMAND);
            if (lampState != null) {
                /**
                 * This handles the on2off switching when the Projector is on,
                 * then it is turned off,then turned on immediately again. In
                 * that case, the use of the Projector needs to be postponed
                 * until the Projector reports it is actually off.
                 */
                if (power.equals(POWER_ON_2_OFF)) {
                    // setPower("off") sends the off command again and leaves power at
                    // POWER_ON_2_OFF. The checks below therefore still see the lock, and only a
                    // "Lamp 0" answer clears it to "off".
                    setPower("off");
                }

                /**
                 * This is needed to send events that intercept manual remote
                 * control
                 */
                if (lampState.startsWith(POWER_ON_SYMBOL) && !power.equals("on")
                        && !POWER_ON_2_OFF.equals(power)) {
                    // Excluding POWER_ON_2_OFF keeps a lamp that still reports 1 while shutting
                    // down from unlocking the "on" state.
                    power = "on";
                    event.add("Power");
                    LOGGER.info("Power state changed to \"on\"");
                } else if (lampState.startsWith(POWER_OFF_SYMBOL) && !power.equals("off")) {
                    power = "off";
                    event.add("Power");
                    LOGGER.info("Power state changed to \"off\"");
                }
            } else {
                LOGGER.debug("During poll(): received " + "message was null,this might be caused "
                        + "by package loss");
            }

            LOGGER.debug("SENDING TO PROJECTOR: " + LAMP_STATE_COMMAND
                    + " PROJECTOR ANSWERED: " + lampState + " Power intern state: "
                    + this.power);

        } catch (IOException e) {
            // Errors are collected and returned with the result rather than thrown, so one failed
            // poll does not end polling here.
            exception.add(e);
        } catch (ProjectorException e) {
            exception.add(e);
        }

        if (event.size() == 0) {
            // A null event array means no state changed during this poll.
            return new Pair<String[], List<Exception>>(null, exception);
        } else {
            return new Pair<String[], List<Exception>>(
                    event.toArray(new String[event.size()]), exception);
        }
    }

    // send a command and receive the answer
    /**
     * This function takes a command and returns the answer of the Projector to
     * this command
     * 
     * This valid commands must be collected from the documentation of the Acer
     * P5403 for X000D0 interface.
     * 
     * @param property
     *            command to be sent to the Projector to evaluate its reaction
     * 
     * @return Projectors reaction to the given command
     * @throws IOException
     * @throws ProjectorException
     */
    private String requestProperty(String property) throws IOException, ProjectorException {
        String answer = "";

        /**
         * TWO_ANSWERS_EXPECTED, ONE_ANSWER_EXPECTED and their coresponding
         * customisationInfos are initialised here if no constructor has set
         * them up yet
         */
        if (ONE_ANSWER_PROPERTIE == null
                || TWO_ANSWERS_PROPERTIE == null) {

            TWO_ANSWERS_EXPECTED = "TWO_ANSWERS_EXPECTED";
            ONE_ANSWER_EXPECTED = "ONE_ANSWER_EXPECTED";

            ONE_ANSWER_PROPERTIE = new HashMap<String, Object>();
            ONE_ANSWER_PROPERTIE.put(ONE_ANSWER_EXPECTED, " ");

            TWO_ANSWERS_PROPERTIE = new HashMap<String, Object>();
            TWO_ANSWERS_PROPERTIE.put(TWO_ANSWERS_EXPECTED, " ");
        }

        /**
         * This for loop is used to poll the console of the Projector until it
         * answers with a valid answer to the given command. If no answer is
         * valid after maxRedoTrys questions, The projector is in a Invalid
         * state, never reacting to questions
         */
        for (int i = 0; i < maxRedoTrys; i++) {

            /**
             * The Projector answers two Strings to the command:
             * VALID_GENERAL_COMMAND or INVALID_GENERAL_COMMAND and a String
             * depending on the command that was given
             */
            String answer2 = sendMessage(property + "\r", defaultEncoding,
                    TWO_ANSWERS_PROPERTIE);

            LOGGER.debug("Projector answered: \"" + answer2 + "\" for property command: "
                    + property);

            /**
             * Check if the answer was valid, analyseAnswer returns the real
             * command value
             */
            answer = analyseAnswer(answer2);
            // A null from analyseAnswer means the acknowledgement was not "*000" or the value
            // chunk was missing.
            if (answer == null) {
                LOGGER.warn("Projector answered: null for property command: " + property);
                continue;
            }
            return answer;
        }
        return null;
    }

    /**
     * This function analyses the String that the Projector returns to the
     * request and returns the value the was asked for
     * 
     * @param answer
     * @return the value that was asked for but not the command that was sent
     */
    private static String analyseAnswer(String answer) {

        // This splits on carriage return. If the combined response is "*000\rLamp 1", the parts
        // are ["*000", "Lamp 1"] and "Lamp 1" is returned.
        String[] splitAnswer = answer.split(new String(new byte[] { (byte) '\r' }));
        // A "*001" response has no second chunk (see gatherTwoResponsesUntil), so it fails both
        // tests and yields null.
        if (splitAnswer.length < 2 || !splitAnswer[0].startsWith(VALID_GENERAL_COMMAND)) {
            return null;
        }

        return splitAnswer[1];
    }

    /**
     * This function is used by the setter functions to generate a valid message
     * with the console protocol syntax, send it to the Projector and check, if
     * the answer the Projector has given was valid
     * 
     * @param property
     *            property that should be changed
     * @param value
     *            new value of the property
     * @param delay
     *            not used
     * @throws IOException
     * @throws ProjectorException
     */
    private void sendSetter(String property, String value, long delay) throws IOException,
            ProjectorException {

        // The delay argument is never read. Retries follow each other directly, up to maxRedoTrys
        // times.
        for (int i = 0; i < maxRedoTrys; i++) {

            String answer = sendMessage(property + value + "\r", defaultEncoding,
                    ONE_ANSWER_PROPERTIE);

            // "*000" ends the retries, while "*001" throws at once without retrying, because a
            // rejected command is not repeated.
            if (answer.startsWith(VALID_GENERAL_COMMAND)) {
                return;
            } else if (answer.startsWith(INVALID_GENERAL_COMMAND)) {
                throw new ProjectorException("Projector answered with \"invalid command\" ! "
                        + "The Command \"" + property + " "
                        + value + "\" probably was not executed.", null, null);
            } else {
                // Receiving null answer or something else than the answer
                // expected
                LOGGER.debug("No valid answer for property: " + property + " value: " + value
                        + "in iteration: " + (i + 1));
            }
        }
        throw new ProjectorException("Projector gave no valid answer! " + "The Command \""
                + property + " " + value + "\" probably was not executed.", null, null);
    }

    /**
     * Read the inputStream process it according to the protocol and return a
     * byte array containing the response.
     * 
     * unlike the original function from abstractProjector this function is able
     * to handle two answers that projector gives on a command So it enables to
     * send "* 0 Lamp ?" and receive "*000 \r \r * 0 Lamp ?\r Lamp 1" which
     * indicates that the given command was valid and the Projector lamp is on
     * 
     * This function is specific to the needs of a certain Projector
     * 
     * @return response from the Projector
     * @throws IOException
     */
    @Override
    protected byte[] gatherResponse(Map<String, Object> customisationInfo)
            throws IOException {
        /**
         * if there was only one answer expected, the original function can
         * handle this
         */
        if (customisationInfo.containsKey(ONE_ANSWER_EXPECTED)) {
            // The ONE key is checked first, so a map holding both keys reads a single chunk.
            return gatherResponseUntil(new byte[] { (byte) '\r' });
        }
        /**
         * if there were two answers expected, this function handles this.
         */
        else if (customisationInfo.containsKey(TWO_ANSWERS_EXPECTED)) {
            return gatherTwoResponsesUntil(new byte[] { (byte) '\r' });
        } else {
            LOGGER.warn("Callled sendMessage with no suitable customisationInfo: "
                    + customisationInfo + "\nNow \"gatherResponseUntil(new byte[] { (byte) " +
                            "'\r' })\" will be returned");
            // The fallback reads one '\r'-terminated chunk, the same as ONE_ANSWER_EXPECTED.
            return gatherResponseUntil(new byte[] { (byte) '\r' });
        }
    }

    /**
     * reads the input until one of the delimiters is found at the very end.
     * 
     * unlike the original function (see gatherResponseUntil in
     * abstacttepojector) this function is able to handle two answers that
     * projector gives on a comand example: "* 0 Lamp ?" -->
     * "*000 \r \r * 0 Lamp ?\r Lamp 1" indicates that the given command was
     * valid and the Projector lamp is on
     * 
     * @param end_of_response
     * 
     * @return received message
     * @throws IOException
     */
    protected byte[] gatherTwoResponsesUntil(byte[] end_of_response) throws IOException {

        // The first chunk is the acknowledgement; a second chunk is read only when it is not
        // "*001".
        byte[] commandAnswer = gatherResponseUntil(end_of_response);
        if (!new String(commandAnswer).startsWith(INVALID_GENERAL_COMMAND)) {
            byte[] commandValue = gatherResponseUntil(end_of_response);
            // The chunks are joined with nothing inserted between them, because analyseAnswer
            // splits the joined bytes on '\r'.
            byte[] response = new byte[commandAnswer.length + commandValue.length];
            System.arraycopy(commandAnswer, 0, response, 0, commandAnswer.length);
            System.arraycopy(commandValue, 0, response, commandAnswer.length, commandValue.length);
            return response;
        } else
            return commandAnswer;
    }

    @Override
    public Tree[] getApplicableFunctions() {

        ArrayList<Pair<String, Object>> applicableFunctions = new ArrayList<Pair<String, Object>>();
        ArrayList<Tree> applicableFunctionsTreeList = new ArrayList<Tree>();

        if (!getApplicablePower().equals(new String[] {})) {
            for (Object s : getApplicablePower()) {
                applicableFunctions.add(new Pair<String, Object>("setPower", s.toString()));
            }
        }
        if (!getApplicableInput().equals(new String[] {})) {
            for (Object s : getApplicableInput()) {
                applicableFunctions.add(new Pair<String, Object>("setInput", s.toString()));
            }
        }
        if (!getApplicableAspect().equals(new String[] {})) {
            for (Object s : getApplicableAspect()) {
                applicableFunctions.add(new Pair<String, Object>("setAspect", s.toString()));
            }
        }
        // Resync and mute take no argument and are offered only while power is exactly "on", not
        // during POWER_ON_2_OFF.
        if ("on".equals(this.power)) {
            applicableFunctionsTreeList.add(new InnerNode(new LeafNode("resync")));
            applicableFunctionsTreeList.add(new InnerNode(new LeafNode("mute")));
        }

        for (Pair<String, Object> function : applicableFunctions) {
            // Each entry becomes an inner node that pairs the setter name with its argument, e.g.
            // (setInput hdmi).
            applicableFunctionsTreeList.add(new InnerNode(new LeafNode(function.getFirst()), Tree
                    .fromObject(function.getSecond())));
        }
        return applicableFunctionsTreeList.toArray(new Tree[applicableFunctions.size()]);
    }

    @Override
    public void resync() throws IOException, ProjectorException {
        sendSetter(GENERAL_COMMAND, RESYNC, retryDelay);
    }

    @Override
    public void mute() throws IOException, ProjectorException {
        sendSetter(GENERAL_COMMAND, MUTE, retryDelay);
    }

    @Override
    @Attributes("human-invocable=1")
    public void setPower(@P("power") String power) throws ProjectorException,
            IOException {

        if (power.equals("on")) {
            // Polling pauses so that poll does not query the lamp while the power-on command is in
            // flight. It resumes after 15000 ms, i.e. 15 s.
            stopPolling();
            try {
                sendSetter(GENERAL_COMMAND, POWER_ON, retryDelay);
                // Switching on during the off lock clears the lock at once. Otherwise the "on" state
                // comes from the next poll that reads "Lamp 1".
                if (POWER_ON_2_OFF.equals(this.power)) {
                    this.power = "on";
                    LOGGER.info("Power state changed to \"on\"");
                }
            } finally {
                startDelayedPolling(15000);
            }
        } else if (power.equals("off")) {
            sendSetter(GENERAL_COMMAND, POWER_OFF, retryDelay);
            // This sets the lock instead of "off". The fired event therefore reports
            // POWER_ON_2_OFF until a poll reads "Lamp 0".
            this.power = POWER_ON_2_OFF;
            fireEvent(new ProjectorEvent(new String[] { "Power" },
                    ProjectorEvent.ProjectorEventType.ProjectorEvent, System.currentTimeMillis(),
                    getPower(), getMute(), getInput(), getAspect()));
        }

        // Any value other than "on" or "off" sends nothing and leaves the state unchanged.
        LOGGER.trace("POWER set.");
    }

    @Override
    public String getPower() {
        return this.power;
    }

    @Override
    public String[] getPowers() {
        // Every state except exactly "on", including "init" and POWER_ON_2_OFF, offers "on".
        if (this.power.equals("on")) {
            return new String[] { "off" };
        } else {
            return new String[] { "on" };
        }
    }

    @Override
    @Attributes("human-invocable=1")
    public void setMute(@P("mute") String mute) throws ProjectorException,
            IOException {
        /**
         * There is no way to check, if the mute was successfully setted, the
         * Projector just answers the command and that's all
         */
        sendSetter(GENERAL_COMMAND, MUTE, retryDelay);
        LOGGER.trace("MUTE set.");

        startPolling();
    }

    @Override
    public String getMute() {
        // The mute state cannot be read back, so it is always reported as unknown.
        return "unknown";
    }

    @Override
    public String[] getMutes() {
        return new String[] { "unknown" };
    }

    @Override
    @Attributes("human-invocable=1")
    public void setInput(@P("input") String input) throws ProjectorException,
            IOException {

        if (input.equals(D_SUB1)) {
            /**
             * INFO There is no way to check, if the input was successfully set,
             * the Projector just answers the command and that's all
             */
            sendSetter(GENERAL_COMMAND, INPUT_D_SUB1, retryDelay);
            LOGGER.debug("INPUT set to D-sub 1.");
        } else if (input.equals(D_SUB2)) {
            sendSetter(GENERAL_COMMAND, INPUT_D_SUB2, retryDelay);
            LOGGER.debug("INPUT set to D-sub 2.");

        } else if (input.equals(HDMI)) {
            sendSetter(GENERAL_COMMAND, INPUT_HDMI, retryDelay);
            LOGGER.debug("INPUT set to HDMI.");

        } else if (input.equals(S_VIDEO)) {
            sendSetter(GENERAL_COMMAND, INPUT_S_VIDEO, retryDelay);
            LOGGER.debug("INPUT set to S-Video.");

        } else if (input.equals(COMPONENT_VIDEO)) {
            sendSetter(GENERAL_COMMAND, INPUT_COMPONENT_VIDEO, retryDelay);
            LOGGER.debug("INPUT set to Component Video.");

        } else if (input.equals(COMPOSITE_VIDEO)) {
            sendSetter(GENERAL_COMMAND, INPUT_COMPOSITE_VIDEO, retryDelay);
            LOGGER.debug("INPUT set to Composite Video.");
        } else {
            // An unknown input name sends no command and throws nothing; it is only logged.
            LOGGER.error("setInput() method was called with argument: \"" + input + " \""
                    + " and no input was set.");
            startPolling();
            return;
        }
        this.input = input;
    }

    @Override
    public String getInput() {
        return this.input;
    }

    @Override
    public String[] getInputs() {
        // This returns the shared static array itself, not a copy.
        return this.inputs;
    }

    @Override
    public void setAspect(@P("aspect") String aspect) throws ProjectorException,
            IOException {

        // Values other than "4:3" and "16:9" are ignored without a command or an error.
        if (aspect.equals("4:3")) {
            sendSetter(GENERAL_COMMAND, ASPECT_4_3, retryDelay);
            LOGGER.info("Set Aspect to 4:3");
        } else if (aspect.equals("16:9")) {
            sendSetter(GENERAL_COMMAND, ASPECT_16_9, retryDelay);
            LOGGER.info("Set Aspect to 16:9");
        }
    }

    @Override
    public String getAspect() {
        // The aspect cannot be read from this projector, so a placeholder is returned.
        return " ";
    }

    @Override
    public String[] getAspects() {
        return new String[] {};
    }

    @Override
    protected Pair<Boolean, String> isLogicalException(byte[] message, byte[] answere,
            Map<String, Object> customisationInfo) {

        String answer = new String(answere);

        /*
         * At first checks if the message is an invalid command
         */
        if (answer.startsWith("*001")) {
            return new Pair<Boolean, String>(new Boolean(true), answer);
        } else {
            return new Pair<Boolean, String>(new Boolean(false), null);
        }
    }

    @Override
    /**
     * The power commands that are known for this projector
     */
    protected String[] getApplicablePower() {

        // During POWER_ON_2_OFF only "off" is offered, so "on" cannot be requested until the
        // projector reports that it is off.
        if ("on".equals(this.power) || POWER_ON_2_OFF.equals(this.power)) {
            /**
             * POWER_ON_2_OFF locks the on Modus until the Projector reports
             * that it is off
             */
            return new String[] { "off" };
        } else if ("off".equals(this.power)) {
            return new String[] { "on" };
        } else {
            // States such as "init" offer no power command.
            return new String[] {};
        }
    }

    @Override
    /**
     * The mute commands that are known for this projector
     */
    protected String[] getApplicableMute() {
        return new String[] {};
    }

    @Override
    /**
     * The aspect commands that are known for this projector
     */
    protected String[] getApplicableAspect() {
        if ("on".equals(this.power)) {
            return new String[] { "4:3",
                    "16:9" };
        } else {
            return new String[] {};
        }
    }

    @Override
    /**
     * The input commands that are known for this projector
     */
    protected String[] getApplicableInput() {
        // Inputs are offered only while power is exactly "on".
        if ("on".equals(this.power)) {
            return inputs;
        } else {
            return new String[] {};
        }
    }
}
