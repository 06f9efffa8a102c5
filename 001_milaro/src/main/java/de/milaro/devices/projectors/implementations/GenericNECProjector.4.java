package de.milaro.devices.projectors.implementations;

import de.milaro.core.base.abstracttree.InnerNode;
import de.milaro.core.base.abstracttree.LeafNode;
import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.base.annotation.Attributes;
import de.milaro.core.base.annotation.P;
import de.milaro.core.base.type.Pair;
import de.milaro.devices.projectors.AbstractProjector;
import de.milaro.devices.projectors.Projector;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

/**
 * Adds model- and power-dependent choices to AbstractProjector. Inputs are chosen by model prefix
 * and extra functions by exact model name, and most choices are offered only while power is "on".
 */
public abstract class GenericNECProjector extends AbstractProjector implements IGenericNECProjector {
    
    /**
     * Passed along with the matching power frame in setPower.
     */
    private static final Map<String, Object> powerOnSettings;
    private static final Map<String, Object> powerOffSettings;
    /**
     * Static and shared by all instances, and sent as is by setPower. The arrays are mutable, so
     * writing into them would change the frame every projector sends.
     */
    private static final byte[] powerOn_COMMAND = {0x02, 0x00, 0x00, 0x00, 0x00, 0x02};
    private static final byte[] powerOff_COMMAND = {0x02, 0x01, 0x00, 0x00, 0x00, 0x03};
    
    /**
     * Null means the model is unknown. Every model check below handles null and then falls back to
     * the choices common to all models.
     */
    private String model;
    
    // combines four bytes (least significant first) into an int
    private int getIntegerFromByte(byte b1, byte b2, byte b3, byte b4){
        // Each byte is masked with 0xFF before shifting, because a byte of 0x80 or more is
        // negative in Java and would otherwise sign-extend into the higher bits. Example: 0x34,
        // 0x12, 0x00, 0x00 gives 0x1234 = 4660. A fourth byte of 0x80 or more gives a negative
        // int. The masked parts never overlap, so + gives the same result as |.
        return (b1 & 0xFF) + ((b2 & 0xFF) << 8) + ((b3 & 0xFF) << 16) + ((b4 & 0xFF) << 24);
    }
    
    @Override
    protected String[] getApplicablePower() {
        // Offers the opposite of the current state. Any value other than "on", null included,
        // counts as off, and "on".equals avoids a NullPointerException when power is null.
        if ("on".equals(power)) return new String[] {"off"};
        else return new String[] {"on"};
    }
    
    @Override
    protected String[] getApplicableMute() {
        // Mute, like aspect, is offered only while on. Otherwise the result is an empty array, not
        // null.
        if ("on".equals(power)) return new String[] {"on", "off"};
        else return new String[] {};
    }
    
    @Override
    protected String[] getApplicableAspect() {
        if ("on".equals(power)) return new String[] {"5:4", "4:3", "16:9", "1.85:1", "2.35:1", "normal", "full", "zoom", "cinema", "tv zoom", "stadium"};
        else return new String[] {};
    }
    
    /**
     * Inputs do not depend on the power state, unlike mute and aspect.
     */
    @Override
    protected String[] getApplicableInput() {
        // Every model gets these four inputs, and the branches below add to them.
        String[] applInputs = new String[] {"rgb", "video", "s-video", "viewer"};
        
        // With no model known, only the four inputs common to all models are offered.
        if (model == null) return applInputs;
        
        // "LT80" must stay ahead of the plain "LT" test. Every name starting with "LT80" also
        // starts with "LT", so it would otherwise get the shorter LT input list. The first
        // matching prefix wins, so a new prefix that overlaps an existing one must go before it.
        if (model.startsWith("MT")) applInputs = append(applInputs, "rgb2", "dvi/hdmi", "lan");
        else if (model.startsWith("LT80")) applInputs = append(applInputs, "rgb2", "component1", "dvi/hdmi", "lan");
        else if (model.startsWith("LT")) applInputs = append(applInputs, "rgb2", "lan");
        else if (model.startsWith("HT")) applInputs = append(applInputs, "component1", "component2", "dvi/hdmi");
        else if (model.startsWith("GT")) applInputs = append(applInputs, "rgb2", "dvi/hdmi", "lan", "rgb(video)", "rgb(s-video)", "Slot1-1", "Slot1-2", "Slot2-1", "Slot2-2");
        else if (model.startsWith("WT")) applInputs = append(applInputs, "rgb2", "dvi/hdmi", "lan");
        else if (model.startsWith("VT")) applInputs = append(applInputs, "rgb2", "component3");
        else if (model.equals("NP1000/2000") || model.equals("NP3150/2150/1150")) applInputs = append(applInputs, "rgb2", "component1", "dvi/hdmi", "lan");
        else if (model.equals("NP905")) applInputs = append(applInputs, "rgb2", "dvi/hdmi", "lan");
        
        return applInputs;
    }
    
    @Override
    public Tree[] getApplicableFunctions() {
        // Each pair holds a function name and one argument value offered for it. The same name
        // appears once per value.
        ArrayList<Pair<String, Object>> additionalCommands = new ArrayList<Pair<String,Object>>();

        // Every additional function requires the projector to be on. The model-specific groups
        // below also need a non-null model that equals one of the listed names exactly.
        if ("on".equals(power)) {
            additionalCommands.add(new Pair<String, Object>("setOnScreenMute", true));
            additionalCommands.add(new Pair<String, Object>("setOnScreenMute", false));
            additionalCommands.add(new Pair<String, Object>("setIndicatedContents", "LAN displaying"));
            additionalCommands.add(new Pair<String, Object>("setIndicatedContents", "No signal"));
            additionalCommands.add(new Pair<String, Object>("setIndicatedContents", "Picture signal displaying"));
            additionalCommands.add(new Pair<String, Object>("setIndicatedContents", "Test pattern displaying"));
            additionalCommands.add(new Pair<String, Object>("setIndicatedContents", "Viewer displaying"));
            additionalCommands.add(new Pair<String, Object>("setBrightness", "?"));
            additionalCommands.add(new Pair<String, Object>("setSharpness", "?"));
            additionalCommands.add(new Pair<String, Object>("setColor", "?"));
            additionalCommands.add(new Pair<String, Object>("setHue", "?"));
            additionalCommands.add(new Pair<String, Object>("setVolume", "?"));

            // Matching uses the full model string, including combined names such as "MT1060/1065".
            // Unlike getApplicableInput there is no prefix match, so a name that differs in any
            // character gets none of these.
            if (model != null) {
                if (model.equals("MT1060/1065") || model.equals("MT1075")
                    || model.equals("MT860") || model.equals("GT5000")
                    || model.equals("GT6000") || model.equals("VT770")
                    || model.equals("LT280") || model.equals("LT380")
                    || model.equals("NP1000/2000") || model.equals("NP3150/2150/1150")
                    || model.equals("NP905") || model.equals("NP901W") || model.equals("VT800"))
                {
                    additionalCommands.add(new Pair<String, Object>("setBass", "?"));
                    additionalCommands.add(new Pair<String, Object>("setTreble", "?"));
                }
            }

            // Every model listed here is also in the bass and treble list above.
            if (model != null)
                if (model.equals("LT280") || model.equals("LT380")
                    || model.equals("NP1000/2000") || model.equals("NP3150/2150/1150")
                    || model.equals("NP905") || model.equals("NP901W") || model.equals("VT800"))
                    additionalCommands.add(new Pair<String, Object>("setBalance", "?"));

            if (model != null)
                if (model.equals("HT1000") || model.equals("GT5000")
                    || model.equals("GT6000") || model.equals("HT1100")) {
                    additionalCommands.add(new Pair<String, Object>("setVerticalDetail", "Vertical Detail 1"));
                    additionalCommands.add(new Pair<String, Object>("setVerticalDetail", "Vertical Detail 2"));
                    additionalCommands.add(new Pair<String, Object>("setVerticalDetail", "Vertical Detail 3"));
                    additionalCommands.add(new Pair<String, Object>("setVerticalDetail", "Vertical Detail Off"));
                }

            if (model != null) {
                if (model.equals("LT240/260") || model.equals("MT1060/1065")
                    || model.equals("MT1075") || model.equals("HT1000")
                    || model.equals("MT860") || model.equals("WT600")
                    || model.equals("WT610/615") || model.equals("GT5000")
                    || model.equals("LT240K/260K") || model.equals("GT6000")
                    || model.equals("HT1100") || model.equals("VT770")
                    || model.equals("LT245/265") || model.equals("LT280")
                    || model.equals("LT380") || model.equals("NP1000/2000")) {
                    additionalCommands.add(new Pair<String, Object>("setVDDelay", "delay 1"));
                    additionalCommands.add(new Pair<String, Object>("setVDDelay", "delay 2"));
                    additionalCommands.add(new Pair<String, Object>("setVDDelay", "delay 3"));
                    additionalCommands.add(new Pair<String, Object>("setVDDelay", "delay 4"));
                }
            }
            
            // All these models are also in the setVDDelay list above. The adjustment, offset and
            // field-invert functions are offered together as one group.
            if (model != null) {
                if (model.equals("GT5000") || model.equals("GT6000")
                    || model.equals("LT245/265") || model.equals("LT280")
                    || model.equals("LT380") || model.equals("NP1000/2000")) {
                        additionalCommands.add(new Pair<String, Object>("setVDDelayAdjustment", "delay 1"));
                        additionalCommands.add(new Pair<String, Object>("setVDDelayAdjustment", "delay 2"));
                        additionalCommands.add(new Pair<String, Object>("setVDDelayAdjustment", "delay 3"));
                        additionalCommands.add(new Pair<String, Object>("setVDDelayAdjustment", "delay 4"));
                        additionalCommands.add(new Pair<String, Object>("setVDDelayOffset", "delay 1"));
                        additionalCommands.add(new Pair<String, Object>("setVDDelayOffset", "delay 2"));
                        additionalCommands.add(new Pair<String, Object>("setVDDelayOffset", "delay 3"));
                        additionalCommands.add(new Pair<String, Object>("setVDDelayOffset", "delay 4"));
                        additionalCommands.add(new Pair<String, Object>("setVDDelayFieldInvert", true));
                        additionalCommands.add(new Pair<String, Object>("setVDDelayFieldInvert", false));
                }
            }

            // From here to the orientation entries, the functions are offered for every model
            // while on, including when model is null.
            additionalCommands.add(new Pair<String, Object>("setClampTiming", "Clamp Timing Mode 1"));
            additionalCommands.add(new Pair<String, Object>("setClampTiming", "Clamp Timing Mode 2"));
            additionalCommands.add(new Pair<String, Object>("setClampTiming", "Clamp Timing Mode 3"));
            additionalCommands.add(new Pair<String, Object>("setClampTiming", "Clamp Timing Mode 4"));
            // The key names are passed on exactly as written, markers such as "(*5)" included, so
            // changing a label changes the argument offered to setSendKeycode.
            additionalCommands.add(new Pair<String, Object>("setSendKeycode", "POWER"));
            additionalCommands.add(new Pair<String, Object>("setSendKeycode", "POWER ON"));
            additionalCommands.add(new Pair<String, Object>("setSendKeycode", "POWER OFF"));
            additionalCommands.add(new Pair<String, Object>("setSendKeycode", "SOURCE (AUTO)"));
            additionalCommands.add(new Pair<String, Object>("setSendKeycode", "AUTO (!)"));
            additionalCommands.add(new Pair<String, Object>("setSendKeycode", "MENU"));
            additionalCommands.add(new Pair<String, Object>("setSendKeycode", "UP"));
            additionalCommands.add(new Pair<String, Object>("setSendKeycode", "DOWN"));
            additionalCommands.add(new Pair<String, Object>("setSendKeycode", "RIGHT"));
            additionalCommands.add(new Pair<String, Object>("setSendKeycode", "LEFT"));
            additionalCommands.add(new Pair<String, Object>("setSendKeycode", "ENTER"));
            additionalCommands.add(new Pair<String, Object>("setSendKeycode", "CANCEL"));
            additionalCommands.add(new Pair<String, Object>("setSendKeycode", "HELP"));
            additionalCommands.add(new Pair<String, Object>("setSendKeycode", "POINTER"));
            additionalCommands.add(new Pair<String, Object>("setSendKeycode", "MAGNIFY UP"));
            additionalCommands.add(new Pair<String, Object>("setSendKeycode", "MAGNIFY DOWN"));
            additionalCommands.add(new Pair<String, Object>("setSendKeycode", "PICTURE MUTE"));
            additionalCommands.add(new Pair<String, Object>("setSendKeycode", "SOUND MUTE"));
            additionalCommands.add(new Pair<String, Object>("setSendKeycode", "MUTE"));
            additionalCommands.add(new Pair<String, Object>("setSendKeycode", "FOCUS UP"));
            additionalCommands.add(new Pair<String, Object>("setSendKeycode", "FOCUS DOWN"));
            additionalCommands.add(new Pair<String, Object>("setSendKeycode", "ZOOM UP"));
            additionalCommands.add(new Pair<String, Object>("setSendKeycode", "ZOOM DOWN"));
            additionalCommands.add(new Pair<String, Object>("setSendKeycode", "STORE"));
            additionalCommands.add(new Pair<String, Object>("setSendKeycode", "MUTE ALL OFF"));
            additionalCommands.add(new Pair<String, Object>("setSendKeycode", "R"));
            additionalCommands.add(new Pair<String, Object>("setSendKeycode", "G"));
            additionalCommands.add(new Pair<String, Object>("setSendKeycode", "B"));
            additionalCommands.add(new Pair<String, Object>("setSendKeycode", "OSD MUTE"));
            additionalCommands.add(new Pair<String, Object>("setSendKeycode", "PICTURE"));
            additionalCommands.add(new Pair<String, Object>("setSendKeycode", "WHITE BAL"));
            additionalCommands.add(new Pair<String, Object>("setSendKeycode", "IMAGE"));
            additionalCommands.add(new Pair<String, Object>("setSendKeycode", "TEST"));
            additionalCommands.add(new Pair<String, Object>("setSendKeycode", "UNDO"));
            additionalCommands.add(new Pair<String, Object>("setSendKeycode", "1"));
            additionalCommands.add(new Pair<String, Object>("setSendKeycode", "2"));
            additionalCommands.add(new Pair<String, Object>("setSendKeycode", "3"));
            additionalCommands.add(new Pair<String, Object>("setSendKeycode", "4"));
            additionalCommands.add(new Pair<String, Object>("setSendKeycode", "5"));
            additionalCommands.add(new Pair<String, Object>("setSendKeycode", "6"));
            additionalCommands.add(new Pair<String, Object>("setSendKeycode", "7"));
            additionalCommands.add(new Pair<String, Object>("setSendKeycode", "8"));
            additionalCommands.add(new Pair<String, Object>("setSendKeycode", "9"));
            additionalCommands.add(new Pair<String, Object>("setSendKeycode", "0"));
            additionalCommands.add(new Pair<String, Object>("setSendKeycode", "POSITION"));
            additionalCommands.add(new Pair<String, Object>("setSendKeycode", "INFO."));
            additionalCommands.add(new Pair<String, Object>("setSendKeycode", "PIXEL"));
            additionalCommands.add(new Pair<String, Object>("setSendKeycode", "KEYSTONE"));
            additionalCommands.add(new Pair<String, Object>("setSendKeycode", "AMPLITUDE"));
            additionalCommands.add(new Pair<String, Object>("setSendKeycode", "INPUT LIST"));
            additionalCommands.add(new Pair<String, Object>("setSendKeycode", "PICMUTE ON"));
            additionalCommands.add(new Pair<String, Object>("setSendKeycode", "PICMUTE OFF"));
            additionalCommands.add(new Pair<String, Object>("setSendKeycode", "SNDMUTE ON"));
            additionalCommands.add(new Pair<String, Object>("setSendKeycode", "SNDMUTE OFF"));
            additionalCommands.add(new Pair<String, Object>("setSendKeycode", "RGB1(*5)"));
            additionalCommands.add(new Pair<String, Object>("setSendKeycode", "RGB2(*5)"));
            additionalCommands.add(new Pair<String, Object>("setSendKeycode", "RGB3"));
            additionalCommands.add(new Pair<String, Object>("setSendKeycode", "YCBCR"));
            additionalCommands.add(new Pair<String, Object>("setSendKeycode", "VIDEO1"));
            additionalCommands.add(new Pair<String, Object>("setSendKeycode", "VIDEO2"));
            additionalCommands.add(new Pair<String, Object>("setSendKeycode", "S-VIDEO1"));
            additionalCommands.add(new Pair<String, Object>("setSendKeycode", "S-VIDEO2"));
            additionalCommands.add(new Pair<String, Object>("setSendKeycode", "DIGITAL1"));
            additionalCommands.add(new Pair<String, Object>("setSendKeycode", "DIGITAL2"));
            additionalCommands.add(new Pair<String, Object>("setSendKeycode", "PC CARD"));
            additionalCommands.add(new Pair<String, Object>("setSendKeycode", "BS"));
            additionalCommands.add(new Pair<String, Object>("setSendKeycode", "VOLUME UP"));
            additionalCommands.add(new Pair<String, Object>("setSendKeycode", "VOLUME DOWN"));
            additionalCommands.add(new Pair<String, Object>("setSendKeycode", "KEYSTONE UP"));
            additionalCommands.add(new Pair<String, Object>("setSendKeycode", "KEYSTONE DOWN"));
            additionalCommands.add(new Pair<String, Object>("setSendKeycode", "SLIDE UP"));
            additionalCommands.add(new Pair<String, Object>("setSendKeycode", "SLIDE DOWN"));
            additionalCommands.add(new Pair<String, Object>("setSendKeycode", "FREEZE"));
            additionalCommands.add(new Pair<String, Object>("setSendKeycode", "FILE"));
            additionalCommands.add(new Pair<String, Object>("setSendKeycode", "PAGE"));
            additionalCommands.add(new Pair<String, Object>("setSendKeycode", "ASPECT"));
            additionalCommands.add(new Pair<String, Object>("setSendKeycode", "VIDEO3"));
            additionalCommands.add(new Pair<String, Object>("setSendKeycode", "VIDEO4"));
            additionalCommands.add(new Pair<String, Object>("setSendKeycode", "S-VIDEO3"));
            additionalCommands.add(new Pair<String, Object>("setSendKeycode", "S-VIDEO4"));
            additionalCommands.add(new Pair<String, Object>("setSendKeycode", "ZOOM"));
            additionalCommands.add(new Pair<String, Object>("setSendKeycode", "FOCUS"));
            additionalCommands.add(new Pair<String, Object>("setSendKeycode", "3D REFORM"));
            additionalCommands.add(new Pair<String, Object>("setSendKeycode", "SOURCE"));
            additionalCommands.add(new Pair<String, Object>("setSendKeycode", "RGB(*5)"));
            additionalCommands.add(new Pair<String, Object>("setSendKeycode", "VIDEO"));
            additionalCommands.add(new Pair<String, Object>("setSendKeycode", "3D REFORM RESET"));
            additionalCommands.add(new Pair<String, Object>("setSendKeycode", "AUTO (SHORT)"));
            additionalCommands.add(new Pair<String, Object>("setSendKeycode", "AUTO (LONG)"));
            additionalCommands.add(new Pair<String, Object>("setSendKeycode", "COMPONENT"));
            additionalCommands.add(new Pair<String, Object>("setSendKeycode", "ZOOM POS UP(HT)"));
            additionalCommands.add(new Pair<String, Object>("setSendKeycode", "ZOOM POS DOWN(HT)"));
            additionalCommands.add(new Pair<String, Object>("setSendKeycode", "DVI/DVI(DIGITAL) (*6)"));
            additionalCommands.add(new Pair<String, Object>("setSendKeycode", "LAN"));
            additionalCommands.add(new Pair<String, Object>("setSendKeycode", "D ZOOM UP(WT)"));
            additionalCommands.add(new Pair<String, Object>("setFactoryDefault", "All data ( Including Entry list )"));
            additionalCommands.add(new Pair<String, Object>("setFactoryDefault", "All data ( No Including Entry List )"));
            additionalCommands.add(new Pair<String, Object>("setFactoryDefault", "Current signal"));
            additionalCommands.add(new Pair<String, Object>("setFreeze", true));
            additionalCommands.add(new Pair<String, Object>("setFreeze", false));
            additionalCommands.add(new Pair<String, Object>("setIsLampEco", true));
            additionalCommands.add(new Pair<String, Object>("setIsLampEco", false));
            additionalCommands.add(new Pair<String, Object>("setOrientation", "Ceiling Front"));
            additionalCommands.add(new Pair<String, Object>("setOrientation", "Ceiling Rear"));
            additionalCommands.add(new Pair<String, Object>("setOrientation", "Desktop Front"));
            additionalCommands.add(new Pair<String, Object>("setOrientation", "Desktop Rear"));

            // This list differs from the setClampTimingAdjust list further down: it includes LT220
            // and leaves out HT1100.
            if (model != null) {
                if (model.equals("LT240/260") || model.equals("MT1060/1065")
                    || model.equals("MT1075") || model.equals("HT1000")
                    || model.equals("LT220") || model.equals("MT860")
                    || model.equals("WT600") || model.equals("WT610/615")
                    || model.equals("GT5000") || model.equals("LT240K/260K")
                    || model.equals("GT6000") || model.equals("VT770")
                    || model.equals("LT245/265") || model.equals("LT280")
                    || model.equals("LT380") || model.equals("NP1000/2000")
                    || model.equals("NP3150/2150/1150") || model.equals("NP905")
                    || model.equals("NP901W") || model.equals("VT800")) {
                    additionalCommands.add(new Pair<String, Object>("setPowerManagement", "Off"));
                    additionalCommands.add(new Pair<String, Object>("setPowerManagement", "0:05"));
                    additionalCommands.add(new Pair<String, Object>("setPowerManagement", "0:10"));
                    additionalCommands.add(new Pair<String, Object>("setPowerManagement", "0:20"));
                    additionalCommands.add(new Pair<String, Object>("setPowerManagement", "0:30"));
                }
            }
            
            if (model != null) {
                if (model.equals("VT770") || model.equals("LT245/265")
                    || model.equals("LT280") || model.equals("LT380")) {
                    // Offered only for these four models, with both true and false.
                    additionalCommands.add(new Pair<String, Object>("setsetIsKeystoneAuto", true));
                    additionalCommands.add(new Pair<String, Object>("setsetIsKeystoneAuto", false));
                }
            }
        }
        
        // Superclass functions come first, then the pairs collected above. While off the list is
        // empty, so only the superclass functions are offered and nothing model-specific.
        Tree[] applicable_funcs = addAdditionalFunctions(super.getApplicableFunctions(), additionalCommands);
        
        Tree[] applicable_return;
        // setClampTimingAdjust is appended only while on. Otherwise the array from
        // addAdditionalFunctions is returned as it is.
        if ("on".equals(power)) {
            ArrayList<Tree> newAdditionals = new ArrayList<Tree>();
            if (model != null) {
                if (model.equals("LT240/260") || model.equals("MT1060/1065") 
                    || model.equals("MT1075") || model.equals("HT1000")
                    || model.equals("MT860") || model.equals("WT600")
                    || model.equals("WT610/615") || model.equals("GT5000")
                    || model.equals("LT240K/260K") || model.equals("GT6000")
                    || model.equals("HT1100") || model.equals("VT770")
                    || model.equals("LT245/265") || model.equals("LT280")
                    || model.equals("LT380") || model.equals("NP1000/2000") 
                    || model.equals("NP3150/2150/1150") || model.equals("NP905")
                    || model.equals("NP901W") || model.equals("VT800")) {
                    // This entry is built directly as a tree holding only the function name, so it
                    // is listed without an argument value, unlike the name and argument pairs
                    // collected above.
                    newAdditionals.add(new InnerNode(new LeafNode("setClampTimingAdjust")));
                }
            }
            // Arrays.copyOf keeps the entries from addAdditionalFunctions at the front and pads
            // the tail with nulls, which the loop then fills. Example: 40 entries plus
            // setClampTimingAdjust gives length 41, with the new entry at index 40. With no
            // matching model the copy has the same length as the input.
            applicable_return = Arrays.copyOf(applicable_funcs, applicable_funcs.length + newAdditionals.size());
            for (int i = 0; i < newAdditionals.size(); i++)
                applicable_return[i + applicable_funcs.length] = newAdditionals.get(i);
        } else {
            applicable_return = applicable_funcs;
        }
        
        return applicable_return;
    }
    
    /**
     * Sends the fixed on or off frame together with its matching settings map, then starts
     * polling. Only "on" and "off" are accepted.
     */
    @Override
    @Attributes("human-invocable=1")
    public void setPower(final @P("power") String power) throws Projector.ProjectorException, IOException {
        // power.equals throws NullPointerException for a null argument. The comparison is
        // case-sensitive, so "On" ends up in the unknown-state branch. This method only sends the
        // command and does not assign the power field.
        if (power.equals("on")) this.sendMessageGatherResponse(powerOn_COMMAND, powerOnSettings);
        else {
            if (power.equals("off")) this.sendMessageGatherResponse(powerOff_COMMAND, powerOffSettings);
            else throw new Projector.ProjectorException("Unknown power-state: " + power, null, null);
        }
        // Reached only after a command was sent without an exception. An unknown state, a
        // ProjectorException or an IOException from sending leaves polling not started.
        startPolling();
    }
}
