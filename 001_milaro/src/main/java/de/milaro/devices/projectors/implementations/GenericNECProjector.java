package de.milaro.devices.projectors.implementations;
import de.milaro.devices.projectors.AbstractProjector;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Abstract base holding the command frames, code bytes and last stored state for its projector
 * subclasses. Only concrete subclasses can be instantiated.
 */
public abstract class GenericNECProjector extends AbstractProjector implements IGenericNECProjector {
	
	private static final Logger LOGGER = LogManager
			.getLogger(GenericNECProjector.class);
	
	/**
	 * Byte array keys hash and compare by identity, not content. get() only finds an entry when
	 * passed the same array instance it was stored with; a copy with equal bytes returns null.
	 */
	private static HashMap<byte[], String> modelNumberTranslator;
	private final static String cinfoSUCCESS = "CINFO SUCCESS";
	private final static String cinfoSUCCESSLENGTH = "CINFO SUCCESS LENGTH";
	private final static String cinfoFAILURELENGTH = "CINFO FAILURE LENGTH";
	
	/**
	 * An input is identified by its QUESTION_1/QUESTION_2 pair, not by either byte alone, since
	 * 0x01 is QUESTION_1 for eight inputs. QUESTION_2 is shared within a group, for example 0x04
	 * for the three component inputs, and QUESTION_1 numbers the input inside that group. Every
	 * TERMINAL value is distinct, so a new input needs both an unused pair and an unused terminal
	 * value.
	 */
	private final static byte INPUTRGB_QUESTION_1 = 0x01;
	private final static byte INPUTRGB_QUESTION_2 = 0x01;
	private final static byte INPUTRGB_TERMINAL = 0x01;
	private final static byte INPUTRGB2_QUESTION_1 = 0x02;
	private final static byte INPUTRGB2_QUESTION_2 = 0x01;
	private final static byte INPUTRGB2_TERMINAL = 0x02;
	private final static byte INPUTVIDEO_QUESTION_1 = 0x01;
	private final static byte INPUTVIDEO_QUESTION_2 = 0x02;
	private final static byte INPUTVIDEO_TERMINAL = 0x06;
	private final static byte INPUTRGBVIDEO_QUESTION_1 = 0x02;
	private final static byte INPUTRGBVIDEO_QUESTION_2 = 0x02;
	private final static byte INPUTRGBVIDEO_TERMINAL = 0x07;
	private final static byte INPUTSVIDEO_QUESTION_1 = 0x01;
	private final static byte INPUTSVIDEO_QUESTION_2 = 0x03;
	private final static byte INPUTSVIDEO_TERMINAL = 0x0B;
	private final static byte INPUTRGBSVIDEO_QUESTION_1 = 0x02;
	private final static byte INPUTRGBSVIDEO_QUESTION_2 = 0x03;
	private final static byte INPUTRGBSVIDEO_TERMINAL = 0x0C;
	private final static byte INPUTCOMPONENT1_QUESTION_1 = 0x01;
	private final static byte INPUTCOMPONENT1_QUESTION_2 = 0x04;
	private final static byte INPUTCOMPONENT1_TERMINAL = 0x10;
	private final static byte INPUTCOMPONENT2_QUESTION_1 = 0x02;
	private final static byte INPUTCOMPONENT2_QUESTION_2 = 0x04;
	private final static byte INPUTCOMPONENT2_TERMINAL = 0x11;
	private final static byte INPUTCOMPONENT3_QUESTION_1 = 0x03;
	private final static byte INPUTCOMPONENT3_QUESTION_2 = 0x04;
	private final static byte INPUTCOMPONENT3_TERMINAL = 0x12;
	private final static byte INPUTDVIHDMI_QUESTION_1 = 0x01;
	private final static byte INPUTDVIHDMI_QUESTION_2 = 0x06;
	private final static byte INPUTDVIHDMI_TERMINAL = 0x1A;
	private final static byte INPUTVIEWER_QUESTION_1 = 0x01;
	private final static byte INPUTVIEWER_QUESTION_2 = 0x07;
	private final static byte INPUTVIEWER_TERMINAL = 0x1F;
	private final static byte INPUTLAN_QUESTION_1 = 0x02;
	private final static byte INPUTLAN_QUESTION_2 = 0x07;
	private final static byte INPUTLAN_TERMINAL = 0x20;
	private final static byte INPUTSLOT11_QUESTION_1 = 0x01;
	private final static byte INPUTSLOT11_QUESTION_2 = 0x08;
	private final static byte INPUTSLOT11_TERMINAL = 0x24;
	private final static byte INPUTSLOT12_QUESTION_1 = 0x02;
	private final static byte INPUTSLOT12_QUESTION_2 = 0x08;
	private final static byte INPUTSLOT12_TERMINAL = 0x25;
	private final static byte INPUTSLOT21_QUESTION_1 = 0x01;
	private final static byte INPUTSLOT21_QUESTION_2 = 0x09;
	private final static byte INPUTSLOT21_TERMINAL = 0x29;
	private final static byte INPUTSLOT22_QUESTION_1 = 0x02;
	private final static byte INPUTSLOT22_QUESTION_2 = 0x09;
	private final static byte INPUTSLOT22_TERMINAL = 0x2A;
	
	/**
	 * Codes 0x0A to 0x0C are unassigned, so a received byte in that range, or above 0x0F, matches
	 * none of these symbols.
	 */
	private final static byte INDICATIONSIGNALNTSC358_SYMBOL = 0x00;
	private final static byte INDICATIONSIGNALNTSC443_SYMBOL = 0x01;
	private final static byte INDICATIONSIGNALPAL_SYMBOL = 0x02;
	private final static byte INDICATIONSIGNALPAL60_SYMBOL = 0x03;
	private final static byte INDICATIONSIGNALSECAM_SYMBOL = 0x04;
	private final static byte INDICATIONSIGNALBW60_SYMBOL = 0x05;
	private final static byte INDICATIONSIGNALBW50_SYMBOL = 0x06;
	private final static byte INDICATIONSIGNALPALNM_SYMBOL = 0x07;
	private final static byte INDICATIONSIGNALNTSC358LBX_SYMBOL = 0x08;
	private final static byte INDICATIONSIGNALNTSC358SQZ_SYMBOL = 0x09;
	private final static byte INDICATIONSIGNALNTSC_SYMBOL = 0x0D;
	private final static byte INDICATIONSIGNALPALM_SYMBOL = 0x0E;
	private final static byte INDICATIONSIGNALPALN_SYMBOL = 0x0F;
		
	/**
	 * Test pattern codes start at 0x02 and skip 0x0B to 0x16 and 0x1A to 0x1C. A code is not
	 * simply the previous one plus one.
	 */
	private final static byte TESTPATTERNCROSSHATCH_SYMBOL = 0x02;
	private final static byte TESTPATTERNGRAYBARS_SYMBOL = 0x03;
	private final static byte TESTPATTERNRASTER0_SYMBOL = 0x04;
	private final static byte TESTPATTERNRASTER25_SYMBOL = 0x05;
	private final static byte TESTPATTERNRASTER50_SYMBOL = 0x06;
	private final static byte TESTPATTERNRASTER100_SYMBOL = 0x07;
	private final static byte TESTPATTERNFOCUS_SYMBOL = 0x08;
	private final static byte TESTPATTERNRASTERBLUE_SYMBOL = 0x09;
	private final static byte TESTPATTERNGRAYRASTER30_SYMBOL = 0x0A;
	private final static byte TESTPATTERNGRAYRASTER10_SYMBOL = 0x17;
	private final static byte TESTPATTERNRAMPWBGR_SYMBOL = 0x18;
	private final static byte TESTPATTERNBLUERASTER_SYMBOL = 0x19;
	private final static byte TESTPATTERNCROSSHATCH3_SYMBOL = 0x1D;
	
	private final static byte INDICATEDCONTENTPICTURESIGNALDISPLAYED_SYMBOL = 0x00;
	private final static byte INDICATEDCONTENTNOSIGNAL_SYMBOL = 0x01;
	private final static byte INDICATEDCONTENTVIEWERDISPLAYING_SYMBOL = 0x02;
	private final static byte INDICATEDCONTENTTESTPATTERNDISPLAYING_SYMBOL = 0x03;
	private final static byte INDICATEDCONTENTLANDISPLAYING_SYMBOL = 0x04;
	
	private final static byte VERTICALDETAILOFF_SYMBOL = 0x00;
	private final static byte VERTICALDETAIL1_SYMBOL = 0x01;
	private final static byte VERTICALDETAIL2_SYMBOL = 0x02;
	private final static byte VERTICALDETAIL3_SYMBOL = 0x03;
	
	private final static byte ASPECT5_4_SYMBOL = 0x00;
	private final static byte ASPECT4_3_SYMBOL = 0x01;
	private final static byte ASPECT16_9_SYMBOL = 0x02;
	private final static byte ASPECT185_1_SYMBOL = 0x03;
	private final static byte ASPECT235_1_SYMBOL = 0x04;
	private final static byte ASPECTNORMAL_SYMBOL = 0x05;
	private final static byte ASPECTFULL_SYMBOL = 0x06;
	private final static byte ASPECTZOOM_SYMBOL = 0x07;
	private final static byte ASPECTCINEMA_SYMBOL = 0x08;
	private final static byte ASPECTV_ZOOM_SYMBOL = 0x09;
	private final static byte ASPECTSTADIUM_SYMBOL = 0x0A;
	
	private final static byte VDDELAYDELAY1_SYMBOL = 0x00;
	private final static byte VDDELAYDELAY2_SYMBOL = 0x01;
	private final static byte VDDELAYDELAY3_SYMBOL = 0x02;
	private final static byte VDDELAYDELAY4_SYMBOL = 0x03;
	
	private final static byte CLAMPTIMINGMODE0_SYMBOL = 0x00;
	private final static byte CLAMPTIMINGMODE1_SYMBOL = 0x01;
	private final static byte CLAMPTIMINGMODE2_SYMBOL = 0x02;
	private final static byte CLAMPTIMINGMODE3_SYMBOL = 0x03;
	private final static byte CLAMPTIMINGMODE4_SYMBOL = 0x04;
	
	/**
	 * 0x00 and 0x02 both reset everything and differ only in whether the entry list is included;
	 * 0x01 resets the current signal only.
	 */
	private final static byte FACTORYDEFAULTALLNOINCLUDINGENTRYLIST_SYMBOL = 0x00;
	private final static byte FACTORYDEFAULTCURRENTSIGNAL_SYMBOL = 0x01;
	private final static byte FACTORYDEFAULTALLINCLUDINGENTRYLIST_SYMBOL = 0x02;
	
	/**
	 * Freeze uses 0x01 for on and 0x02 for off, so 0x00 matches neither. Applied to the freeze
	 * header with its length 0x01, the on frame is 01 98 00 00 01 01 followed by the check byte
	 * 0x01 + 0x98 + 0x01 + 0x01 = 0x9B.
	 */
	private final static byte FREEZEON_SYMBOL = 0x01;
	private final static byte FREEZEOFF_SYMBOL = 0x02;
	
	/**
	 * Because these are static final, each map is assigned exactly once during class
	 * initialization and is shared by every instance and subclass. Each map pairs by name with one
	 * command frame below.
	 */
	private final static Map<String,Object> powerOnSettings;
	private final static Map<String,Object> powerOffSettings;
	private final static Map<String,Object> muteOnSettings;
	private final static Map<String,Object> muteOffSettings;
	private final static Map<String,Object> inputSwitchSettings;
	private final static Map<String,Object> commonDataRequestSettings;
	private final static Map<String,Object> onScreenMuteOnSettings;
	private final static Map<String,Object> onScreenMuteOffSettings;
	private final static Map<String,Object> adjustSettings;
	private final static Map<String,Object> informationRequestSettings;
	private final static Map<String,Object> lampInformationRequestSettings;
	private final static Map<String,Object> lampInformationRequest2Settings;
	private final static Map<String,Object> filterInformationRequestSettings;
	private final static Map<String,Object> sendKeyCodeSettings;
	private final static Map<String,Object> gainPrarameterSettings;
	private final static Map<String,Object> factoryDefaultSettings;
	private final static Map<String,Object> modelNameRequestSettings;
	private final static Map<String,Object> freezeSettings;
	private final static Map<String,Object> projectorInformationRequestSettings;
	private final static Map<String,Object> lampModeRequestSettings;
	private final static Map<String,Object> commomSetSettings;
	
	/**
	 * Complete frames such as power off and lamp mode request end in a check byte equal to the low
	 * 8 bits of the sum of every byte before it. Power off gives 0x02 + 0x01 = 0x03, and lamp mode
	 * request gives 0x03 + 0xB0 + 0x01 + 0x07 = 0xBB. The fifth byte counts the data bytes between
	 * it and the check byte, so a frame with 0x00 there is six bytes long and one with 0x01 is
	 * seven. Changing any byte means recomputing the last one.
	 */
	private final static byte[] commonDataRequest_COMMAND = new byte[]{ 0x00, (byte) 0xC0, 0x00, 0x00, 0x00, (byte) 0xC0 }; // Communication data request
	private final static byte[] powerOn_COMMAND = new byte[]{ 0x02, 0x00, 0x00, 0x00, 0x00, 0x02 }; //Power ON command
	private final static byte[] powerOff_COMMAND = new byte[]{ 0x02, 0x01, 0x00, 0x00, 0x00, 0x03 }; //Power OFF command
	private final static byte[] muteOn_COMMAND = new byte[]{ 0x02, 0x10, 0x00, 0x00, 0x00, 0x12 }; //AV mute ON
	private final static byte[] muteOff_COMMAND = new byte[]{ 0x02, 0x11, 0x00, 0x00, 0x00, 0x13 }; //AV mute OFF
	private final static byte[] inputSwitch_COMMAND = new byte[]{ 0x02, 0x03, 0x00, 0x00, 0x02, 0x01 }; // input switch
	private final static byte[] onScreenMuteOn_COMMAND = new byte[]{ 0x02, 0x14, 0x00, 0x00, 0x00, 0x16 }; // On-screen mute ON
	private final static byte[] onScreenMuteOff_COMMAND = new byte[]{ 0x02, 0x15, 0x00, 0x00, 0x00, 0x17 }; // On-screen mute OFF
	/**
	 * Adjust, gain parameter, factory return and freeze stop right after the length byte. Input
	 * switch and common set hold only the first of their two data bytes. None of these has a check
	 * byte, so the remaining data and a check byte summed over the whole frame go after them.
	 */
	private final static byte[] adjust_COMMAND = new byte[]{ 0x03, 0x10, 0x00, 0x00, 0x05}; // Adjust
	/**
	 * Bytes of 0x80 and above need the (byte) cast because Java bytes are signed, so 0x8A is
	 * stored as -118. Any sum over these arrays has to mask each byte with 0xFF, for example 0x03
	 * + (0x8A & 0xFF) = 0x8D.
	 */
	private final static byte[] informationRequest_COMMAND = new byte[]{ 0x03, (byte) 0x8A, 0x00, 0x00, 0x00, (byte) 0x8D }; //Information request
	private final static byte[] lampInformationRequest_COMMAND = new byte[]{ 0x03, (byte) 0x8C, 0x00, 0x00, 0x00, (byte) 0x8F }; // Lamp information request
	private final static byte[] lampInformationRequest2_COMMAND = new byte[]{ 0x03, (byte) 0x94, 0x00, 0x00, 0x00, (byte) 0x97 }; // Lamp information request 2
	private final static byte[] filterInformationRequest_COMMAND = new byte[]{ 0x03, (byte) 0x95, 0x00, 0x00, 0x00, (byte) 0x98 }; // Filter information request
	private final static byte[] sendKeyCode_COMMAND = new byte[]{ 0x02, 0x0F, 0x00, 0x00, 0x00, 0x02 }; // Send key code information
	private final static byte[] gainPrarameter_COMMAND = new byte[]{ 0x03, 0x04, 0x00, 0x00, 0x03}; // Gain prarameter
	private final static byte[] factoryDefault_COMMAND = new byte[]{ 0x03, 0x33, 0x00, 0x00, 0x02}; // Factory return
	private final static byte[] modelNameRequest_COMMAND = new byte[]{ 0x00, (byte) 0x85, 0x00, 0x00, 0x01, 0x04, (byte) 0x8A }; // Model name request
	private final static byte[] freeze_COMMAND = new byte[]{ 0x01, (byte) 0x98, 0x00, 0x00, 0x01}; // Freeze
	private final static byte[] projectorInformationRequest_COMMAND = new byte[]{ 0x00, (byte) 0xBF, 0x00, 0x00, 0x01, 0x02, (byte) 0xC2 }; // Projector information request
	private final static byte[] lampModeRequest_COMMAND = new byte[]{ 0x03, (byte) 0xB0, 0x00, 0x00, 0x01, 0x07, (byte) 0xBB }; // Lamp mode request
	private final static byte[] commonSet_COMMAND = new byte[]{ 0x03, (byte) 0xB1, 0x00, 0x00, 0x02, 0x07}; // COMMON SET
	
	/**
	 * get() on a key name not in this map returns null, and unboxing that null to a byte throws
	 * NullPointerException.
	 */
	private final static Map<String,Byte> keyCodeTranslator;
	
	private String model;
	
	
	
	// states
	protected ArrayList<String> currentStates;
	/**
	 * Boxed fields start as null and stay null until assigned, so null stays distinct from a
	 * stored false or 0.
	 */
	private Boolean isCooling;
	private Boolean isSoundMuted;
	private String indicationType;
	private String horizontalFrequency;
	private String verticalFrequency;
	private String modelName;
	private Byte projectorID;
	private String userRegistrationName;
	private String testPatternName;
	private boolean[] testPatternColors;
	private Boolean forcedOnScreenMute;
	private Boolean onScreenDisplay;
	private Boolean selectingSignalProcessing;
	private String statusOfOperation;
	private Boolean pcCardInserted;
	private Boolean usbMouseConnected;
	private Boolean entryListCustomized;
	private Boolean onScreenMute;
	private String indicatedContents;
	private Boolean freeze;
	private Boolean isLampEco;
	private Integer brightness;
	private Integer contrast;
	private Integer sharpness;
	private Integer color;
	private Integer hue;
	private Integer verticalDetail;
	private Integer volume;
	private Integer bass;
	private Integer treble;
	private Integer verticalKeystone;
	private Integer horizontalKeystone;
	private String projectorName;
	private Double lampHours;
	private Double filterUsageHours;
	private Double panelUsageHours;
	private Double projectorUsageHours;
	private Double lampWarningRemainingHours;
	private Double lampErrorRemainingHours;
	/**
	 * Byte is signed, so a stored value above 127 reads back negative unless masked with 0xFF.
	 */
	private Byte lampRemainingAmount;
	private Double filterWarningRemainingHours;
	
	// extension period
	private Short blankingTop;
	/**
	 * Short holds -32768 to 32767, so a 16-bit value above 0x7FFF stored in these fields reads
	 * back negative.
	 */
	private Short blankingBottom;
	private Short blankingLeft;
	private Short blankingRight;
	private Short blankingOnOff;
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
	private Short colorCorrectGRGain;
	private Short colorCorrectGBGain;
	private Short colorCorrectBRGain;
	private Short colorCorrectBGGain;
	private Short colorCorrectRGGain;
	private Short colorCorrectRBGain;
	private Short colorCorrectUGain;
	private Short colorCorrectVGain;
	private Short hDDelay;
	private Short refPedestalLevelULevel;
	private Short refPedestalLevelVLevel;
	private Short stackClock;
	private Short subBrightnessR;
	private Short subBrightnessG;
	private Short subBrightnessB;
	private Short yContrast;
	private Short yGammaCorrection;
	private Short setupLevel;
	private Short setupLevelAdjust;
	private Short setupLevelCorrection;
	private Short dCL;
	private Short colorSpace;
	private Short rGBSharpness;
	private Short fCLKPhase;
	private Short colorCorrectionMode;
	private Short colorCorrectionColorTune;
	private Short colorCorrectionYellow;
	private Short colorCorrectionMagenta;
	private Short colorCorrectionCyan;
	private Short colorCorrectionWhite;
	private Short through;
	private Short refAutoWhiteColorTempR;
	private Short refAutoWhiteColorTempG;
	private Short refAutoWhiteColorTempB;
	private Short position;
	private Short screenPosition;
	private Short sweetVision;
	private Short sweetVisionSplit;
	private Short subColorR;
	private Short subColorG;
	private Short subColorB;
	private Short pictureManagement;
	private Short colorCorrection2Red;
	private Short colorCorrection2Green;
	private Short colorCorrection2Blue;
	private Short colorCorrection2Yellow;
	private Short colorCorrection2Magenta;
	private Short colorCorrection2Cyan;
	private Short colorCorrection2ColorGain;
	private Short colorTemperatureEnable;
	private Short whitePeaking;
	private Short threeDYCSeparation;
	private Short deinterlace;
	private Short baseSetting;
	private Short cornerstoneTLeftH;
	private Short cornerstoneTLeftV;
	private Short cornerstoneTRightH;
	private Short cornerstoneTRightV;
	private Short cornerstoneBRightH;
	private Short cornerstoneBRightV;
	private Short cornerstoneBLeftH;
	private Short cornerstoneBLeftV;
	private Short cornerstoneExecute;
	private Short contrastEnhancement;
	private Short variableYCDelay;
	private Short tintCorrection;
	private Short yGamma;
	private Short refColorCorRed;
	private Short refColorCorGreen;
	private Short refColorCorBlue;
	private Short refColorCorYellow;
	private Short refColorCorMagenta;
	private Short refColorCorCyan;
	private Short refColorCorColorGain;
	private Short saturation;
	private Short pincushionHorizontal;
}
