package de.milaro.devices.projectors.implementations;

import de.milaro.core.base.type.Pair;
import de.milaro.devices.projectors.AbstractProjector;
import de.milaro.devices.projectors.Projector;
import de.milaro.devices.projectors.util.Toolbox;

import java.io.IOException;
import java.nio.channels.ByteChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

/**
 * Base for projectors that share one framing scheme. Every frame ends in a one-byte additive
 * checksum, and a reply counts as a success when it opens with the byte prefix found under "CINFO
 * SUCCESS" in the customisation map. Subclasses supply the model-specific constants through
 * initConstants.
 */
public abstract class GenericNECProjector extends AbstractProjector implements IGenericNECProjector {

    /**
     * This list stores the internal names of the supported states in this model.
     */
    protected ArrayList<String> currentStates;

    public GenericNECProjector(ByteChannel communicationChannel, long pollingPeriod) throws IOException {
        super(communicationChannel, pollingPeriod);
        // initConstants runs here, before any subclass field initializers have executed. An
        // override must not depend on its own class's initialized fields, because at this point
        // they still hold default values.
        initConstants();
    }

    public GenericNECProjector(String ip, int port, int maximumProblems, long timeBetweenProblems, long pollingPeriod) throws IOException, Projector.ProjectorException {
        super(ip, port, maximumProblems, timeBetweenProblems, pollingPeriod);
        initConstants();
    }

    /**
     * initializes all constants based on the projector model. Should be overriden, but be sure to call initDefaultConstants too!
     */
    protected abstract void initConstants();

    /**
     * modelindependent constants are defined here
     */
    protected void initDefaultConstants() {
        // This replaces the list rather than adding to it, so any states added before this call
        // are lost. An initConstants override has to call this method first and then add its
        // model-specific states.
        currentStates = new ArrayList<String>();

        // general
        currentStates.add("Power");
        currentStates.add("Mute");
        currentStates.add("Input");
        currentStates.add("Cooling");
        currentStates.add("SoundMute");
        currentStates.add("IndicationType");
        currentStates.add("VerticalFrequency");
        currentStates.add("HorizontalFrequency");

        // inquire model/software comments
        currentStates.add("Model");
        currentStates.add("ModelName");
        currentStates.add("ProjectorID");
        currentStates.add("UserRegistrationName");
        currentStates.add("TestPatternName");
        currentStates.add("TestPatternColors");
        currentStates.add("ForcedOnScreenMute");
        currentStates.add("SelectingSignalProcessing");
        currentStates.add("OnScreenDisplay");
        currentStates.add("OnScreenMute");
        currentStates.add("Freeze");
        currentStates.add("IndicatedContents");
        currentStates.add("StatusOfOperation");
        currentStates.add("PCCardInserted");
        currentStates.add("USBMouseConnected");
        currentStates.add("EntryListCustomized");
        currentStates.add("Brightness");
        currentStates.add("Sharpness");
        currentStates.add("Contrast");
        currentStates.add("Color");
        currentStates.add("Hue");
        currentStates.add("VerticalDetail");
        currentStates.add("VDDelayAdjustment");
        currentStates.add("VDDelayFieldInvert");
        currentStates.add("VDDelayOffset");
        currentStates.add("ClampTiming");
        currentStates.add("ClampTimingAdjust");
        currentStates.add("Volume");
        currentStates.add("Bass");
        currentStates.add("Treble");
        currentStates.add("ProjectorName");
        currentStates.add("LampHours");
        currentStates.add("FilterUsageHours");
        currentStates.add("PanelUsageHours");
        currentStates.add("ProjectorUsageHours");
        currentStates.add("LampWarningRemainingHours");
        currentStates.add("LampErrorRemainingHours");
        currentStates.add("LampRemainingAmount");
        currentStates.add("FilterWarningRemainingHours");

        currentStates.add("Volume");
        currentStates.add("BlankingTop");
        currentStates.add("BlankingBottom");
        currentStates.add("BlankingLeft");
        currentStates.add("BlankingRight");
        currentStates.add("BlankingOnOff");
        currentStates.add("ImageAutoAdjust");
        currentStates.add("ImagePositionH");
        currentStates.add("ImagePositionV");
        currentStates.add("ImagePixelAdjustClock");
        currentStates.add("ImagePixelAdjustPhase");
        currentStates.add("ImageVideoFilter");
        currentStates.add("ImageResolution");
        currentStates.add("ImageAmplitudeH");
        currentStates.add("ImageAmplitudeV");
        currentStates.add("ImageInputSignalSizeH");
        currentStates.add("ImageInputSignalSizeV");
        currentStates.add("ImageOutputSignalSizeH");
        currentStates.add("ImageOutputSignalSizeV");
        currentStates.add("ImageOutputPositionH");
        currentStates.add("ImageOutputPositionV");
        currentStates.add("ImageSyncProtectionUpper");
        currentStates.add("ImageSyncProtectionLower");
        currentStates.add("ColorTemperature");
        currentStates.add("WhiteBalanceBrightnessR");
        currentStates.add("WhiteBalanceBrightnessG");
        currentStates.add("WhiteBalanceBrightnessB");
        currentStates.add("WhiteBalanceContrastR");
        currentStates.add("WhiteBalanceContrastG");
        currentStates.add("WhiteBalanceContrastB");
        currentStates.add("VideoModeGamma");
        currentStates.add("AspectRatioInputSignal");
        currentStates.add("AspectRatioDisplayArea");
        currentStates.add("MotionLevel");
        currentStates.add("NoiseReductionLuminance");
        currentStates.add("NoiseReductionChrominance");
        currentStates.add("SelectColorMatrix");
        currentStates.add("VApertureVerticalDetail");
        currentStates.add("WBCompressWhite");
        currentStates.add("WBCompressBlackBlackExpansion");
        currentStates.add("Telecine");
        currentStates.add("YCDelay");
        currentStates.add("Dithering");
        currentStates.add("VDDelayAdjustment");
        currentStates.add("VDDelayFieldInvert");
        currentStates.add("VDDelayOffset");
        currentStates.add("MotionSelect");
        currentStates.add("SelectColorMatrixType");
        currentStates.add("YTRAdjustmentGain");
        currentStates.add("YTRAdjustmentTap");
        currentStates.add("YTRAdjustmentGain2");
        currentStates.add("YTRAdjustmentTap2");
        currentStates.add("CTRAdjustmentGain");
        currentStates.add("CTRAdjustmentTap");
        currentStates.add("CTRAdjustmentGain2");
        currentStates.add("CTRAdjustmentTap2");
        currentStates.add("SharpnessTap");
        currentStates.add("WhiteCorrectPosition");
        currentStates.add("WhiteCorrectGain");
        currentStates.add("BlackCorrectPosition");
        currentStates.add("BlackCorrectGain");
        currentStates.add("BlackCorrectInvGain");
        currentStates.add("LampOutput");
        currentStates.add("SignalLevelAutoControl");
        currentStates.add("SignalLevelRGBGainR");
        currentStates.add("SignalLevelRGBGainG");
        currentStates.add("SignalLevelRGBGainB");
        currentStates.add("SignalLevelYCbCrGainY");
        currentStates.add("SignalLevelYCbCrGainCb");
        currentStates.add("SignalLevelYCbCrGainCr");
        currentStates.add("SignalLevelYPbPrGainY");
        currentStates.add("SignalLevelYPbPrGainPb");
        currentStates.add("SignalLevelYPbPrGainPr");
        currentStates.add("ClampTiming");
        currentStates.add("ClampTimingAdjust");
        currentStates.add("ConvergenceRedH");
        currentStates.add("ConvergenceRedV");
        currentStates.add("ConvergenceGreenH");
        currentStates.add("ConvergenceGreenV");
        currentStates.add("ConvergenceBlueH");
        currentStates.add("ConvergenceBlueV");
        currentStates.add("SwitcherGainR");
        currentStates.add("SwitcherGainG");
        currentStates.add("SwitcherGainB");
        currentStates.add("SwitcherGainVolume");
        currentStates.add("PanelSizeH");
        currentStates.add("PanelSizeV");
        currentStates.add("PanelPositionH");
        currentStates.add("PanelPositionV");
        currentStates.add("SignalLevelWhiteGain");
        currentStates.add("RefWhiteBalBrightnessR");
        currentStates.add("RefWhiteBalBrightnessG");
        currentStates.add("RefWhiteBalBrightnessB");
        currentStates.add("RefWhiteBalContrastR");
        currentStates.add("RefWhiteBalContrastG");
        currentStates.add("RefWhiteBalContrastB");
        currentStates.add("Overscan");
        currentStates.add("Edge");
        currentStates.add("SynchronizeOffOn");
        currentStates.add("SynchronizeAdjust");
        currentStates.add("InputSignalPositionH");
        currentStates.add("InputSignalPositionV");
        currentStates.add("SignalType");
        currentStates.add("ColorCorrectOnOff");
        currentStates.add("ColorCorrectGRGain");
        currentStates.add("ColorCorrectGBGain");
        currentStates.add("ColorCorrectBRGain");
        currentStates.add("ColorCorrectBGGain");
        currentStates.add("ColorCorrectRGGain");
        currentStates.add("ColorCorrectRBGain");
        currentStates.add("ColorCorrectUGain");
        currentStates.add("ColorCorrectVGain");
        currentStates.add("HDDelay");
        currentStates.add("RefPedestalLevelULevel");
        currentStates.add("RefPedestalLevelVLevel");
        currentStates.add("StackClock");
        currentStates.add("SubBrightnessR");
        currentStates.add("SubBrightnessG");
        currentStates.add("SubBrightnessB");
        currentStates.add("YContrast");
        currentStates.add("YGammaCorrection");
        currentStates.add("SetupLevel");
        currentStates.add("SetupLevelAdjust");
        currentStates.add("SetupLevelCorrection");
        currentStates.add("DCL");
        currentStates.add("ColorSpace");
        currentStates.add("RGBSharpness");
        currentStates.add("FCLKPhase");
        currentStates.add("ColorCorrectionMode");
        currentStates.add("ColorCorrectionColorTune");
        currentStates.add("ColorCorrectionYellow");
        currentStates.add("ColorCorrectionMagenta");
        currentStates.add("ColorCorrectionCyan");
        currentStates.add("ColorCorrectionWhite");
        currentStates.add("Through");
        currentStates.add("RefAutoWhiteColorTempR");
        currentStates.add("RefAutoWhiteColorTempG");
        currentStates.add("RefAutoWhiteColorTempB");
        currentStates.add("Position");
        currentStates.add("ScreenPosition");
        currentStates.add("SweetVision");
        currentStates.add("SweetVisionSplit");
        currentStates.add("SubColorR");
        currentStates.add("SubColorG");
        currentStates.add("SubColorB");
        currentStates.add("PictureManagement");
        currentStates.add("ColorCorrection2Red");
        currentStates.add("ColorCorrection2Green");
        currentStates.add("ColorCorrection2Blue");
        currentStates.add("ColorCorrection2Yellow");
        currentStates.add("ColorCorrection2Magenta");
        currentStates.add("ColorCorrection2Cyan");
        currentStates.add("ColorCorrection2ColorGain");
        currentStates.add("ColorTemperatureEnable");
        currentStates.add("WhitePeaking");
        currentStates.add("Deinterlace");
        currentStates.add("BaseSetting");
        currentStates.add("CornerstoneTLeftH");
        currentStates.add("CornerstoneTLeftV");
        currentStates.add("CornerstoneTRightH");
        currentStates.add("CornerstoneTRightV");
        currentStates.add("CornerstoneBRightH");
        currentStates.add("CornerstoneBRightV");
        currentStates.add("CornerstoneBLeftH");
        currentStates.add("CornerstoneBLeftV");
        currentStates.add("CornerstoneExecute");
        currentStates.add("ContrastEnhancement");
        currentStates.add("VariableYCDelay");
        currentStates.add("TintCorrection");
        currentStates.add("YGamma");
        currentStates.add("RefColorCorRed");
        currentStates.add("RefColorCorGreen");
        currentStates.add("RefColorCorBlue");
        currentStates.add("RefColorCorYellow");
        currentStates.add("RefColorCorMagenta");
        currentStates.add("RefColorCorCyan");
        currentStates.add("RefColorCorColorGain");
        currentStates.add("Saturation");
        currentStates.add("PincushionHorizontal");
        currentStates.add("PincushionVertical");
        currentStates.add("PincushionBalance");
        currentStates.add("DigitalZoomZoom");
        currentStates.add("DigitalZoomHorizontalPosition");
        currentStates.add("DigitalZoomVerticalPosition");
        currentStates.add("WhiteBalDualBrightnessR");
        currentStates.add("WhiteBalDualBrightnessG");
        currentStates.add("WhiteBalDualBrightnessB");
        currentStates.add("WhiteBalDualContrastR");
        currentStates.add("WhiteBalDualContrastG");
        currentStates.add("WhiteBalDualContrastB");
        currentStates.add("WhiteBalLamp1BrightnessR");
        currentStates.add("WhiteBalLamp1BrightnessG");
        currentStates.add("WhiteBalLamp1BrightnessB");
        currentStates.add("WhiteBalLamp1ContrastR");
        currentStates.add("WhiteBalLamp1ContrastG");
        currentStates.add("WhiteBalLamp1ContrastB");
        currentStates.add("WhiteBalLamp2BrightnessR");
        currentStates.add("WhiteBalLamp2BrightnessG");
        currentStates.add("WhiteBalLamp2BrightnessB");
        currentStates.add("WhiteBalLamp2ContrastR");
        currentStates.add("WhiteBalLamp2ContrastG");
        currentStates.add("WhiteBalLamp2ContrastB");
        currentStates.add("ColorCorDualRed");
        currentStates.add("ColorCorDualGreen");
        currentStates.add("ColorCorDualBlue");
        currentStates.add("ColorCorDualYellow");
        currentStates.add("ColorCorDualMagenta");
        currentStates.add("ColorCorDualCyan");
        currentStates.add("ColorCorDualColorGain");
        currentStates.add("ColorCorLamp1Red");
        currentStates.add("ColorCorLamp1Green");
        currentStates.add("ColorCorLamp1Blue");
        currentStates.add("ColorCorLamp1Yellow");
        currentStates.add("ColorCorLamp1Magenta");
        currentStates.add("ColorCorLamp1Cyan");
        currentStates.add("ColorCorLamp1ColorGain");
        currentStates.add("ColorCorLamp2Red");
        currentStates.add("ColorCorLamp2Green");
        currentStates.add("ColorCorLamp2Blue");
        currentStates.add("ColorCorLamp2Yellow");
        currentStates.add("ColorCorLamp2Magenta");
        currentStates.add("ColorCorLamp2Cyan");
        currentStates.add("ColorCorLamp2ColorGain");
        currentStates.add("PicturePreset");
        currentStates.add("SweetVisionMode");
        currentStates.add("SweetVisionLevel");
        currentStates.add("VerticalEnhancer");
        currentStates.add("IPConverter");
        currentStates.add("LampModeAdjust");
        currentStates.add("WallColor");
        currentStates.add("PictureMode");
        currentStates.add("IsLampEco");

    }

    @Override
    public String[] getStateProperties() {
        // The result is a fresh array on every call, so callers may change it without affecting
        // currentStates. Throws a NullPointerException if initDefaultConstants has never run.
        String[] response = currentStates.toArray(new String[currentStates.size()]);
        // Natural String order, which is case-sensitive. Callers therefore see alphabetical order,
        // not the order in which the states were added.
        Arrays.sort(response);
        return response;
    }

    /**
     * composes a command with a correct checksum from the arguments given.
     *
     * @param beginning the first part of the command. Usually the constant for
     * a command.
     * @param rest additional parameter. Usually written as an byte[]. The
     * order is kept.
     * @return the ready to send command-message
     */
    private byte[] composeCommand(byte[] beginning, byte... rest) {
        // generating complete byte-array
        byte[] newOne = new byte[beginning.length + rest.length + 1];
        // The result is beginning, then rest, then one checksum byte, so the array is one byte
        // longer than the two inputs together. An empty rest is allowed and yields beginning plus
        // its checksum.
        for (int i = 0; i < beginning.length; i++) {
            newOne[i] = beginning[i];
        }
        for (int i = 0; i < rest.length; i++) {
            newOne[i + beginning.length] = rest[i];
        }
        // appending checksum (byte sum, wraps around)
        byte check = 0;
        // The sum runs over every byte except the last slot, which still holds 0 and is about to
        // receive the checksum. Byte addition wraps modulo 256: 0xA0 + 0x70 = 0x110, so 0x10 is
        // stored.
        for (int i = 0; i < newOne.length - 1; i++) {
            check += newOne[i];
        }
        // The receiver recomputes the same sum, and isLogicalException checks it this way, so the
        // checksum must stay the final byte.
        newOne[newOne.length - 1] = check;
        return newOne;
    }

    /**
     * The first value of the returned pair is true when the reply is a logical error, and the
     * second is then the reason. A good reply gives (false, null). answere needs at least one byte
     * and at least as many bytes as the "CINFO SUCCESS" prefix, otherwise the indexing throws. A
     * missing or non-byte[] entry for that key throws as well.
     */
    @Override
    protected Pair<Boolean, String> isLogicalException(byte[] message, byte[] answere, Map<String, Object> customisationParameter) {
        // check checksum
        byte check = 0;
        // This is the same wrapping byte sum that composeCommand appends, taken over all bytes but
        // the last.
        for (int i = 0; i < answere.length - 1; i++) {
            check += answere[i];
        }
        // The checksum is tested before the prefix. A corrupted frame is therefore reported as a
        // checksum error even if its prefix also differs.
        if (answere[answere.length - 1] != check) {
            return new Pair<Boolean, String>(true, "the checksum was not correct. It should have been " + check + " but was " + answere[answere.length - 1]);
        }
        // check success
        // reading which is the currect success-bit-combination
        byte[] successBegin = ((byte[]) customisationParameter.get("CINFO SUCCESS"));
        // reading the Projector value
        boolean success = true;
        // Every prefix byte is compared, with no early exit. A single mismatch makes the whole
        // reply a failure.
        for (int i = 0; i < successBegin.length; i++) {
            success &= successBegin[i] == answere[i];
        }
        // return correct value
        if (success) {
            // A null message means the reply was accepted.
            return new Pair<Boolean, String>(false, null);
        } else {
            // The error text lists every byte of the reply, checksum included, so the raw failure
            // frame can be read from the message.
            StringBuilder outString = new StringBuilder(4 * answere.length);
            outString.append("the Projector has returned:");

            for (int i = 0; i < answere.length; i++) {
                outString.append(" ");
                outString.append(Toolbox.byteToString(answere[i]));
            }
            return new Pair<Boolean, String>(true, outString.toString());
        }
    }

    /**
     * Reads one reply in two steps. First come exactly as many bytes as the "CINFO SUCCESS" prefix
     * has. Those bytes decide how many more to read. The order matters because failure replies and
     * success replies have different lengths, so the prefix must be known first. The map must hold
     * a byte[] under "CINFO SUCCESS" and Integers under "CINFO SUCCESS LENGTH" and "CINFO FAILURE
     * LENGTH". A missing length entry throws a NullPointerException on unboxing.
     */
    @Override
    protected byte[] gatherResponse(Map<String, Object> customisationParameter) throws IOException {
        // reading which is the currect success-bit-combination
        byte[] successBegin = ((byte[]) customisationParameter.get("CINFO SUCCESS"));

        // gathering the common success
        byte[] begin = gatherResponseByNumberOfBytes(successBegin.length);
        // check success
        boolean success = true;
        // Any mismatch in the prefix switches to the failure length. The prefix alone decides
        // which length applies.
        for (int i = 0; i < successBegin.length; i++) {
            success &= successBegin[i] == begin[i];
        }
        // gathering rest (error/data)
        int length;
        // Both configured lengths count only the bytes after the prefix.
        if (success) {
            length = (Integer) customisationParameter.get("CINFO SUCCESS LENGTH");
        } else {
            length = (Integer) customisationParameter.get("CINFO FAILURE LENGTH");
        }
        // The returned array is prefix plus remainder. With a 4-byte prefix and a success length
        // of 2, six bytes are returned.
        byte[] rest = gatherResponseByNumberOfBytes(length);
        // The size comes from the configured length, not from rest.length. This keeps the frame at
        // the size the protocol constants define.
        byte[] returnArray = new byte[length + begin.length];
        for (int i = 0; i < begin.length; i++) {
            returnArray[i] = begin[i];
        }
        for (int i = 0; i < rest.length; i++) {
            returnArray[i + begin.length] = rest[i];
        }
        return returnArray;
    }

}
