package de.milaro.devices.projectors.implementations;
import de.milaro.core.base.annotation.Attributes;
import de.milaro.core.base.annotation.P;
import de.milaro.devices.projectors.AbstractProjector;
import de.milaro.devices.projectors.Projector;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

/**
 * This is the base for NEC projectors. Each setter maps its argument to command bytes, sends them
 * through sendMessageGatherResponse with a per-command settings map, and turns a nonzero status
 * byte into ProjectorException. Unknown string arguments are rejected before any bytes are sent.
 */
public abstract class GenericNECProjector extends AbstractProjector implements IGenericNECProjector {

    private final static Map<String, Object> muteOnSettings;
    private final static Map<String, Object> muteOffSettings;
    private static final byte[] muteOn_COMMAND = { 0x02, 0x10, 0x00, 0x00, 0x00, 0x12 };
    private static final byte[] muteOff_COMMAND = { 0x02, 0x11, 0x00, 0x00, 0x00, 0x13 };

    @Override
    @Attributes("human-invocable=1")
    public void setMute(@P("mute") String mute) throws Projector.ProjectorException, IOException {
        // Comparison is exact and case-sensitive, and a null mute throws NullPointerException. The
        // response is not inspected here, so only an exception from the send stops polling from
        // starting.
        if (mute.equals("on"))
            sendMessageGatherResponse(muteOn_COMMAND, muteOnSettings);
        else if (mute.equals("off"))
            sendMessageGatherResponse(muteOff_COMMAND, muteOffSettings);
        else
            throw new Projector.ProjectorException("Unknown mute-state: " + mute, null, null);
        // Reached only after the send returned. An unknown mute state throws before anything is
        // sent.
        startPolling();
    }

    private final static Map<String, Object> inputSwitchSettings;
    private static final byte[] inputSwitch_COMMAND = { 0x02, 0x03, 0x00, 0x00, 0x02, 0x01 };

    @Override
    @Attributes("human-invocable=1")
    public void setInput(@P("input") String input) throws Projector.ProjectorException, IOException {
        byte[] answere;
        // Every name is matched exactly and case-sensitively ("Slot1-1" but "s-video"). The name
        // selects the single byte passed to composeCommand.
        if (input.equals("component1"))
            answere = sendMessageGatherResponse(composeCommand(inputSwitch_COMMAND, (byte) 0x10), inputSwitchSettings);
        else if (input.equals("component2"))
            answere = sendMessageGatherResponse(composeCommand(inputSwitch_COMMAND, (byte) 0x11), inputSwitchSettings);
        else if (input.equals("component3"))
            answere = sendMessageGatherResponse(composeCommand(inputSwitch_COMMAND, (byte) 0x12), inputSwitchSettings);
        else if (input.equals("dvi/hdmi"))
            answere = sendMessageGatherResponse(composeCommand(inputSwitch_COMMAND, (byte) 0x1a), inputSwitchSettings);
        else if (input.equals("lan"))
            answere = sendMessageGatherResponse(composeCommand(inputSwitch_COMMAND, (byte) 0x20), inputSwitchSettings);
        else if (input.equals("rgb"))
            answere = sendMessageGatherResponse(composeCommand(inputSwitch_COMMAND, (byte) 0x01), inputSwitchSettings);
        else if (input.equals("rgb2"))
            answere = sendMessageGatherResponse(composeCommand(inputSwitch_COMMAND, (byte) 0x02), inputSwitchSettings);
        else if (input.equals("rgb(s-video)"))
            answere = sendMessageGatherResponse(composeCommand(inputSwitch_COMMAND, (byte) 0x0c), inputSwitchSettings);
        else if (input.equals("rgb(video)"))
            answere = sendMessageGatherResponse(composeCommand(inputSwitch_COMMAND, (byte) 0x07), inputSwitchSettings);
        else if (input.equals("Slot1-1"))
            answere = sendMessageGatherResponse(composeCommand(inputSwitch_COMMAND, (byte) 0x24), inputSwitchSettings);
        else if (input.equals("Slot1-2"))
            answere = sendMessageGatherResponse(composeCommand(inputSwitch_COMMAND, (byte) 0x25), inputSwitchSettings);
        else if (input.equals("Slot2-1"))
            answere = sendMessageGatherResponse(composeCommand(inputSwitch_COMMAND, (byte) 0x29), inputSwitchSettings);
        else if (input.equals("Slot2-2"))
            answere = sendMessageGatherResponse(composeCommand(inputSwitch_COMMAND, (byte) 0x2a), inputSwitchSettings);
        else if (input.equals("s-video"))
            answere = sendMessageGatherResponse(composeCommand(inputSwitch_COMMAND, (byte) 0x0b), inputSwitchSettings);
        else if (input.equals("video"))
            answere = sendMessageGatherResponse(composeCommand(inputSwitch_COMMAND, (byte) 0x06), inputSwitchSettings);
        else if (input.equals("viewer"))
            answere = sendMessageGatherResponse(composeCommand(inputSwitch_COMMAND, (byte) 0x1f), inputSwitchSettings);
        else
            throw new Projector.ProjectorException("Unknown input: " + input, null, null);
        // The status byte must be zero. A response shorter than six bytes throws
        // ArrayIndexOutOfBoundsException.
        if (answere[5] != 0x0)
            throw new Projector.ProjectorException("NEC switching input failed", null, null);
        startPolling();
    }

    @Override
    public void setAspect(@P("aspect") String aspect) throws Projector.ProjectorException, IOException {
        int command;
        // Aspect names map to the indices 0..10, which are sent as an adjust value under selector
        // 0x18.
        if (aspect.equals("5:4"))
            command = 0;
        else if (aspect.equals("4:3"))
            command = 1;
        else if (aspect.equals("16:9"))
            command = 2;
        else if (aspect.equals("1.85:1"))
            command = 3;
        else if (aspect.equals("2.35:1"))
            command = 4;
        else if (aspect.equals("normal"))
            command = 5;
        else if (aspect.equals("full"))
            command = 6;
        else if (aspect.equals("zoom"))
            command = 7;
        else if (aspect.equals("cinema"))
            command = 8;
        else if (aspect.equals("tv zoom"))
            command = 9;
        else if (aspect.equals("stadium"))
            command = 10;
        else
            throw new Projector.ProjectorException("Unknown aspect: " + aspect, null, null);

        genericAdjustCommand(command, "aspect", (byte) 0x18, (byte) 0x0, (byte) 0x0);
    }

    private final static Map<String, Object> onScreenMuteOnSettings;
    private final static Map<String, Object> onScreenMuteOffSettings;
    private static final byte[] onScreenMuteOn_COMMAND = { 0x02, 0x14, 0x00, 0x00, 0x00, 0x16 };
    private static final byte[] onScreenMuteOff_COMMAND = { 0x02, 0x15, 0x00, 0x00, 0x00, 0x17 };

    @Override
    public void setOnScreenMute(@P("newMute") boolean newMute) throws IOException, Projector.ProjectorException {
        // No status byte is checked and polling is not restarted. Only an exception from the send
        // reports failure.
        if (newMute)
            sendMessageGatherResponse(onScreenMuteOn_COMMAND, onScreenMuteOnSettings);
        else
            sendMessageGatherResponse(onScreenMuteOff_COMMAND, onScreenMuteOffSettings);
    }

    private final static Map<String, Object> adjustSettings;
    private static final byte[] adjust_COMMAND = { 0x03, 0x10, 0x00, 0x00, 0x05 };

    // Appends the value as two little-endian bytes to the given command bytes and sends an adjust command.
    private void genericAdjustCommand(int newValue, String valueName, byte... additionalCommand)
            throws Projector.ProjectorException, IOException {
        // The int is narrowed to a short and compared back, so only -32768..32767 pass. For
        // example, 40000 narrows to -25536, differs, and is rejected before anything is sent.
        short realnewValue = (short) newValue;
        if (realnewValue != newValue)
            throw new Projector.ProjectorException("NEC: Invalid new " + valueName + ", must fit in 2 bytes(a short)",
                    null, null);
        byte lowerByte = (byte) realnewValue;
        // The short is sign-extended to int before the shift and then truncated, so negative
        // values encode correctly. For example, 300 (0x012C) gives low 0x2C and high 0x01, and -2
        // (0xFFFE) gives low 0xFE and high 0xFF.
        byte upperByte = (byte) (realnewValue >> 8);
        // copyOf pads with two zero bytes, which the next two lines overwrite. With selector bytes
        // {0x0, 0xff, 0x0} and value 300, the result is {0x0, 0xff, 0x0, 0x2C, 0x01}.
        byte[] correctEnd = Arrays.copyOf(additionalCommand, additionalCommand.length + 2);
        correctEnd[additionalCommand.length] = lowerByte;
        correctEnd[additionalCommand.length + 1] = upperByte;
        byte[] answere = sendMessageGatherResponse(composeCommand(adjust_COMMAND, correctEnd), adjustSettings);
        // Both status bytes must be zero. A response shorter than seven bytes throws
        // ArrayIndexOutOfBoundsException rather than ProjectorException.
        if (answere[5] != 0x0 || answere[6] != 0x0)
            throw new Projector.ProjectorException("NEC: Error while adjusting the " + valueName + ".", null, null);
        startPolling();
    }

    @Override
    public void setBrightness(@P("brightness") int brightness) throws Projector.ProjectorException, IOException {
        // Picture adjustments use 0xff as the second selector byte. Audio adjustments use 0x5
        // followed by 0x0..0x3.
        genericAdjustCommand(brightness, "brightness", (byte) 0x0, (byte) 0xff, (byte) 0x0);
    }

    @Override
    public void setContrast(@P("contrast") int constrast) throws Projector.ProjectorException, IOException {
        genericAdjustCommand(constrast, "contrast", (byte) 0x1, (byte) 0xff, (byte) 0x0);
    }

    @Override
    public void setSharpness(@P("sharp") int sharp) throws Projector.ProjectorException, IOException {
        genericAdjustCommand(sharp, "sharpness", (byte) 0x4, (byte) 0xff, (byte) 0x0);
    }

    @Override
    public void setColor(@P("color") int color) throws Projector.ProjectorException, IOException {
        genericAdjustCommand(color, "color", (byte) 0x2, (byte) 0xff, (byte) 0x0);
    }

    @Override
    public void setVerticalDetail(@P("verticalDetail") String verticalDetail) throws Projector.ProjectorException,
            IOException {
        byte lowerByte;
        if (verticalDetail.equals("Vertical Detail Off"))
            lowerByte = (byte) 0;
        else if (verticalDetail.equals("Vertical Detail 1"))
            lowerByte = (byte) 1;
        else if (verticalDetail.equals("Vertical Detail 2"))
            lowerByte = (byte) 2;
        else if (verticalDetail.equals("Vertical Detail 3"))
            lowerByte = (byte) 3;
        else
            throw new Projector.ProjectorException("NEC: Invalid new vertical detail level", null, null);
        // This is the same layout genericAdjustCommand builds: three selector bytes, then the
        // level as low byte with a zero high byte. That is correct because the levels are only
        // 0..3.
        byte[] answere = sendMessageGatherResponse(composeCommand(adjust_COMMAND, (byte) 0x1d, (byte) 0xff, (byte) 0x0,
                lowerByte, (byte) 0x0), adjustSettings);
        if (answere[5] != 0x0 || answere[6] != 0x0)
            throw new Projector.ProjectorException("NEC: Error while adjusting the vertical detail level", null, null);
        startPolling();
    }

    @Override
    public void setHue(@P("hue") int hue) throws Projector.ProjectorException, IOException {
        genericAdjustCommand(hue, "hue", (byte) 0x3, (byte) 0xff, (byte) 0x0);
    }

    @Override
    public void setVolume(@P("volume") int volume) throws Projector.ProjectorException, IOException {
        genericAdjustCommand(volume, "volume", (byte) 0x5, (byte) 0x0, (byte) 0x0);
    }

    @Override
    public void setBass(@P("bass") int bass) throws Projector.ProjectorException, IOException {
        genericAdjustCommand(bass, "bass", (byte) 0x5, (byte) 0x1, (byte) 0x0);
    }

    @Override
    public void setTreble(@P("treble") int treble) throws Projector.ProjectorException, IOException {
        genericAdjustCommand(treble, "treble", (byte) 0x5, (byte) 0x2, (byte) 0x0);
    }

    @Override
    public void setBalance(@P("balance") int balance) throws Projector.ProjectorException, IOException {
        genericAdjustCommand(balance, "balance", (byte) 0x5, (byte) 0x3, (byte) 0x0);
    }

    @Override
    public void setVerticalKeystone(@P("vKeystone") int vKeystone) throws Projector.ProjectorException, IOException {
        genericAdjustCommand(vKeystone, "vertical keystone", (byte) 0x15, (byte) 0x1, (byte) 0x0);
    }

    @Override
    public void setHorizontalKeystone(@P("hKeystone") int hKeystone) throws Projector.ProjectorException, IOException {
        genericAdjustCommand(hKeystone, "horizontal keystone", (byte) 0x15, (byte) 0x0, (byte) 0x0);
    }

    @Override
    public void setVDDelay(@P("delay") String delay) throws Projector.ProjectorException, IOException {
        int command;
        // The same four names map to 0..3 here as in setVDDelayAdjustment and setVDDelayOffset.
        // Only the second selector byte differs: 0xff here, 0x0, 0x1 (field invert) and 0x2.
        if (delay.equals("delay 1"))
            command = 0;
        else if (delay.equals("delay 2"))
            command = 1;
        else if (delay.equals("delay 3"))
            command = 2;
        else if (delay.equals("delay 4"))
            command = 3;
        else
            throw new Projector.ProjectorException("Unknown delay: " + delay, null, null);
        genericAdjustCommand(command, "VD delay", (byte) 0x25, (byte) 0xff, (byte) 0x0);
    }

    @Override
    public void setVDDelayAdjustment(@P("delay") String delay) throws Projector.ProjectorException, IOException {
        int command;
        if (delay.equals("delay 1"))
            command = 0;
        else if (delay.equals("delay 2"))
            command = 1;
        else if (delay.equals("delay 3"))
            command = 2;
        else if (delay.equals("delay 4"))
            command = 3;
        else
            throw new Projector.ProjectorException("Unknown delay: " + delay, null, null);
        genericAdjustCommand(command, "VD delay", (byte) 0x25, (byte) 0x0, (byte) 0x0);
    }

    @Override
    public void setVDDelayFieldInvert(@P("invert") boolean invert) throws Projector.ProjectorException, IOException {
        int command = 0;
        if (invert)
            command = 1;
        genericAdjustCommand(command, "VD delay", (byte) 0x25, (byte) 0x1, (byte) 0x0);
    }

    @Override
    public void setVDDelayOffset(@P("delay") String delay) throws Projector.ProjectorException, IOException {
        int command;
        if (delay.equals("delay 1"))
            command = 0;
        else if (delay.equals("delay 2"))
            command = 1;
        else if (delay.equals("delay 3"))
            command = 2;
        else if (delay.equals("delay 4"))
            command = 3;
        else
            throw new Projector.ProjectorException("Unknown delay: " + delay, null, null);
        genericAdjustCommand(command, "aspect", (byte) 0x25, (byte) 0x2, (byte) 0x0);
    }

    @Override
    public void setClampTiming(@P("timing") String timing) throws Projector.ProjectorException, IOException {
        int command;
        if (timing.equals("Clamp Timing Mode 0"))
            command = 0;
        else if (timing.equals("Clamp Timing Mode 1"))
            command = 1;
        else if (timing.equals("Clamp Timing Mode 2"))
            command = 2;
        else if (timing.equals("Clamp Timing Mode 3"))
            command = 3;
        else if (timing.equals("Clamp Timing Mode 4"))
            command = 4;
        else
            throw new Projector.ProjectorException("Unknown clamp timing: " + timing, null, null);
        genericAdjustCommand(command, "clamp timing", (byte) 0x33, (byte) 0x0, (byte) 0x0);
    }

    @Override
    public void setClampTimingAdjust() throws Projector.ProjectorException, IOException {
        // Sends the fixed value 5 under selector 0x33, 0x1, unlike setClampTiming, which uses
        // 0x33, 0x0 with 0..4.
        genericAdjustCommand(5, "clamp timing", (byte) 0x33, (byte) 0x1, (byte) 0x0);
    }

    private static final Map<String, Byte> keyCodeTranslator;
    private final static Map<String, Object> sendKeyCodeSettings;
    private static final byte[] sendKeyCode_COMMAND = { 0x02, 0x0f, (byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x02 };

    @Override
    public void setSendKeycode(@P("key") String key) throws IOException, Projector.ProjectorException {
        // A key with no entry in keyCodeTranslator makes get return null, so byteValue throws
        // NullPointerException instead of ProjectorException. Key names are matched exactly.
        byte[] answere = sendMessageGatherResponse(composeCommand(sendKeyCode_COMMAND,
                keyCodeTranslator.get(key).byteValue(), (byte) 0x0), sendKeyCodeSettings);
        if (answere[5] != 0x0)
            throw new Projector.ProjectorException("NEC: Error while sending a key code", null, null);
    }

    private final static Map<String, Object> factoryDefaultSettings;
    private final static byte[] factoryDefault_COMMAND = { 0x03, 0x33, 0x00, 0x00, 0x02 };

    @Override
    public void setFactoryDefault(@P("defaultValue") String defaultValue) throws Projector.ProjectorException,
            IOException {
        byte cmd;
        // Including the entry list sends 2 and excluding it sends 0. The strings differ in the
        // case of "list"/"List" and must match exactly, including the spaces inside the
        // parentheses.
        if (defaultValue.equals("All data ( Including Entry list )"))
            cmd = 0x2;
        else if (defaultValue.equals("All data ( No Including Entry List )"))
            cmd = 0x0;
        else if (defaultValue.equals("Current signal"))
            cmd = 0x1;
        else
            throw new Projector.ProjectorException("NEC: Unknown factory default: " + defaultValue, null, null);
        byte[] answere = sendMessageGatherResponse(composeCommand(factoryDefault_COMMAND, cmd, (byte) 0x0),
                factoryDefaultSettings);
        // Polling is not restarted after a factory reset. Only a nonzero status byte raises
        // ProjectorException.
        if (answere[5] != 0x0)
            throw new Projector.ProjectorException("NEC: Error while resetting projector to factory default: "
                    + defaultValue, null, null);
    }

    private final static Map<String, Object> freezeSettings;
    private final static byte[] freeze_COMMAND = { 0x01, (byte) 0x98, (byte) 0x00, (byte) 0x00, (byte) 0x01 };

    @Override
    public void setFreeze(@P("freeze") boolean freeze) throws Projector.ProjectorException, IOException {
        byte cmd;
        // Unfreezing sends 2, not 0.
        if (freeze)
            cmd = 0x1;
        else
            cmd = 0x2;
        byte[] answere = sendMessageGatherResponse(composeCommand(freeze_COMMAND, cmd), freezeSettings);
        if (answere[5] != 0x0)
            throw new Projector.ProjectorException("NEC: Error while setting freeze to: " + freeze, null, null);
    }

    private final static Map<String, Object> commomSetSettings;
    private final static byte[] commonSet_COMMAND = { 0x03, (byte) 0xb1, (byte) 0x00, (byte) 0x00, (byte) 0x02, 0x7 };

    @Override
    public void setIsLampEco(@P("eco") boolean eco) throws IOException, Projector.ProjectorException {
        byte cmd;
        if (eco)
            cmd = 0x1;
        else
            cmd = 0x0;
        // The first byte selects the common setting (0x7 eco, 0xa orientation, 0x17 power
        // management, 0x93 keystone mode), and the second byte is its value.
        byte[] answere = sendMessageGatherResponse(composeCommand(commonSet_COMMAND, (byte) 0x7, cmd),
                commomSetSettings);
        if (answere[5] != 0x0)
            throw new Projector.ProjectorException("NEC: Error while setting eco-mode to: " + eco, null, null);
    }
    
    @Override
    public void setOrientation(@P("orientation") String orientation) throws IOException, Projector.ProjectorException {
        // commonSet_COMMAND with a 0xa value
        byte cmd;
        // The orientation codes are not in the order the strings are tested. Ceiling Front is 3
        // and Desktop Front is 0.
        if (orientation.equals("Ceiling Front"))
            cmd = 0x3;
        else if (orientation.equals("Ceiling Rear"))
            cmd = 0x1;
        else if (orientation.equals("Desktop Front"))
            cmd = 0x0;
        else if (orientation.equals("Desktop Rear"))
            cmd = 0x2;
        else
            throw new Projector.ProjectorException("NEC: Unknown orientation: " + orientation, null, null);
        byte[] answere = sendMessageGatherResponse(composeCommand(commonSet_COMMAND, (byte) 0xa, cmd), commomSetSettings);
        if (answere[5] != 0x0)
            throw new Projector.ProjectorException("NEC: Error while setting orientation to: " + orientation, null,
                    null);
    }
    
    @Override
    public void setPowerManagement(@P("powerManagement") String powerManagement) throws IOException,
            Projector.ProjectorException {
        byte cmd;
        // "Off" is capitalized, and timers are written as h:mm strings. Any other text is rejected
        // before sending.
        if (powerManagement.equals("Off"))
            cmd = 0x0;
        else if (powerManagement.equals("0:05"))
            cmd = 0x1;
        else if (powerManagement.equals("0:10"))
            cmd = 0x2;
        else if (powerManagement.equals("0:20"))
            cmd = 0x3;
        else if (powerManagement.equals("0:30"))
            cmd = 0x4;
        else
            throw new Projector.ProjectorException("NEC: Unknown power management configuration: " + powerManagement,
                    null, null);
        byte[] answere = sendMessageGatherResponse(composeCommand(commonSet_COMMAND, (byte) 0x17, cmd), commomSetSettings);
        if (answere[5] != 0x0)
            throw new Projector.ProjectorException("NEC: Error while setting power management to: " + powerManagement,
                    null, null);
    }
    
    @Override
    public void setIsKeystoneAuto(@P("keystone") boolean keystone) throws IOException, Projector.ProjectorException {
        byte cmd;
        // The encoding is inverted: automatic keystone sends 0 and manual sends 1.
        if (keystone)
            cmd = 0x0;
        else
            cmd = 0x1;
        byte[] answere = sendMessageGatherResponse(composeCommand(commonSet_COMMAND, (byte) 0x93, cmd), commomSetSettings);
        if (answere[5] != 0x0)
            throw new Projector.ProjectorException("NEC: Error while setting keystone mode to: "
                    + ((keystone) ? "auto" : "manuell"), null, null);
    }
    
    /**
     * These fields are boxed, so the getters can return null. Callers that unbox without a null
     * check get NullPointerException.
     */
    private Boolean isCooling;
    private Boolean isSoundMuted;
    private String indicationType;
    private Integer brightness;
    private Integer contrast;
    private Integer sharpness;
    private Integer color;
    private Integer hue;
    private Integer verticalDetail;

    @Override
    public Integer getBrightness() {
        return brightness;
    }

    @Override
    public Integer getContrast() {
        return contrast;
    }

    @Override
    public Integer getSharpness() {
        return sharpness;
    }

    @Override
    public Integer getColor() {
        return color;
    }

    @Override
    public Integer getHue() {
        return hue;
    }

    @Override
    public Integer getVerticalDetail() {
        return verticalDetail;
    }

    @Override
    public Boolean getCooling() {
        return isCooling;
    }

    @Override
    public Boolean getSoundMute() {
        return isSoundMuted;
    }

    @Override
    public String getIndicationType() {
        return indicationType;
    }
}
