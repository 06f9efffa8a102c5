package de.milaro.devices.projectors.implementations;
import de.milaro.devices.projectors.AbstractProjector;

/**
 * Abstract base that holds cached projector state and exposes it through IGenericNECProjector.
 * Every field is a reference type, so a value that has not been stored yet reads back as null
 * rather than as a zero or false default. Callers must tell "unknown" apart from a real reading.
 */
public abstract class GenericNECProjector extends AbstractProjector implements IGenericNECProjector {
    
    /**
     * Kept separate from modelName. The two getters return different fields, so one must not be
     * used to stand in for the other.
     */
    private String model;

    /**
     * Frequencies are kept as text exactly as stored, not parsed. Any arithmetic on them needs an
     * explicit parse that can fail on non-numeric content.
     */
    private String horizontalFrequency;
    private String verticalFrequency;
    private String modelName;
    /**
     * Java bytes are signed, holding -128 to 127. A raw ID byte of 0xC8 reads back as -56, so use
     * (id & 0xFF) to get 200 before comparing with an unsigned value.
     */
    private Byte projectorID;
    private String userRegistrationName;

    /**
     * Primitive array, so once created every element starts as false. The field itself stays null
     * until an array is assigned, so check the reference before indexing.
     */
    private boolean[] testPatternColors;

    /**
     * Tri-state flags: true, false, or null while unknown. Keep them boxed so the null state
     * survives.
     */
    private Boolean forcedOnScreenMute;
    private Boolean onScreenDisplay;
    private Boolean selectingSignalProcessing;
    private String statusOfOperation;
    private Boolean pcCardInserted;
    private Boolean usbMouseConnected;
    private Boolean entryListCustomized;
    private Boolean onScreenMute;
    private String indicatedContents;

    /**
     * Boxed so a missing reading stays null. Unboxing into int with a null value throws
     * NullPointerException.
     */
    private Integer volume;
    private Integer bass;
    private Integer treble;

    private Integer verticalKeystone;
    private Integer horizontalKeystone;

    private String projectorName;

    /**
     * Usage counters are kept as hours in Double, so fractional hours survive. Comparing two of
     * them with == compares object identity, not value; use equals or unbox first.
     */
    private Double lampHours;
    private Double filterUsageHours;
    private Double panelUsageHours;
    private Double projectorUsageHours;

    private Boolean freeze;
    private Boolean isLampEco;

    /**
     * Short holds -32768 to 32767. A raw 16-bit reading above 32767 wraps negative; for example,
     * 40000 is stored as -25536 and needs (v & 0xFFFF) to read back as 40000.
     */
    private Short blankingTop;
    private Short blankingBottom;
    private Short blankingLeft;
    private Short blankingRight;
    private Short blankingOnOff;

    /**
     * The adjustment values below share the Short range rule above. Each is null until a value is
     * stored.
     */
    private Short imageAutoAdjust;
    private Short imagePositionH;
    private Short imagePositionV;
    private Short imagePixelAdjustClock;
    private Short imagePixelAdjustPhase;
    private Short imageVideoFilter;
    private Short imageResolution;
    private Short imageAmplitudeH;
    private Short imageAmplitudeV;
    private Short imageInputSignalSizeH;
    private Short imageInputSignalSizeV;
    private Short imageOutputSignalSizeH;
    private Short imageOutputSignalSizeV;
    private Short imageOutputPositionH;
    private Short imageOutputPositionV;
    private Short imageSyncProtectionUpper;
    private Short imageSyncProtectionLower;

    private Short colorTemperature;
    private Short whiteBalanceBrightnessR;
    private Short whiteBalanceBrightnessG;
    private Short whiteBalanceBrightnessB;
    private Short whiteBalanceContrastR;
    private Short whiteBalanceContrastG;
    private Short whiteBalanceContrastB;
    private Short videoModeGamma;
    private Short aspectRatioInputSignal;
    private Short aspectRatioDisplayArea;
    private Short motionLevel;
    private Short noiseReductionLuminance;
    private Short noiseReductionChrominance;
    private Short selectColorMatrix;
    private Short vApertureVerticalDetail;
    private Short wBCompressWhite;
    private Short wBCompressBlackBlackExpansion;
    private Short telecine;
    private Short yCDelay;
    private Short dithering;
    private Short vDDelayAdjustment;
    private Short vDDelayFieldInvert;
    private Short vDDelayOffset;
    private Short motionSelect;

    private Short selectColorMatrixType;
    private Short yTRAdjustmentGain;
    private Short yTRAdjustmentTap;
    private Short yTRAdjustmentGain2;
    private Short yTRAdjustmentTap2;
    private Short cTRAdjustmentGain;
    private Short cTRAdjustmentTap;
    private Short cTRAdjustmentGain2;
    private Short cTRAdjustmentTap2;
    private Short sharpnessTap;
    private Short whiteCorrectPosition;
    private Short whiteCorrectGain;
    private Short blackCorrectPosition;
    private Short blackCorrectGain;
    private Short blackCorrectInvGain;
    private Short lampOutput;
    private Short signalLevelAutoControl;
    private Short signalLevelRGBGainR;
    private Short signalLevelRGBGainG;
    private Short signalLevelRGBGainB;
    private Short signalLevelYCbCrGainY;
    private Short signalLevelYCbCrGainCb;
    private Short signalLevelYCbCrGainCr;
    private Short signalLevelYPbPrGainY;
    private Short signalLevelYPbPrGainPb;
    private Short signalLevelYPbPrGainPr;
    private Short clampTiming;
    private Short clampTimingAdjust;
    private Short convergenceRedH;
    private Short convergenceRedV;
    private Short convergenceGreenH;
    private Short convergenceGreenV;
    private Short convergenceBlueH;
    private Short convergenceBlueV;
    private Short switcherGainR;
    private Short switcherGainG;
    private Short switcherGainB;
    private Short switcherGainVolume;
    private Short panelSizeH;
    private Short panelSizeV;
    private Short panelPositionH;
    private Short panelPositionV;
    private Short signalLevelWhiteGain;
    private Short refWhiteBalBrightnessR;
    private Short refWhiteBalBrightnessG;
    private Short refWhiteBalBrightnessB;
    private Short refWhiteBalContrastR;
    private Short refWhiteBalContrastG;
    private Short refWhiteBalContrastB;

    private Short overscan;
    private Short edge;
    private Short synchronizeOffOn;
    private Short synchronizeAdjust;
    private Short inputSignalPositionH;
    private Short inputSignalPositionV;
    private Short signalType;
    private Short colorCorrectOnOff;
    private Short hDDelay;

    /**
     * Remaining-time values are Double like the usage counters above. Only lampRemainingAmount is
     * a Byte, so it follows the signed byte rule instead.
     */
    private Double lampErrorRemainingHours;
    private Double lampWarningRemainingHours;
    /**
     * Signed byte as well. Anything stored above 127 reads back negative unless masked with 0xFF.
     */
    private Byte lampRemainingAmount;
    private Double filterWarningRemainingHours;

    @Override
    public String getHorizontalFrequency() {
        return horizontalFrequency;
    }

    @Override
    public String getVerticalFrequency() {
        return verticalFrequency;
    }

    @Override
    public String getModel() {
        return model;
    }

    @Override
    public String getModelName() {
        return modelName;
    }

    @Override
    public Byte getProjectorID() {
        return projectorID;
    }

    @Override
    public String getUserRegistrationName() {
        return userRegistrationName;
    }

    /**
     * Returns the stored array itself, not a copy. Writing to an element changes this object's
     * state for every later caller. The result is null if no array has been assigned.
     */
    @Override
    public boolean[] getTestPatternColors() {
        return testPatternColors;
    }

    /**
     * A null result means the flag is not known. Writing `if (getForcedOnScreenMute())` unboxes it
     * and throws NullPointerException in that case. The same applies to every Boolean getter here.
     */
    @Override
    public Boolean getForcedOnScreenMute() {
        return forcedOnScreenMute;
    }

    @Override
    public Boolean getOnScreenDisplay() {
        return onScreenDisplay;
    }

    @Override
    public Boolean getSelectingSignalProcessing() {
        return selectingSignalProcessing;
    }

    @Override
    public String getStatusOfOperation() {
        return statusOfOperation;
    }

    @Override
    public Boolean getPCCardInserted() {
        return pcCardInserted;
    }

    @Override
    public Boolean getUSBMouseConnected() {
        return usbMouseConnected;
    }

    @Override
    public Boolean getEntryListCustomized() {
        return entryListCustomized;
    }

    @Override
    public Boolean getOnScreenMute() {
        return onScreenMute;
    }

    @Override
    public String getIndicatedContents() {
        return indicatedContents;
    }

    /**
     * Auto-unboxing this into int, for example in arithmetic, throws NullPointerException while
     * the value is unknown. Check for null first. Bass, treble and both keystone getters behave
     * the same way.
     */
    @Override
    public Integer getVolume() {
        return volume;
    }

    @Override
    public Integer getBass() {
        return bass;
    }

    @Override
    public Integer getTreble() {
        return treble;
    }

    @Override
    public Integer getVerticalKeystone() {
        return verticalKeystone;
    }

    @Override
    public Integer getHorizontalKeystone() {
        return horizontalKeystone;
    }

    @Override
    public String getProjectorName() {
        return projectorName;
    }

    /**
     * Returns the boxed Double as stored, and null before any value is set. The other hour getters
     * below follow the same rule.
     */
    @Override
    public Double getLampHours() {
        return lampHours;
    }

    @Override
    public Double getFilterUsageHours() {
        return filterUsageHours;
    }

    @Override
    public Double getPanelUsageHours() {
        return panelUsageHours;
    }

    @Override
    public Double getProjectorUsageHours() {
        return projectorUsageHours;
    }

    @Override
    public Double getLampWarningRemainingHours() {
        return lampWarningRemainingHours;
    }

    @Override
    public Double getLampErrorRemainingHours() {
        return lampErrorRemainingHours;
    }

    /**
     * The result is the signed Byte described at the field. Mask with 0xFF before treating it as
     * an unsigned amount.
     */
    @Override
    public Byte getLampRemainingAmount() {
        return lampRemainingAmount;
    }

    @Override
    public Double getFilterWarningRemainingHours() {
        return filterWarningRemainingHours;
    }

    @Override
    public Boolean getFreeze() {
        return freeze;
    }

    @Override
    public Boolean getIsLampEco() {
        return isLampEco;
    }

    /**
     * All Short getters from here on return the stored value unchanged. No range check or unsigned
     * conversion happens in this class, so callers apply any masking.
     */
    @Override
    public Short getBlankingTop() {
        return blankingTop;
    }

    @Override
    public Short getBlankingBottom() {
        return blankingBottom;
    }

    @Override
    public Short getBlankingLeft() {
        return blankingLeft;
    }

    @Override
    public Short getBlankingRight() {
        return blankingRight;
    }
    
    @Override
    public Short getBlankingOnOff() {
        return blankingOnOff;
    }

    @Override
    public Short getImageAutoAdjust() {
        return imageAutoAdjust;
    }

    @Override
    public Short getImagePositionH() {
        return imagePositionH;
    }

    @Override
    public Short getImagePositionV() {
        return imagePositionV;
    }

    @Override
    public Short getImagePixelAdjustClock() {
        return imagePixelAdjustClock;
    }

    @Override
    public Short getImagePixelAdjustPhase() {
        return imagePixelAdjustPhase;
    }

    @Override
    public Short getImageVideoFilter() {
        return imageVideoFilter;
    }

    @Override
    public Short getImageResolution() {
        return imageResolution;
    }

    @Override
    public Short getImageAmplitudeH() {
        return imageAmplitudeH;
    }

    @Override
    public Short getImageAmplitudeV() {
        return imageAmplitudeV;
    }

    @Override
    public Short getImageInputSignalSizeH() {
        return imageInputSignalSizeH;
    }

    @Override
    public Short getImageInputSignalSizeV() {
        return imageInputSignalSizeV;
    }

    @Override
    public Short getImageOutputSignalSizeH() {
        return imageOutputSignalSizeH;
    }

    @Override
    public Short getImageOutputSignalSizeV() {
        return imageOutputSignalSizeV;
    }

    @Override
    public Short getImageOutputPositionH() {
        return imageOutputPositionH;
    }

    @Override
    public Short getImageOutputPositionV() {
        return imageOutputPositionV;
    }

    @Override
    public Short getImageSyncProtectionUpper() {
        return imageSyncProtectionUpper;
    }

    @Override
    public Short getImageSyncProtectionLower() {
        return imageSyncProtectionLower;
    }

    @Override
    public Short getColorTemperature() {
        return colorTemperature;
    }

    @Override
    public Short getWhiteBalanceBrightnessR() {
        return whiteBalanceBrightnessR;
    }

    @Override
    public Short getWhiteBalanceBrightnessG() {
        return whiteBalanceBrightnessG;
    }

    @Override
    public Short getWhiteBalanceBrightnessB() {
        return whiteBalanceBrightnessB;
    }

    @Override
    public Short getWhiteBalanceContrastR() {
        return whiteBalanceContrastR;
    }

    @Override
    public Short getWhiteBalanceContrastG() {
        return whiteBalanceContrastG;
    }

    @Override
    public Short getWhiteBalanceContrastB() {
        return whiteBalanceContrastB;
    }

    @Override
    public Short getVideoModeGamma() {
        return videoModeGamma;
    }

    @Override
    public Short getAspectRatioInputSignal() {
        return aspectRatioInputSignal;
    }

    @Override
    public Short getAspectRatioDisplayArea() {
        return aspectRatioDisplayArea;
    }

    @Override
    public Short getMotionLevel() {
        return motionLevel;
    }

    @Override
    public Short getNoiseReductionLuminance() {
        return noiseReductionLuminance;
    }

    @Override
    public Short getNoiseReductionChrominance() {
        return noiseReductionChrominance;
    }

    @Override
    public Short getSelectColorMatrix() {
        return selectColorMatrix;
    }

    @Override
    public Short getVApertureVerticalDetail() {
        return vApertureVerticalDetail;
    }

    @Override
    public Short getWBCompressWhite() {
        return wBCompressWhite;
    }

    @Override
    public Short getWBCompressBlackBlackExpansion() { 
        return wBCompressBlackBlackExpansion;
    }

    @Override
    public Short getTelecine() {
        return telecine;
    }

    @Override
    public Short getYCDelay() {
        return yCDelay;
    }

    @Override
    public Short getDithering() {
        return dithering;
    }

    @Override
    public Short getVDDelayAdjustment() {
        return vDDelayAdjustment;
    }

    @Override
    public Short getVDDelayFieldInvert() {
        return vDDelayFieldInvert;
    }

    @Override
    public Short getVDDelayOffset() {
        return vDDelayOffset;
    }

    @Override
    public Short getMotionSelect() {
        return motionSelect;
    }

    @Override
    public Short getSelectColorMatrixType() {
        return selectColorMatrixType;
    }

    @Override
    public Short getYTRAdjustmentGain() {
        return yTRAdjustmentGain;
    }

    @Override
    public Short getYTRAdjustmentTap() {
        return yTRAdjustmentTap;
    }

    @Override
    public Short getYTRAdjustmentGain2() {
        return yTRAdjustmentGain2;
    }

    @Override
    public Short getYTRAdjustmentTap2() {
        return yTRAdjustmentTap2;
    }

    @Override
    public Short getCTRAdjustmentGain() {
        return cTRAdjustmentGain;
    }

    @Override
    public Short getCTRAdjustmentTap() {
        return cTRAdjustmentTap;
    }

    @Override
    public Short getCTRAdjustmentGain2() {
        return cTRAdjustmentGain2;
    }

    @Override
    public Short getCTRAdjustmentTap2() {
        return cTRAdjustmentTap2;
    }

    @Override
    public Short getSharpnessTap() {
        return sharpnessTap;
    }

    @Override
    public Short getWhiteCorrectPosition() {
        return whiteCorrectPosition;
    }

    @Override
    public Short getWhiteCorrectGain() {
        return whiteCorrectGain;
    }

    @Override
    public Short getBlackCorrectPosition() {
        return blackCorrectPosition;
    }

    @Override
    public Short getBlackCorrectGain() {
        return blackCorrectGain;
    }

    @Override
    public Short getBlackCorrectInvGain() {
        return blackCorrectInvGain;
    }

    @Override
    public Short getLampOutput() {
        return lampOutput;
    }

    @Override
    public Short getSignalLevelAutoControl() {
        return signalLevelAutoControl;
    }

    @Override
    public Short getSignalLevelRGBGainR() {
        return signalLevelRGBGainR;
    }

    @Override
    public Short getSignalLevelRGBGainG() {
        return signalLevelRGBGainG;
    }

    @Override
    public Short getSignalLevelRGBGainB() {
        return signalLevelRGBGainB;
    }

    @Override
    public Short getSignalLevelYCbCrGainY() {
        return signalLevelYCbCrGainY;
    }

    @Override
    public Short getSignalLevelYCbCrGainCb() {
        return signalLevelYCbCrGainCb;
    }

    @Override
    public Short getSignalLevelYCbCrGainCr() {
        return signalLevelYCbCrGainCr;
    }

    @Override
    public Short getSignalLevelYPbPrGainY() {
        return signalLevelYPbPrGainY;
    }

    @Override
    public Short getSignalLevelYPbPrGainPb() {
        return signalLevelYPbPrGainPb;
    }

    @Override
    public Short getSignalLevelYPbPrGainPr() {
        return signalLevelYPbPrGainPr;
    }

    @Override
    public Short getClampTiming() {
        return clampTiming;
    }

    @Override
    public Short getClampTimingAdjust() {
        return clampTimingAdjust;
    }

    @Override
    public Short getConvergenceRedH() {
        return convergenceRedH;
    }

    @Override
    public Short getConvergenceRedV() {
        return convergenceRedV;
    }

    @Override
    public Short getConvergenceGreenH() {
        return convergenceGreenH;
    }

    @Override
    public Short getConvergenceGreenV() {
        return convergenceGreenV;
    }

    @Override
    public Short getConvergenceBlueH() {
        return convergenceBlueH;
    }

    @Override
    public Short getConvergenceBlueV() {
        return convergenceBlueV;
    }

    @Override
    public Short getSwitcherGainR() {
        return switcherGainR;
    }

    @Override
    public Short getSwitcherGainG() {
        return switcherGainG;
    }

    @Override
    public Short getSwitcherGainB() {
        return switcherGainB;
    }

    @Override
    public Short getSwitcherGainVolume() {
        return switcherGainVolume;
    }

    @Override
    public Short getPanelSizeH() {
        return panelSizeH;
    }

    @Override
    public Short getPanelSizeV() {
        return panelSizeV;
    }

    @Override
    public Short getPanelPositionH() {
        return panelPositionH;
    }

    @Override
    public Short getPanelPositionV() {
        return panelPositionV;
    }

    @Override
    public Short getSignalLevelWhiteGain() {
        return signalLevelWhiteGain;
    }

    @Override
    public Short getRefWhiteBalBrightnessR() {
        return refWhiteBalBrightnessR;
    }

    @Override
    public Short getRefWhiteBalBrightnessG() {
        return refWhiteBalBrightnessG;
    }

    @Override
    public Short getRefWhiteBalBrightnessB() {
        return refWhiteBalBrightnessB;
    }

    @Override
    public Short getRefWhiteBalContrastR() {
        return refWhiteBalContrastR;
    }

    @Override
    public Short getRefWhiteBalContrastG() {
        return refWhiteBalContrastG;
    }

    @Override
    public Short getRefWhiteBalContrastB() {
        return refWhiteBalContrastB;
    }

    @Override
    public Short getOverscan() {
        return overscan;
    }

    @Override
    public Short getEdge() {
        return edge;
    }

    @Override
    public Short getSynchronizeOffOn() {
        return synchronizeOffOn;
    }

    @Override
    public Short getSynchronizeAdjust() {
        return synchronizeAdjust;
    }

    @Override
    public Short getInputSignalPositionH() {
        return inputSignalPositionH;
    }

    @Override
    public Short getInputSignalPositionV() {
        return inputSignalPositionV;
    }

    @Override
    public Short getSignalType() {
        return signalType;
    }

    @Override
    public Short getColorCorrectOnOff() {
        return colorCorrectOnOff;
    }

    @Override
    public Short getColorCorrectGRGain() {
        return colorCorrectGRGain;
    }

    @Override
    public Short getColorCorrectGBGain() {
        return colorCorrectGBGain;
    }

    @Override
    public Short getColorCorrectBRGain() {
        return colorCorrectBRGain;
    }

    @Override
    public Short getColorCorrectBGGain() {
        return colorCorrectBGGain;
    }

    @Override
    public Short getColorCorrectRGGain() {
        return colorCorrectRGGain;
    }

    @Override
    public Short getColorCorrectRBGain() {
        return colorCorrectRBGain;
    }

    @Override
    public Short getColorCorrectUGain() {
        return colorCorrectUGain;
    }

    @Override
    public Short getColorCorrectVGain() {
        return colorCorrectVGain;
    }

    @Override
    public Short getHDDelay() {
        return hDDelay;
    }

    @Override
    public Short getRefPedestalLevelULevel() {
        return refPedestalLevelULevel;
    }

    @Override
    public Short getRefPedestalLevelVLevel() {
        return refPedestalLevelVLevel;
    }

    @Override
    public Short getStackClock() {
        return stackClock;
    }

    @Override
    public Short getSubBrightnessR() {
        return subBrightnessR;
    }

    @Override
    public Short getSubBrightnessG() {
        return subBrightnessG;
    }

    @Override
    public Short getSubBrightnessB() {
        return subBrightnessB;
    }

    @Override
    public Short getYContrast() {
        return yContrast;
    }

    @Override
    public Short getYGammaCorrection() {
        return yGammaCorrection;
    }

    @Override
    public Short getSetupLevel() {
        return setupLevel;
    }

    @Override
    public Short getSetupLevelAdjust() {
        return setupLevelAdjust;
    }

    @Override
    public Short getSetupLevelCorrection() {
        return setupLevelCorrection;
    }

    @Override
    public Short getDCL() {
        return dCL;
    }

    @Override
    public Short getColorSpace() {
        return colorSpace;
    }

    @Override
    public Short getRGBSharpness() {
        return rGBSharpness;
    }

    @Override
    public Short getFCLKPhase() {
        return fCLKPhase;
    }

    @Override
    public Short getColorCorrectionMode() {
        return colorCorrectionMode;
    }

    @Override
    public Short getColorCorrectionColorTune() {
        return colorCorrectionColorTune;
    }

    @Override
    public Short getColorCorrectionYellow() {
        return colorCorrectionYellow;
    }

}
