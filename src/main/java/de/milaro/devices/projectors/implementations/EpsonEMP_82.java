/*
 * Controls an Epson projector over a byte channel with a line-based text protocol. Commands go out
 * as "PROPERTY VALUE\r" and queries as "PROPERTY?\r"; each answer is read up to a ':' prompt and
 * must have a '\r' just before it. Each setter turns a readable value such as "blue" into the
 * projector's symbol, sends it, and most then call startPolling. poll queries power first and
 * queries the other properties only while power is "on". It maps the symbols back to readable
 * values, caches them in fields and returns the names of the properties that changed. The getters
 * and the getApplicable methods read those cached fields, so what they return depends on the last
 * poll.
 */
package de.milaro.devices.projectors.implementations;

import de.milaro.core.base.abstracttree.InnerNode;
import de.milaro.core.base.abstracttree.LeafNode;
import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.base.annotation.Attributes;
import de.milaro.core.base.annotation.P;
import de.milaro.core.base.annotation.timeout.MethodTimeout;
import de.milaro.core.base.type.Pair;
import de.milaro.devices.projectors.AbstractProjector;
import de.milaro.devices.projectors.Projector;

import java.io.IOException;
import java.nio.channels.ByteChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Builds on AbstractProjector; poll fills the inherited power, input, mute and aspect fields
 * together with the eight cached fields declared in this class.
 */
public class EpsonEMP_82 extends AbstractProjector implements IEpsonEMP_82{
    private static final Logger LOGGER = LogManager.getLogger(AbstractProjector.class);

    /**
     * Property keywords sent on the wire. sendCommand and sendGetter upper-case them before
     * sending, but sendGetter checks the answer prefix against the keyword exactly as written, so
     * each keyword must stay upper case for that check to match.
     */
    private static final String POWER = "PWR";
    private static final String INPUT = "SOURCE";
    private static final String MUTE = "MUTE";
    private static final String MUTESCREEN = "MSEL";
    private static final String AUTOKEYSTONE = "AUTOKEYSTONE";
    private static final String ASPECT = "ASPECT";
    private static final String COLORMODE = "CMODE";
    private static final String LAMPAGE = "LAMP";
    private static final String LUMINANCE = "LUMINANCE";
    private static final String FREEZE = "FREEZE";
    private static final String HREVERSE = "HREVERSE";
    private static final String VREVERSE = "VREVERSE";
    private static final String KEY = "KEY";
    private static final String VOLUME= "VOL";
    private static final String BRIGHTNESS = "BRIGHT";
    private static final String CONSTRAST = "CONTRAST";
    private static final String COLOR = "TINT";
    private static final String VKEYSTONE = "VKEYSTONE";

    /**
     * Wire symbols. Power is set with the words ON/OFF but read back as "01"/"00". Each input has
     * three read symbols and poll accepts any of them, while setInput sends only the first one.
     */
    private static final String POWERON_SYMBOL = "01";
    private static final String POWERON_STRING = "ON";
    private static final String POWEROFF_STRING = "OFF";
    private static final String POWEROFF_SYMBOL = "00";
    private static final String INPUT1_SYMBOL1 = "10";
    private static final String INPUT1_SYMBOL2 = "11";
    private static final String INPUT1_SYMBOL3 = "14";
    private static final String INPUT2_SYMBOL1 = "20";
    private static final String INPUT2_SYMBOL2 = "21";
    private static final String INPUT2_SYMBOL3 = "24";
    private static final String INPUTVIDEO_SYMBOL1 = "40";
    private static final String INPUTVIDEO_SYMBOL2 = "41";
    private static final String INPUTVIDEO_SYMBOL3 = "42";
    private static final String MUTESCREEN_BLACK_SYMBOL = "00";
    private static final String MUTESCREEN_BLUE_SYMBOL = "01";
    private static final String MUTESCREEN_MMIS_SYMBOL = "02";
    private static final String AUTOKEYSTONE_ON_SYMBOL = "ON";
    private static final String AUTOKEYSTONE_OFF_SYMBOL = "OFF";
    private static final String ASPECT_4_3_SYMBOL = "10";
    private static final String ASPECT_16_9_SYMBOL = "20";
    private static final String COLORMODE_sRGB_SYMBOL = "01";
    private static final String COLORMODE_PRESENTATION_SYMBOL = "04";
    private static final String COLORMODE_THEATER_SYMBOL = "05";
    private static final String COLORMODE_GAME_SYMBOL = "06";
    private static final String COLORMODE_SPORTS_SYMBOL = "08";
    private static final String COLORMODE_BLACKBOARD_SYMBOL = "11";
    private static final String COLORMODE_PHOTO_SYMBOL = "14";
    private static final String LUMINANCE_HIGH_SYMBOL = "00";
    private static final String LUMINANCE_LOW_SYMBOL = "01";
    private static final String FREEZE_ON_SYMBOL = "ON";
    private static final String FREEZE_OFF_SYMBOL = "OFF";
    private static final String VREVERSE_ON_SYMBOL = "ON";
    private static final String VREVERSE_OFF_SYMBOL = "OFF";
    private static final String HREVERSE_ON_SYMBOL = "ON";
    private static final String HREVERSE_OFF_SYMBOL = "OFF";
    /**
     * Key code that setAutoSetup sends with the KEY command.
     */
    private static final String KEY_AUTOSETUP = "4A";
    /**
     * Volume, brightness, contrast, color and vertical keystone share the same three step symbols.
     * The aliases give each setter its own name for the same "INC", "DEC" and "INIT" strings.
     */
    private static final String VOLUME_INC_SYMBOL = "INC";
    private static final String BRIGHTNESS_INC_SYMBOL = VOLUME_INC_SYMBOL;
    private static final String CONSTRAST_INC_SYMBOL = VOLUME_INC_SYMBOL;
    private static final String COLOR_INC_SYMBOL = VOLUME_INC_SYMBOL;
    private static final String VKEYSTONE_INC_SYMBOL = VOLUME_INC_SYMBOL;
    private static final String VOLUME_DEC_SYMBOL = "DEC";
    private static final String BRIGHTNESS_DEC_SYMBOL = VOLUME_DEC_SYMBOL;
    private static final String CONSTRAST_DEC_SYMBOL = VOLUME_DEC_SYMBOL;
    private static final String COLOR_DEC_SYMBOL = VOLUME_DEC_SYMBOL;
    private static final String VKEYSTONE_DEC_SYMBOL = VOLUME_DEC_SYMBOL;
    private static final String VOLUME_INIT_SYMBOL = "INIT";
    private static final String BRIGHTNESS_INIT_SYMBOL = VOLUME_INIT_SYMBOL;
    private static final String CONSTRAST_INIT_SYMBOL = VOLUME_INIT_SYMBOL;
    private static final String COLOR_INIT_SYMBOL = VOLUME_INIT_SYMBOL;
    private static final String VKEYSTONE_INIT_SYMBOL = VOLUME_INIT_SYMBOL;

    /**
     * Property names for the extra state. poll adds them to its event list, the constructors put
     * them in stateProperties, and getApplicableFunctions prefixes them with "set" to form command
     * names such as "setMuteScreen".
     */
    public static String MUTESCREEN_STATE= "MuteScreen";
    public static String AUTOKEYSTONE_STATE= "AutoKeyStone";
    public static String COLORMODE_STATE = "ColorMode";
    public static String LAMPAGE_STATE = "LampAge";
    public static String LUMINANCE_STATE = "Luminance";
    public static String FREEZE_STATE = "Freeze";
    public static String VREVERSE_STATE = "VReverse";
    public static String HREVERSE_STATE = "HReverse";
    public static String AUTOSETUP_STATE = "AutoSetup";
    public static String VOLUME_STATE = "Volume";
    public static String BRIGHTNESS_STATE = "Brightness";
    public static String CONSTRAST_STATE = "Contrast";
    public static String COLOR_STATE = "Color";
    public static String VKEYSTONE_STATE = "VKeystone";

    /**
     * Readable values used on the caller's side. Setters compare their argument against these, and
     * poll stores them when it recognises a symbol. Several properties share "on"/"off", and the
     * step properties share "increment", "decrement" and "initialise".
     */
    public static String POWER_IDLE = "IDLE";
    public static String INPUT1 = "input1";
    public static String INPUT2 = "input2";
    public static String INPUTVIDEO = "video";
    public static String MUTESCREEN_BLACK = "black";
    public static String MUTESCREEN_BLUE = "blue";
    public static String MUTESCREEN_MMIS = "mmis";
    public static String AUTOKEYSTONE_ON = "on";
    public static String AUTOKEYSTONE_OFF = "off";
    public static String COLORMODE_sRGB = "sRGB";
    public static String COLORMODE_PRESENTATION = "presentation";
    public static String COLORMODE_THEATER ="theater";
    public static String COLORMODE_GAME="game";
    public static String COLORMODE_SPORTS="sports";
    public static String COLORMODE_BLACKBOARD="black board";
    public static String COLORMODE_PHOTO="photo";
    public static String LUMINANCE_HIGH = "high";
    public static String LUMINANCE_LOW = "low";
    public static String FREEZE_ON = "on";
    public static String FREEZE_OFF = "off";
    private static final String VREVERSE_ON = "on";
    private static final String VREVERSE_OFF = "off";
    private static final String HREVERSE_ON = "on";
    private static final String HREVERSE_OFF = "off";
    private static final String VOLUME_INC = "increment";
    private static final String BRIGHTNESS_INC = "increment";
    private static final String CONSTRAST_INC = "increment";
    private static final String COLOR_INC = "increment";
    private static final String VKEYSTONE_INC = "increment";
    private static final String VOLUME_DEC = "decrement";
    private static final String BRIGHTNESS_DEC = "decrement";
    private static final String CONSTRAST_DEC = "decrement";
    private static final String COLOR_DEC = "decrement";
    private static final String VKEYSTONE_DEC = "decrement";
    private static final String VOLUME_INIT = "initialise";
    private static final String BRIGHTNESS_INIT = "initialise";
    private static final String CONSTRAST_INIT = "initialise";
    private static final String COLOR_INIT = "initialise";
    private static final String VKEYSTONE_INIT = "initialise";


    /**
     * Lists of readable values per property. getApplicableInput and getApplicableMute return
     * inputs and mutes directly while power is on.
     */
    public static final String[] aspects = new String[]{"4:3","16:9"};
    public static final String[] powers = new String[]{"on","off",POWER_IDLE};
    public static final String[] mutes = new String[]{"on","off"};
    public static final String[] inputs = new String[]{INPUT1,INPUT2,INPUTVIDEO};
    public static final String[] COLORMODES = new String[]{COLORMODE_BLACKBOARD,COLORMODE_GAME,COLORMODE_PHOTO,COLORMODE_PRESENTATION,COLORMODE_SPORTS,COLORMODE_sRGB,COLORMODE_THEATER};
    public static final String[] MUTESCREENS = new String[]{MUTESCREEN_BLACK,MUTESCREEN_BLUE,MUTESCREEN_MMIS};
    public static final String[] LUMINANCES = new String[]{LUMINANCE_HIGH,LUMINANCE_LOW};
    public static final String[] FREEZES = new String[]{FREEZE_ON,FREEZE_OFF};
    public static final String[] HREVERSES = new String[]{HREVERSE_ON,HREVERSE_OFF};
    public static final String[] VREVERSES = new String[]{VREVERSE_ON,VREVERSE_OFF};
    public static final String[] VOLUMES = new String[]{VOLUME_DEC,VOLUME_INC,VOLUME_INIT};
    public static final String[] BRIGHTNESSES = new String[]{BRIGHTNESS_DEC,BRIGHTNESS_INC,BRIGHTNESS_INIT};
    public static final String[] CONSTRASTS = new String[]{CONSTRAST_DEC,CONSTRAST_INC,CONSTRAST_INIT};
    public static final String[] COLORS = new String[]{COLOR_DEC,COLOR_INC,COLOR_INIT};
    public static final String[] VKEYSTONES = new String[]{VKEYSTONE_DEC,VKEYSTONE_INC,VKEYSTONE_INIT};

    /**
     * UTF-8 is used to encode outgoing commands and to turn an unexpected answer into the byte
     * payload of a ProjectorException.
     */
    private static Charset defaultEncoding = Charset.forName("UTF-8");
    /**
     * Values cached by poll. null means the value is unknown: power is not "on", or the last query
     * for that property failed.
     */
    private String muteScreen;
    private String autoKeyStone;
    private String colorMode;
    /**
     * Lamp hours as parsed from the LAMP answer; it is a Long so that it can be null like the
     * string fields.
     */
    private Long lampAge;
    private String luminance;
    private String freeze;
    private String hreverse;
    private String vreverse;


    /**
     * Wraps an already open channel. stateProperties names the twelve polled properties. The step
     * properties (volume, brightness, contrast, color, vertical keystone) are left out because
     * poll never reads them.
     */
    public EpsonEMP_82(ByteChannel channel, long pollingPeriode) throws IOException {
        super(channel, pollingPeriode);
        // Arrays.sort uses String natural order, which compares code points. So "Aspect" sorts
        // before "AutoKeyStone" ('s' < 'u'), and "VReverse" ends the array. The other constructor
        // builds the same list and must stay in step with this one.
        this.stateProperties = new String[]{"Power","Mute","Aspect","Input", MUTESCREEN_STATE,AUTOKEYSTONE_STATE,COLORMODE_STATE,LAMPAGE_STATE,LUMINANCE_STATE,FREEZE_STATE,VREVERSE_STATE,HREVERSE_STATE};
        Arrays.sort(this.stateProperties);
    }

    /**
     * Connects by host and port; the reconnect count, reconnect delay and polling period are
     * handed to the base constructor unchanged.
     */
    public EpsonEMP_82(String host, int port, int reconnectTrys, long reconnectDelay, long pollingPeriode) throws IOException, Projector.ProjectorException {
        super(host, port, reconnectTrys, reconnectDelay, pollingPeriode);
        this.stateProperties = new String[]{"Power","Mute","Aspect","Input", MUTESCREEN_STATE,AUTOKEYSTONE_STATE,COLORMODE_STATE,LAMPAGE_STATE,LUMINANCE_STATE,FREEZE_STATE,VREVERSE_STATE,HREVERSE_STATE};
        Arrays.sort(this.stateProperties);
    }

    /**
     * Only delegates to the base class; what this override adds is the MethodTimeout(60000)
     * annotation.
     */
    @Override
    @MethodTimeout(60000)
    public void waitForInitialization() {
        super.waitForInitialization();
    }

    /**
     * Reads bytes up to and including byte 58, which is ':'. For example, the bytes of "PWR=01\r:"
     * (8 bytes) come back as the 6 bytes of "PWR=01", with the trailing '\r' and ':' cut off. A
     * bare ':' is treated as an empty answer.
     */
    @Override
    protected byte[] gatherResponse(Map<String, Object> customisationInfo) throws IOException {
        //read of the channel until we read a ':'
        byte[] answere = gatherResponseUntil(new byte[]{58});
        //one read byte means no answere -> return empty array
        if(answere.length == 1){
            // A single byte can only be the ':' prompt itself, which is what a command with no
            // reply produces. The empty array lets callers tell "no payload" apart from a real
            // answer.
            return new byte[0];
        }

        //the answere has to end with "\r:", otherwise the protocol is damaged
        if(answere[answere.length-2] != 13){
            // Byte 13 is '\r'. Without it just before the ':', the framing is considered broken
            // and the read fails with an IOException instead of returning a partial answer.
            throw new IOException("EpsonEMP 82: projector does not send a proper answere(not ended by \\r:)");
        }

        //return really read bytes, not the ':' and '\r' at the end
        return Arrays.copyOfRange(answere,0,answere.length-2);
    }

    /**
     * Flags the literal reply "ERR" as a logical error. Upper-casing first means "err" counts too.
     * The bytes are decoded with the platform default charset, not with defaultEncoding. Every
     * other answer yields false with a null message.
     */
    @Override
    protected Pair<Boolean, String> isLogicalException(byte[] message, byte[] answere, Map<String, Object> customisationInfo) {
        // Only the exact three-letter answer matches; an answer that merely contains ERR, such as
        // "PWR=ERR", is not flagged here.
        if(new String(answere).toUpperCase().equals("ERR")){
            return new Pair<>(new Boolean(true),"the Projector returned and ERR");
        }
        return new Pair<>(new Boolean(false),null);
    }

    /**
     * Builds "PROPERTY VALUE\r" with both parts upper-cased. For example, setColorMode("black
     * board") maps to symbol "11" and sends "CMODE 11\r". An unmapped value such as "abc" goes out
     * as "ABC". Whatever sendMessage returns is discarded, and null is passed as customisation
     * info.
     */
    private void sendCommand(String property, String value) throws IOException, ProjectorException {
        sendMessage(property.toUpperCase() + " " + value.toUpperCase() + "\r", defaultEncoding, null);
    }

    /**
     * Sends "PROPERTY?\r" and expects "PROPERTY=value". For example, sendGetter("PWR") turns
     * "PWR=01" into "01" by cutting off the property length plus one for the '='. An answer for
     * any other property, such as "SOURCE=10", raises a ProjectorException that carries the raw
     * answer bytes.
     */
    private String sendGetter(String property) throws IOException, ProjectorException {
        String answere = sendMessage(property.toUpperCase() + "?\r", defaultEncoding, null);
        // The prefix check is case-sensitive and uses the property as passed, not the upper-cased
        // form that was sent.
        if(!answere.startsWith(property + "=")){
            throw new ProjectorException("EpsonEMP 82: projector send an other property than requested!\n requested was "+property+" gotten: "+answere,null, answere.getBytes(defaultEncoding));
        }

        return answere.substring(property.length()+1);
    }

    /**
     * While the cached power is "on", adds one fixed-argument set command per allowed value of
     * every extra property to the base list. It also appends a separate setAutoSetup entry. In any
     * other power state, including null or IDLE, only the base functions are returned.
     */
    @Override
    public Tree[] getApplicableFunctions(){
        ArrayList<Pair<String,Object>> additionalCommands = new ArrayList<>();

        // Pairs are collected in this order and handed to addAdditionalFunctions in the same
        // order. Volume, brightness, contrast, color and vertical keystone are offered with
        // increment, decrement and initialise.
        if("on".equals(power)) {
            additionalCommands.add(new Pair<String, Object>("set" + MUTESCREEN_STATE, MUTESCREEN_BLACK));
            additionalCommands.add(new Pair<String, Object>("set" + MUTESCREEN_STATE, MUTESCREEN_BLUE));
            additionalCommands.add(new Pair<String, Object>("set" + MUTESCREEN_STATE, MUTESCREEN_MMIS));

            additionalCommands.add(new Pair<String, Object>("set" + AUTOKEYSTONE_STATE, AUTOKEYSTONE_OFF));
            additionalCommands.add(new Pair<String, Object>("set" + AUTOKEYSTONE_STATE, AUTOKEYSTONE_ON));

            additionalCommands.add(new Pair<String, Object>("set" + COLORMODE_STATE, COLORMODE_BLACKBOARD));
            additionalCommands.add(new Pair<String, Object>("set" + COLORMODE_STATE, COLORMODE_GAME));
            additionalCommands.add(new Pair<String, Object>("set" + COLORMODE_STATE, COLORMODE_PHOTO));
            additionalCommands.add(new Pair<String, Object>("set" + COLORMODE_STATE, COLORMODE_PRESENTATION));
            additionalCommands.add(new Pair<String, Object>("set" + COLORMODE_STATE, COLORMODE_SPORTS));
            additionalCommands.add(new Pair<String, Object>("set" + COLORMODE_STATE, COLORMODE_sRGB));
            additionalCommands.add(new Pair<String, Object>("set" + COLORMODE_STATE, COLORMODE_THEATER));

            additionalCommands.add(new Pair<String, Object>("set" + LUMINANCE_STATE, LUMINANCE_HIGH));
            additionalCommands.add(new Pair<String, Object>("set" + LUMINANCE_STATE, LUMINANCE_LOW));

            additionalCommands.add(new Pair<String, Object>("set" + FREEZE_STATE, FREEZE_ON));
            additionalCommands.add(new Pair<String, Object>("set" + FREEZE_STATE, FREEZE_OFF));

            additionalCommands.add(new Pair<String, Object>("set" + HREVERSE_STATE, HREVERSE_OFF));
            additionalCommands.add(new Pair<String, Object>("set" + HREVERSE_STATE, HREVERSE_ON));

            additionalCommands.add(new Pair<String, Object>("set" + VREVERSE_STATE, VREVERSE_OFF));
            additionalCommands.add(new Pair<String, Object>("set" + VREVERSE_STATE, VREVERSE_ON));

            additionalCommands.add(new Pair<String, Object>("set" + VOLUME_STATE, VOLUME_INC));
            additionalCommands.add(new Pair<String, Object>("set" + VOLUME_STATE, VOLUME_DEC));
            additionalCommands.add(new Pair<String, Object>("set" + VOLUME_STATE, VOLUME_INIT));

            additionalCommands.add(new Pair<String, Object>("set" + BRIGHTNESS_STATE, BRIGHTNESS_INC));
            additionalCommands.add(new Pair<String, Object>("set" + BRIGHTNESS_STATE, BRIGHTNESS_DEC));
            additionalCommands.add(new Pair<String, Object>("set" + BRIGHTNESS_STATE, BRIGHTNESS_INIT));

            additionalCommands.add(new Pair<String, Object>("set" + CONSTRAST_STATE, CONSTRAST_INC));
            additionalCommands.add(new Pair<String, Object>("set" + CONSTRAST_STATE, CONSTRAST_DEC));
            additionalCommands.add(new Pair<String, Object>("set" + CONSTRAST_STATE, CONSTRAST_INIT));

            additionalCommands.add(new Pair<String, Object>("set" + COLOR_STATE, COLOR_INC));
            additionalCommands.add(new Pair<String, Object>("set" + COLOR_STATE, COLOR_DEC));
            additionalCommands.add(new Pair<String, Object>("set" + COLOR_STATE, COLOR_INIT));

            additionalCommands.add(new Pair<String, Object>("set" + VKEYSTONE_STATE, VKEYSTONE_INC));
            additionalCommands.add(new Pair<String, Object>("set" + VKEYSTONE_STATE, VKEYSTONE_DEC));
            additionalCommands.add(new Pair<String, Object>("set" + VKEYSTONE_STATE, VKEYSTONE_INIT));


        }

        // The base list is computed first, and the additional commands are merged into it by the
        // base helper.
        Tree[] applicable_funcs = super.addAdditionalFunctions(super.getApplicableFunctions(),additionalCommands);
        Tree[] applicable_return;

        // setAutoSetup takes no argument, so it does not fit the name/value pair form. It is added
        // as an inner node around a leaf with only the command name. For example, 5 merged trees
        // become 6, with autosetup at index 5.
        if("on".equals(power)) {
            applicable_return = Arrays.copyOf(applicable_funcs, applicable_funcs.length+1);
            applicable_return[applicable_funcs.length] = new InnerNode(new LeafNode("set"+ AUTOSETUP_STATE));
        }else{
            applicable_return = applicable_funcs;
        }
        return applicable_return;
    }

    @Override
    protected String[] getApplicableAspect() {
        // No aspect value is ever offered, in any power state; this matches poll, which never
        // reads the aspect back.
        return new String[0];
    }

    @Override
    protected String[] getApplicableInput() {
        // Input choices exist only while the projector is on; otherwise an empty array is
        // returned.
        if("on".equals(power))
            return inputs;
        else
            return new String[0];

    }

    @Override
    protected String[] getApplicableMute() {
        // Mute choices exist only while on; the values are the lower-case "on"/"off" that poll
        // produces after lower-casing the answer.
        if("on".equals(power))
            return mutes;
        else
            return new String[0];
    }

    @Override
    protected String[] getApplicablePower() {
        // Offers only the opposite of the cached power. When power is null or IDLE, "on" is
        // offered.
        if("on".equals(power))
        return new String[]{"off"};
        else
        return new String[]{"on"};
    }

    @Override
    protected Pair<String[],List<Exception>> poll() {
        ArrayList<String> event = new ArrayList<>();
        ArrayList<Exception> exception = new ArrayList<>();

        Object newValue;
        String temp;

        /*
         * poll the indicating variable first!
         */
        try {
            // Power is polled first because every later query and the whole clearing branch depend
            // on its result.
            temp = sendGetter(POWER);

            // "01" maps to on and "00" to off; any other answer, such as a warm-up or cool-down
            // code, becomes IDLE.
            if(temp.equals(POWERON_SYMBOL))
                newValue = "on";
            else if(temp.equals(POWEROFF_SYMBOL))
                newValue = "off";
            else
                newValue = POWER_IDLE;

            // An event is added only when the value differs from the cached one; repeated
            // identical answers stay silent.
            if(!newValue.equals(power)){
                event.add("Power");
                power = ((String)newValue);
            }
        } catch (IOException e) {
            exception.add(e);
            // A failed power query leaves power null, so the else branch below clears every
            // dependent field in this same poll.
            power = null;
        } catch (Projector.ProjectorException e) {
            exception.add(e);
            power = null;
        }

        // Input, mute and the extra properties are only queried while the projector reports "on".
        if("on".equals(power)) {
            try {
                temp = sendGetter(INPUT);
                // Any of the three symbols per input maps to one readable name; for example, "21"
                // gives input2. An unknown symbol such as "30" is stored as is, so the cached
                // input is not always one of the inputs values.
                if (temp.equals(INPUT1_SYMBOL1) || temp.equals(INPUT1_SYMBOL2) || temp.equals(INPUT1_SYMBOL3))
                    newValue = INPUT1;
                else if (temp.equals(INPUT2_SYMBOL1) || temp.equals(INPUT2_SYMBOL2) || temp.equals(INPUT2_SYMBOL3))
                    newValue = INPUT2;
                else if (temp.equals(INPUTVIDEO_SYMBOL1) || temp.equals(INPUTVIDEO_SYMBOL2) || temp.equals(INPUTVIDEO_SYMBOL3))
                    newValue = INPUTVIDEO;
                else
                    newValue = temp;

                if (!newValue.equals(input)) {
                    event.add("Input");
                    input = ((String) newValue);
                }
            } catch (IOException e) {
                exception.add(e);
                input = null;
            } catch (Projector.ProjectorException e) {
                exception.add(e);
                input = null;
            }

            try {
                // Mute has no symbol table. The answer is only lower-cased, so "ON" becomes "on"
                // and matches the mutes values.
                temp = sendGetter(MUTE).toLowerCase();

                if (!temp.equals(mute)) {
                    event.add("Mute");
                    mute = temp;
                }
            } catch (IOException e) {
                exception.add(e);
                mute = null;
            } catch (Projector.ProjectorException e) {
                exception.add(e);
                mute = null;
            }

            try {
                // Screen mute symbols "00", "01" and "02" map to black, blue and mmis; any other
                // answer is cached unchanged.
                temp = sendGetter(MUTESCREEN);

                if (temp.equals(MUTESCREEN_BLACK_SYMBOL))
                    newValue = MUTESCREEN_BLACK;
                else if (temp.equals(MUTESCREEN_BLUE_SYMBOL))
                    newValue = MUTESCREEN_BLUE;
                else if (temp.equals(MUTESCREEN_MMIS_SYMBOL))
                    newValue = MUTESCREEN_MMIS;
                else
                    newValue = temp;

                if (!newValue.equals(muteScreen)) {
                    event.add(MUTESCREEN_STATE);
                    muteScreen = (String) newValue;
                }
            } catch (IOException e) {
                exception.add(e);
                muteScreen = null;
            } catch (Projector.ProjectorException e) {
                exception.add(e);
                muteScreen = null;
            }

            try {
                // The answers ON and OFF map to "on" and "off"; anything else is cached unchanged.
                temp = sendGetter(AUTOKEYSTONE);

                if (temp.equals(AUTOKEYSTONE_OFF_SYMBOL))
                    newValue = AUTOKEYSTONE_OFF;
                else if (temp.equals(AUTOKEYSTONE_ON_SYMBOL))
                    newValue = AUTOKEYSTONE_ON;
                else
                    newValue = temp;

                if (!newValue.equals(autoKeyStone)) {
                    event.add(AUTOKEYSTONE_STATE);
                    autoKeyStone = (String) newValue;
                }
            } catch (IOException e) {
                exception.add(e);
                autoKeyStone = null;
            } catch (Projector.ProjectorException e) {
                exception.add(e);
                autoKeyStone = null;
            }

            // Aspect is never queried. It is set to null on every poll while on, and no "Aspect"
            // event is added for this.
            aspect = null;

            try {
                temp = sendGetter(COLORMODE);

                // The seven color mode symbols are distinct, so the order of the checks does not
                // change the result; for example, "14" gives photo.
                if (temp.equals(COLORMODE_BLACKBOARD_SYMBOL))
                    newValue = COLORMODE_BLACKBOARD;
                else if (temp.equals(COLORMODE_GAME_SYMBOL))
                    newValue = COLORMODE_GAME;
                else if (temp.equals(COLORMODE_PHOTO_SYMBOL))
                    newValue = COLORMODE_PHOTO;
                else if (temp.equals(COLORMODE_PRESENTATION_SYMBOL))
                    newValue = COLORMODE_PRESENTATION;
                else if (temp.equals(COLORMODE_SPORTS_SYMBOL))
                    newValue = COLORMODE_SPORTS;
                else if (temp.equals(COLORMODE_sRGB_SYMBOL))
                    newValue = COLORMODE_sRGB;
                else if (temp.equals(COLORMODE_THEATER_SYMBOL))
                    newValue = COLORMODE_THEATER;
                else
                    newValue = temp;

                if (!newValue.equals(colorMode)) {
                    event.add(COLORMODE_STATE);
                    colorMode = (String) newValue;
                }
            } catch (IOException e) {
                exception.add(e);
                colorMode = null;
            } catch (Projector.ProjectorException e) {
                exception.add(e);
                colorMode = null;
            }

            try {
                // The LAMP answer is parsed as a decimal Long, for example "1234" gives 1234L.
                // Long.equals compares values, so an unchanged hour count raises no event.
                newValue = new Long(Long.parseLong(sendGetter(LAMPAGE)));

                if (!newValue.equals(lampAge)) {
                    event.add(LAMPAGE_STATE);
                    lampAge = (Long) newValue;
                }
            } catch (IOException e) {
                exception.add(e);
                lampAge = null;
            } catch (Projector.ProjectorException e) {
                exception.add(e);
                lampAge = null;
            }

            try {
                temp = sendGetter(LUMINANCE);

                // "00" maps to high and "01" to low, the reverse of the power symbols' order.
                if (temp.equals(LUMINANCE_HIGH_SYMBOL))
                    newValue = LUMINANCE_HIGH;
                else if (temp.equals(LUMINANCE_LOW_SYMBOL))
                    newValue = LUMINANCE_LOW;
                else
                    newValue = temp;

                if (!newValue.equals(luminance)) {
                    event.add(LUMINANCE_STATE);
                    luminance = (String) newValue;
                }
            } catch (IOException e) {
                exception.add(e);
                luminance = null;
            } catch (Projector.ProjectorException e) {
                exception.add(e);
                luminance = null;
            }

            try {
                temp = sendGetter(FREEZE);

                // The freeze answers ON and OFF map to the lower-case readable values.
                if (temp.equals(FREEZE_ON_SYMBOL))
                    newValue = FREEZE_ON;
                else if (temp.equals(FREEZE_OFF_SYMBOL))
                    newValue = FREEZE_OFF;
                else
                    newValue = temp;

                if (!newValue.equals(freeze)) {
                    event.add(FREEZE_STATE);
                    freeze = (String) newValue;
                }
            } catch (IOException e) {
                exception.add(e);
                freeze = null;
            } catch (Projector.ProjectorException e) {
                exception.add(e);
                freeze = null;
            }

            try {
                temp = sendGetter(HREVERSE);

                // Same ON/OFF mapping for horizontal reverse; an unknown answer is kept as is.
                if (temp.equals(HREVERSE_ON_SYMBOL))
                    newValue = HREVERSE_ON;
                else if (temp.equals(HREVERSE_OFF_SYMBOL))
                    newValue = HREVERSE_OFF;
                else
                    newValue = temp;

                if (!newValue.equals(hreverse)) {
                    event.add(HREVERSE_STATE);
                    hreverse = (String) newValue;
                }
            } catch (IOException e) {
                exception.add(e);
                hreverse = null;
            } catch (Projector.ProjectorException e) {
                exception.add(e);
                hreverse = null;
            }

            try {
                temp = sendGetter(VREVERSE);

                // Same ON/OFF mapping for vertical reverse.
                if (temp.equals(VREVERSE_ON_SYMBOL))
                    newValue = VREVERSE_ON;
                else if (temp.equals(VREVERSE_OFF_SYMBOL))
                    newValue = VREVERSE_OFF;
                else
                    newValue = temp;

                if (!newValue.equals(vreverse)) {
                    event.add(VREVERSE_STATE);
                    vreverse = (String) newValue;
                }
            } catch (IOException e) {
                exception.add(e);
                vreverse = null;
            } catch (Projector.ProjectorException e) {
                exception.add(e);
                vreverse = null;
            }


        } else {
            //set values that are not available while power is not on to null and store the according events in the event array
            if(mute != null)
                event.add("Mute");
            // Each field adds an event only if it held a value, so a projector that stays off
            // produces no repeated events here.
            mute = null;

            if(input != null)
                event.add("Input");
            input = null;

            if(muteScreen != null)
                event.add(MUTESCREEN_STATE);
            muteScreen = null;

            if(autoKeyStone != null)
                event.add(AUTOKEYSTONE_STATE);
            autoKeyStone = null;

            // Aspect is cleared and reported here as well, even though the on-branch never fills
            // it.
            if(aspect != null)
                event.add("Aspect");
            aspect = null;

            if(colorMode != null)
                event.add(COLORMODE_STATE);
            colorMode = null;

            // Lamp hours are cleared too, so the lamp age is only known while the projector is on.
            if(lampAge != null)
                event.add(LAMPAGE_STATE);
            lampAge = null;

            if(luminance != null)
                event.add(LUMINANCE_STATE);
            luminance = null;

            if(freeze != null)
                event.add(FREEZE_STATE);
            freeze = null;

            if(hreverse != null)
                event.add(HREVERSE_STATE);
            hreverse = null;

            if(vreverse != null)
                event.add(VREVERSE_STATE);
            vreverse = null;
        }

        //if there were no changes, return null instead of an event array
        if(event.size() == 0)
            return new Pair<>(null,exception);
        else
            return new Pair<>(event.toArray(new String[event.size()]),exception);

    }


    @Override
    public void setAutoSetup() throws IOException, ProjectorException {
        // Sends "KEY 4A\r" with no readable-value mapping. It does not call startPolling
        // afterwards.
        sendCommand(KEY,KEY_AUTOSETUP);
    }

    @Override
    public void setAspect(@P("aspect") String aspect) throws ProjectorException, IOException {
        // "4:3" maps to "10" and "16:9" to "20"; any other text is sent upper-cased as is, for
        // example "ASPECT 20\r" for "16:9".
        if(aspect.equals("4:3"))
            sendCommand(ASPECT,ASPECT_4_3_SYMBOL);
        else if(aspect.equals("16:9"))
            sendCommand(ASPECT,ASPECT_16_9_SYMBOL);
        else
            sendCommand(ASPECT,aspect);

        // startPolling runs only after sendCommand returned without an exception; a failed send
        // skips it.
        startPolling();
    }

    @Override
    @Attributes("human-invocable=1")
    public void setInput(@P("input") String input) throws ProjectorException, IOException {
        // Only the first symbol of each input is sent, for example "SOURCE 20\r" for input2. poll
        // maps all three symbols of an input back to the same name.
        if(input.equals(INPUT1))
            sendCommand(INPUT,INPUT1_SYMBOL1);
        else if(input.equals(INPUT2))
            sendCommand(INPUT,INPUT2_SYMBOL1);
        else if(input.equals(INPUTVIDEO))
            sendCommand(INPUT,INPUTVIDEO_SYMBOL1);
        else
            sendCommand(INPUT,input);

        startPolling();
    }

    @Override
    @Attributes("human-invocable=1")
    public void setMute(@P("mute") String mute) throws ProjectorException, IOException {
        // The mute value is sent without mapping, so "on" becomes "MUTE ON\r"; poll lower-cases
        // the answer back to "on".
        sendCommand(MUTE,mute);

        startPolling();
    }

    @Override
    @MethodTimeout(100000)
    @Attributes("human-invocable=1")
    public void setPower(@P("power") String power) throws ProjectorException, IOException {
        // Power is set with the words ON/OFF, for example "PWR ON\r", while poll reads "01"/"00".
        // Its MethodTimeout of 100000 is the largest in this class.
        if(power.equals("on"))
            sendCommand(POWER,POWERON_STRING);
        else if(power.equals("off"))
            sendCommand(POWER,POWEROFF_STRING);
        else
            sendCommand(POWER,power);

        startPolling();
    }

    @Override
    public void setMuteScreen(@P("muteScreen") String muteScreen) throws IOException, ProjectorException {
        // For example, "blue" sends "MSEL 01\r"; unknown values pass through upper-cased.
        if(muteScreen.equals(MUTESCREEN_BLACK))
            sendCommand(MUTESCREEN,MUTESCREEN_BLACK_SYMBOL);
        else if(muteScreen.equals(MUTESCREEN_BLUE))
            sendCommand(MUTESCREEN,MUTESCREEN_BLUE_SYMBOL);
        else if(muteScreen.equals(MUTESCREEN_MMIS))
            sendCommand(MUTESCREEN,MUTESCREEN_MMIS_SYMBOL);
        else
            sendCommand(MUTESCREEN,muteScreen);

        startPolling();
    }

    @Override
    public void setAutoKeyStone(@P("autoKey") String autoKey) throws IOException, ProjectorException {
        // Maps on/off to the ON/OFF symbols. This setter does not call startPolling after sending.
        if(autoKey.equals(AUTOKEYSTONE_ON))
            sendCommand(AUTOKEYSTONE,AUTOKEYSTONE_ON_SYMBOL);
        else if(autoKey.equals(AUTOKEYSTONE_OFF))
            sendCommand(AUTOKEYSTONE,AUTOKEYSTONE_OFF_SYMBOL);
        else
            sendCommand(AUTOKEYSTONE,autoKey);
    }

    @Override
    public void setLuminance(@P("luminance") String lumen) throws IOException, ProjectorException {
        // "high" sends "LUMINANCE 00\r" and "low" sends "LUMINANCE 01\r".
        if(lumen.equals(LUMINANCE_HIGH))
            sendCommand(LUMINANCE,LUMINANCE_HIGH_SYMBOL);
        else if(lumen.equals(LUMINANCE_LOW))
            sendCommand(LUMINANCE,LUMINANCE_LOW_SYMBOL);
        else
            sendCommand(LUMINANCE,lumen);

        startPolling();
    }

    @Override
    public void setColorMode(@P("color") String color) throws IOException, ProjectorException {
        // For example, "black board" sends "CMODE 11\r" and "sRGB" sends "CMODE 01\r"; each
        // readable name maps to exactly one symbol.
        if(color.equals(COLORMODE_BLACKBOARD))
            sendCommand(COLORMODE,COLORMODE_BLACKBOARD_SYMBOL);
        else if(color.equals(COLORMODE_GAME))
            sendCommand(COLORMODE,COLORMODE_GAME_SYMBOL);
        else if(color.equals(COLORMODE_PHOTO))
            sendCommand(COLORMODE,COLORMODE_PHOTO_SYMBOL);
        else if(color.equals(COLORMODE_PRESENTATION))
            sendCommand(COLORMODE,COLORMODE_PRESENTATION_SYMBOL);
        else if(color.equals(COLORMODE_SPORTS))
            sendCommand(COLORMODE,COLORMODE_SPORTS_SYMBOL);
        else if(color.equals(COLORMODE_sRGB))
            sendCommand(COLORMODE,COLORMODE_sRGB_SYMBOL);
        else if(color.equals(COLORMODE_THEATER))
            sendCommand(COLORMODE,COLORMODE_THEATER_SYMBOL);
        else
            sendCommand(COLORMODE,color);

        startPolling();
    }

    @Override
    public void setFreeze(@P("freeze") String freeze) throws IOException, ProjectorException {
        // "on" sends "FREEZE ON\r". Other text is upper-cased and sent unchanged.
        if(freeze.equals(FREEZE_ON))
            sendCommand(FREEZE,FREEZE_ON_SYMBOL);
        else if(freeze.equals(FREEZE_OFF))
            sendCommand(FREEZE,FREEZE_OFF_SYMBOL);
        else
            sendCommand(FREEZE,freeze);

        startPolling();
    }

    @Override
    public void setHReverse(@P("reverse") String reverse) throws IOException, ProjectorException {
        // Horizontal reverse uses the same ON/OFF mapping, for example "HREVERSE OFF\r".
        if(reverse.equals(HREVERSE_ON))
            sendCommand(HREVERSE,HREVERSE_ON_SYMBOL);
        else if(reverse.equals(HREVERSE_OFF))
            sendCommand(HREVERSE,HREVERSE_OFF_SYMBOL);
        else
            sendCommand(HREVERSE,reverse);

        startPolling();
    }

    @Override
    public void setVReverse(@P("reverse") String reverse) throws IOException, ProjectorException {
        // Vertical reverse uses the same ON/OFF mapping and then calls startPolling.
        if(reverse.equals(VREVERSE_ON))
            sendCommand(VREVERSE,VREVERSE_ON_SYMBOL);
        else if(reverse.equals(VREVERSE_OFF))
            sendCommand(VREVERSE,VREVERSE_OFF_SYMBOL);
        else
            sendCommand(VREVERSE,reverse);

        startPolling();
    }

    @Override
    public void setVolume(@P("volume") String volume) throws IOException, ProjectorException {
        // Step command: "increment" sends "VOL INC\r". Volume is not polled and has no cached
        // field, and this setter does not call startPolling.
        if(volume.equals(VOLUME_DEC))
            sendCommand(VOLUME,VOLUME_DEC_SYMBOL);
        else if(volume.equals(VOLUME_INC))
            sendCommand(VOLUME,VOLUME_INC_SYMBOL);
        else if(volume.equals(VOLUME_INIT))
            sendCommand(VOLUME,VOLUME_INIT_SYMBOL);
        else
            sendCommand(VOLUME,volume);

    }

    @Override
    public void setBrightness(@P("brightness") String bright) throws IOException, ProjectorException {
        // Brightness steps use the shared symbols, for example "BRIGHT DEC\r" for "decrement";
        // nothing is cached or polled for it.
        if(bright.equals(BRIGHTNESS_DEC))
            sendCommand(BRIGHTNESS,BRIGHTNESS_DEC_SYMBOL);
        else if(bright.equals(BRIGHTNESS_INC))
            sendCommand(BRIGHTNESS,BRIGHTNESS_INC_SYMBOL);
        else if(bright.equals(BRIGHTNESS_INIT))
            sendCommand(BRIGHTNESS,BRIGHTNESS_INIT_SYMBOL);
        else
            sendCommand(BRIGHTNESS,bright);
    }

    @Override
    public void setContrast(@P("contrast") String cont) throws IOException, ProjectorException {
        // "initialise" sends "CONTRAST INIT\r"; an unmatched value is passed through upper-cased.
        if(cont.equals(CONSTRAST_DEC))
            sendCommand(CONSTRAST,CONSTRAST_DEC_SYMBOL);
        else if(cont.equals(CONSTRAST_INC))
            sendCommand(CONSTRAST,CONSTRAST_INC_SYMBOL);
        else if(cont.equals(CONSTRAST_INIT))
            sendCommand(CONSTRAST,CONSTRAST_INIT_SYMBOL);
        else
            sendCommand(CONSTRAST,cont);
    }

    @Override
    public void setColor(@P("color") String color) throws IOException, ProjectorException {
        // Steps the TINT property; for example, "increment" sends "TINT INC\r".
        if(color.equals(COLOR_DEC))
            sendCommand(COLOR,COLOR_DEC_SYMBOL);
        else if(color.equals(COLOR_INC))
            sendCommand(COLOR,COLOR_INC_SYMBOL);
        else if(color.equals(COLOR_INIT))
            sendCommand(COLOR,COLOR_INIT_SYMBOL);
        else
            sendCommand(COLOR,color);
    }

    @Override
    public void setVKeystone(@P("vKeyStone") String vKeyStone) throws IOException, ProjectorException {
        // Vertical keystone steps, for example "VKEYSTONE DEC\r"; like the other step setters, it
        // does not call startPolling.
        if(vKeyStone.equals(VKEYSTONE_DEC))
            sendCommand(VKEYSTONE,VKEYSTONE_DEC_SYMBOL);
        else if(vKeyStone.equals(VKEYSTONE_INC))
            sendCommand(VKEYSTONE,VKEYSTONE_INC_SYMBOL);
        else if(vKeyStone.equals(VKEYSTONE_INIT))
            sendCommand(VKEYSTONE,VKEYSTONE_INIT_SYMBOL);
        else
            sendCommand(VKEYSTONE,vKeyStone);
    }

    @Override
    public String getMuteScreen(){
        // Returns the value cached by the last poll; null while power is not on or after a failed
        // query.
        return muteScreen;
    }

    @Override
    public String getAutoKeyStone(){
        // Cached "on"/"off", a raw unknown symbol, or null.
        return autoKeyStone;
    }

    @Override
    public String getColorMode(){
        // Cached readable color mode, or the raw symbol if poll did not recognise it.
        return colorMode;
    }

    @Override
    public Long getLampAge(){
        // Lamp hours from the last successful poll while on; otherwise null.
        return lampAge;
    }

    @Override
    public String getLuminance(){
        // Cached "high"/"low", a raw symbol, or null.
        return luminance;
    }

    @Override
    public String getFreeze(){
        // Cached freeze state from the last poll.
        return freeze;
    }

    @Override
    public String getHReverse(){
        // Cached horizontal reverse state from the last poll.
        return hreverse;
    }

    @Override
    public String getVReverse(){
        // Cached vertical reverse state from the last poll.
        return vreverse;
    }
}
