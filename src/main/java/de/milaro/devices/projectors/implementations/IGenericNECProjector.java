/*
 * Defines what a projector class must offer on top of ImageQualityProjector and KeyStoneProjector:
 * String keys for named readings, fixed String labels for settings, byte codes paired with some of
 * those labels, setters, and getters. Each _STATE key spells the name of one getter below once the
 * get prefix is dropped. That spelling is the only link between a key and the method that reports
 * it. Setters may fail with IOException or Projector.ProjectorException. Getters declare no
 * checked exception and return boxed types, a String or an array. An interface holds no instance
 * state, so any caching and any call order belong to the implementing classes.
 */
package de.milaro.devices.projectors.implementations;

import de.milaro.core.base.annotation.P;
import de.milaro.devices.projectors.ImageQualityProjector;
import de.milaro.devices.projectors.KeyStoneProjector;
import de.milaro.devices.projectors.Projector;

import java.io.IOException;

/**
 * An implementing class must supply the abstract methods inherited from ImageQualityProjector and
 * KeyStoneProjector as well as each method declared here. Every field is implicitly public static
 * final, so the explicit final modifiers change nothing. Each field is set from a literal, which
 * makes it a compile-time constant that javac copies into every class reading it. After changing a
 * value, recompile those readers, or they keep the old one.
 */
public interface IGenericNECProjector extends ImageQualityProjector, KeyStoneProjector {
	/**
	 * The key string, not the identifier, is what matches a getter: "Cooling" pairs with
	 * getCooling(). When renaming a getter, change its key string to match, or the two fall out of
	 * step.
	 */
	final String COOLING_STATE = "Cooling";

	/**
	 * The identifier says SOUND but the string is "SoundMute", which is what matches
	 * getSoundMute(); search by the string when tracing this key.
	 */
	final String SOUND_STATE = "SoundMute";

	/**
	 * The getters for this key and the two frequency keys that follow return String, not a number.
	 * Any arithmetic on a frequency needs the text parsed first, and a failed parse must be
	 * handled by the caller.
	 */
	final String INDICATIONTYPE_STATE = "IndicationType";

	final String HORIZONTALFREQUENCY_STATE = "HorizontalFrequency";

	final String VERTICALFREQUENCY_STATE = "VerticalFrequency";

	/**
	 * MODEL_STATE and MODELNAME_STATE are separate keys with separate String getters, getModel()
	 * and getModelName(). The model-name labels further down are Strings of the same type.
	 */
	final String MODEL_STATE = "Model";

	final String MODELNAME_STATE = "ModelName";

	/**
	 * getProjectorID() returns a Byte, which Java treats as signed. A raw value of 200 reads back
	 * as -56; mask it as (b & 0xFF) to get 200 again.
	 */
	final String PROJECTORID_STATE = "ProjectorID";

	final String USERREGISTRATIONNAME_STATE = "UserRegistrationName";

	final String TESTPATTERNNAME_STATE = "TestPatternName";

	/**
	 * getTestPatternColors() returns a boolean[]. This interface fixes neither its length nor what
	 * each index means, so check the implementation before indexing into it.
	 */
	final String TESTPATTERNCOLORS_STATE = "TestPatternColors";

	/**
	 * The identifier ends in MUTES but the string is "ForcedOnScreenMute", matching
	 * getForcedOnScreenMute(). It is a different key from ONSCREENMUTE_STATE further down, which
	 * matches getOnScreenMute().
	 */
	final String FORCEDONSCREENMUTES_STATE = "ForcedOnScreenMute";

	final String ONSCREENDISPLAY_STATE = "OnScreenDisplay";

	final String SELECTINGSIGNALPROCESSING_STATE = "SelectingSignalProcessing";

	/**
	 * The identifier reads STATUSOFOPERATIONS while the string is the singular
	 * "StatusOfOperation", matching getStatusOfOperation(). That getter returns a String, the same
	 * type as the STATEOFOPERATION labels.
	 */
	final String STATUSOFOPERATIONS_STATE = "StatusOfOperation";

	final String PCCARDINSERTED_STATE = "PCCardInserted";

	final String USBMOUSECONNECTED_STATE = "USBMouseConnected";

	final String ENTRYLISTCUSTOMIZED_STATE = "EntryListCustomized";

	/**
	 * This key pairs with both getOnScreenMute() and setOnScreenMute(boolean). It is one of the
	 * few keys here that has a setter as well as a getter.
	 */
	final String ONSCREENMUTE_STATE = "OnScreenMute";

	final String FREEZE_STATE = "Freeze";

	final String INDICATEDCONTENTS_STATE = "IndicatedContents";

	/**
	 * getColor() and getHue() return Integer, and setColor and setHue take int.
	 * getVerticalDetail() also returns Integer, but setVerticalDetail takes a String, and the
	 * VERTICALDETAIL labels further down are Strings.
	 */
	final String COLOR_STATE = "Color";

	final String HUE_STATE = "Hue";

	final String VERTICALDETAIL_STATE = "VerticalDetail";

	/**
	 * The three VD delay keys have Short getters. Their setters, setVDDelayAdjustment and
	 * setVDDelayOffset, take a String, as does setVDDelay, which has no key of its own. The
	 * VDDELAYDELAY labels are Strings.
	 */
	final String VDDELAYADJUSTMENT_STATE = "VDDelayAdjustment";

	final String VDDELAYFIELDINVERT_STATE = "VDDelayFieldInvert";

	final String VDDELAYOFFSET_STATE = "VDDelayOffset";

	/**
	 * getClampTiming() returns a Short while setClampTiming takes a String, the type of the
	 * CLAMPTIMINGMODE labels. setClampTimingAdjust() takes no argument at all.
	 */
	final String CLAMPTIMING_STATE = "ClampTiming";

	final String CLAMPTIMINGADJUST_STATE = "ClampTimingAdjust";

	/**
	 * Volume, bass and treble are read as Integer and set as int. This interface states no valid
	 * range for them.
	 */
	final String VOLUME_STATE = "Volume";

	final String BASS_STATE = "Bass";

	final String TREBLE_STATE = "Treble";

	final String PROJECTORNAME_STATE = "ProjectorName";

	/**
	 * The hour readings from here to FILTERWARNINGREMAININGHOURS_STATE are returned as Double,
	 * except LAMPREMAININGAMOUNT_STATE. Its getter returns a signed Byte.
	 */
	final String LAMPHOURS_STATE = "LampHours";

	final String FILTERUSAGEHOURS_STATE = "FilterUsageHours";

	final String PANELUSAGEHOURS_STATE = "PanelUsageHours";

	final String PROJECTORUSAGEHOURS_STATE = "ProjectorUsageHours";

	final String LAMPWARNINGREMAININGHOURS_STATE = "LampWarningRemainingHours";

	final String LAMPERRORREMAININGHOURS_STATE = "LampErrorRemainingHours";

	/**
	 * getLampRemainingAmount() is a Byte, so its range is -128 to 127. A raw reading above 127
	 * would come back negative unless masked with & 0xFF.
	 */
	final String LAMPREMAININGAMOUNT_STATE = "LampRemainingAmount";

	final String FILTERWARNINGREMAININGHOURS_STATE = "FilterWarningRemainingHours";

	/**
	 * Each key from here through PICTUREMODE_STATE has a Short getter below and no setter in this
	 * interface. A Short covers -32768 to 32767, and as a boxed type it may also be null.
	 */
	final String BLANKINGTOP_STATE = "BlankingTop";

	final String BLANKINGBOTTOM_STATE = "BlankingBottom";

	final String BLANKINGLEFT_STATE = "BlankingLeft";

	final String BLANKINGRIGHT_STATE = "BlankingRight";

	final String BLANKINGONOFF_STATE = "BlankingOnOff";

	/**
	 * The image adjustment keys come in H and V pairs for position, amplitude, input size, output
	 * size and output position. Each member of a pair has its own getter, so reading both takes
	 * two calls.
	 */
	final String IMAGEAUTOADJUST_STATE = "ImageAutoAdjust";

	final String IMAGEPOSITIONH_STATE = "ImagePositionH";

	final String IMAGEPOSITIONV_STATE = "ImagePositionV";

	final String IMAGEPIXELADJUSTCLOCK_STATE = "ImagePixelAdjustClock";

	final String IMAGEPIXELADJUSTPHASE_STATE = "ImagePixelAdjustPhase";

	final String IMAGEVIDEOFILTER_STATE = "ImageVideoFilter";

	final String IMAGERESOLUTION_STATE = "ImageResolution";

	final String IMAGEAMPLITUDEH_STATE = "ImageAmplitudeH";

	final String IMAGEAMPLITUDEV_STATE = "ImageAmplitudeV";

	final String IMAGEINPUTSIGNALSIZEH_STATE = "ImageInputSignalSizeH";

	final String IMAGEINPUTSIGNALSIZEV_STATE = "ImageInputSignalSizeV";

	final String IMAGEOUTPUTSIGNALSIZEH_STATE = "ImageOutputSignalSizeH";

	final String IMAGEOUTPUTSIGNALSIZEV_STATE = "ImageOutputSignalSizeV";

	final String IMAGEOUTPUTPOSITIONH_STATE = "ImageOutputPositionH";

	final String IMAGEOUTPUTPOSITIONV_STATE = "ImageOutputPositionV";

	final String IMAGESYNCPROTECTIONUPPER_STATE = "ImageSyncProtectionUpper";

	final String IMAGESYNCPROTECTIONLOWER_STATE = "ImageSyncProtectionLower";

	/**
	 * Colour temperature and the white-balance keys split brightness and contrast into separate R,
	 * G and B keys, giving six getters for one white-balance block.
	 */
	final String COLORTEMPERATURE_STATE = "ColorTemperature";

	final String WHITEBALANCEBRIGHTNESSR_STATE = "WhiteBalanceBrightnessR";

	final String WHITEBALANCEBRIGHTNESSG_STATE = "WhiteBalanceBrightnessG";

	final String WHITEBALANCEBRIGHTNESSB_STATE = "WhiteBalanceBrightnessB";

	final String WHITEBALANCECONTRASTR_STATE = "WhiteBalanceContrastR";

	final String WHITEBALANCECONTRASTG_STATE = "WhiteBalanceContrastG";

	final String WHITEBALANCECONTRASTB_STATE = "WhiteBalanceContrastB";

	final String VIDEOMODEGAMMA_STATE = "VideoModeGamma";

	/**
	 * The aspect-ratio getters return Short. The ASPECT labels declared further down are Strings,
	 * so the two cannot be compared directly.
	 */
	final String ASPECTRATIOINPUTSIGNAL_STATE = "AspectRatioInputSignal";

	final String ASPECTRATIODISPLAYAREA_STATE = "AspectRatioDisplayArea";

	final String MOTIONLEVEL_STATE = "MotionLevel";

	final String NOISEREDUCTIONLUMINANCE_STATE = "NoiseReductionLuminance";

	final String NOISEREDUCTIONCHROMINANCE_STATE = "NoiseReductionChrominance";

	final String SELECTCOLORMATRIX_STATE = "SelectColorMatrix";

	final String VAPERTUREVERTICALDETAIL_STATE = "VApertureVerticalDetail";

	final String WBCOMPRESSWHITE_STATE = "WBCompressWhite";

	final String WBCOMPRESSBLACKBLACKEXPANSION_STATE = "WBCompressBlackBlackExpansion";

	/**
	 * This section's getters all return Short. Gain/tap keys come in two numbered forms: no suffix
	 * and a 2 suffix.
	 */
	final String TELECINE_STATE = "Telecine";

	final String YCDELAY_STATE = "YCDelay";

	final String DITHERING_STATE = "Dithering";

	final String MOTIONSELECT_STATE = "MotionSelect";

	final String SELECTCOLORMATRIXTYPE_STATE = "SelectColorMatrixType";

	final String YTRADJUSTMENTGAIN_STATE = "YTRAdjustmentGain";

	final String YTRADJUSTMENTTAP_STATE = "YTRAdjustmentTap";

	final String YTRADJUSTMENTGAIN2_STATE = "YTRAdjustmentGain2";

	final String YTRADJUSTMENTTAP2_STATE = "YTRAdjustmentTap2";

	final String CTRADJUSTMENTGAIN_STATE = "CTRAdjustmentGain";

	final String CTRADJUSTMENTTAP_STATE = "CTRAdjustmentTap";

	final String CTRADJUSTMENTGAIN2_STATE = "CTRAdjustmentGain2";

	final String CTRADJUSTMENTTAP2_STATE = "CTRAdjustmentTap2";

	final String SHARPNESSTAP_STATE = "SharpnessTap";

	final String WHITECORRECTPOSITION_STATE = "WhiteCorrectPosition";

	final String WHITECORRECTGAIN_STATE = "WhiteCorrectGain";

	final String BLACKCORRECTPOSITION_STATE = "BlackCorrectPosition";

	final String BLACKCORRECTGAIN_STATE = "BlackCorrectGain";

	final String BLACKCORRECTINVGAIN_STATE = "BlackCorrectInvGain";

	final String LAMPOUTPUT_STATE = "LampOutput";

	final String SIGNALLEVELAUTOCONTROL_STATE = "SignalLevelAutoControl";

	final String SIGNALLEVELRGBGAINR_STATE = "SignalLevelRGBGainR";

	final String SIGNALLEVELRGBGAING_STATE = "SignalLevelRGBGainG";

	final String SIGNALLEVELRGBGAINB_STATE = "SignalLevelRGBGainB";

	final String SIGNALLEVELYCBCRGAINY_STATE = "SignalLevelYCbCrGainY";

	final String SIGNALLEVELYCBCRGAINCB_STATE = "SignalLevelYCbCrGainCb";

	final String SIGNALLEVELYCBCRGAINCR_STATE = "SignalLevelYCbCrGainCr";

	final String SIGNALLEVELYPBPRGAINY_STATE = "SignalLevelYPbPrGainY";

	final String SIGNALLEVELYPBPRGAINPB_STATE = "SignalLevelYPbPrGainPb";

	final String SIGNALLEVELYPBPRGAINPR_STATE = "SignalLevelYPbPrGainPr";

	/**
	 * The convergence keys give each of red, green and blue its own H and V key, six in total.
	 */
	final String CONVERGENCEREDH_STATE = "ConvergenceRedH";

	final String CONVERGENCEREDV_STATE = "ConvergenceRedV";

	final String CONVERGENCEGREENH_STATE = "ConvergenceGreenH";

	final String CONVERGENCEGREENV_STATE = "ConvergenceGreenV";

	final String CONVERGENCEBLUEH_STATE = "ConvergenceBlueH";

	final String CONVERGENCEBLUEV_STATE = "ConvergenceBlueV";

	final String SWITCHERGAINR_STATE = "SwitcherGainR";

	final String SWITCHERGAING_STATE = "SwitcherGainG";

	final String SWITCHERGAINB_STATE = "SwitcherGainB";

	final String SWITCHERGAINVOLUME_STATE = "SwitcherGainVolume";

	final String PANELSIZEH_STATE = "PanelSizeH";

	final String PANELSIZEV_STATE = "PanelSizeV";

	final String PANELPOSITIONH_STATE = "PanelPositionH";

	final String PANELPOSITIONV_STATE = "PanelPositionV";

	final String SIGNALLEVELWHITEGAIN_STATE = "SignalLevelWhiteGain";

	final String REFWHITEBALBRIGHTNESSR_STATE = "RefWhiteBalBrightnessR";

	final String REFWHITEBALBRIGHTNESSG_STATE = "RefWhiteBalBrightnessG";

	final String REFWHITEBALBRIGHTNESSB_STATE = "RefWhiteBalBrightnessB";

	final String REFWHITEBALCONTRASTR_STATE = "RefWhiteBalContrastR";

	final String REFWHITEBALCONTRASTG_STATE = "RefWhiteBalContrastG";

	final String REFWHITEBALCONTRASTB_STATE = "RefWhiteBalContrastB";

	final String OVERSCAN_STATE = "Overscan";

	final String EDGE_STATE = "Edge";

	final String SYNCHRONIZEOFFON_STATE = "SynchronizeOffOn";

	final String SYNCHRONIZEADJUST_STATE = "SynchronizeAdjust";

	final String INPUTSIGNALPOSITIONH_STATE = "InputSignalPositionH";

	final String INPUTSIGNALPOSITIONV_STATE = "InputSignalPositionV";

	final String SIGNALTYPE_STATE = "SignalType";

	/**
	 * The colour-correct gain keys are named by two-letter channel pairs such as GR and GB, plus
	 * single U and V gains. Each pair is a distinct key with its own getter.
	 */
	final String COLORCORRECTONOFF_STATE = "ColorCorrectOnOff";

	final String COLORCORRECTGRGAIN_STATE = "ColorCorrectGRGain";

	final String COLORCORRECTGBGAIN_STATE = "ColorCorrectGBGain";

	final String COLORCORRECTBRGAIN_STATE = "ColorCorrectBRGain";

	final String COLORCORRECTBGGAIN_STATE = "ColorCorrectBGGain";

	final String COLORCORRECTRGGAIN_STATE = "ColorCorrectRGGain";

	final String COLORCORRECTRBGAIN_STATE = "ColorCorrectRBGain";

	final String COLORCORRECTUGAIN_STATE = "ColorCorrectUGain";

	final String COLORCORRECTVGAIN_STATE = "ColorCorrectVGain";

	final String HDDELAY_STATE = "HDDelay";

	final String REFPEDESTALLEVELULEVEL_STATE = "RefPedestalLevelULevel";

	final String REFPEDESTALLEVELVLEVEL_STATE = "RefPedestalLevelVLevel";

	final String STACKCLOCK_STATE = "StackClock";

	final String SUBBRIGHTNESSR_STATE = "SubBrightnessR";

	final String SUBBRIGHTNESSG_STATE = "SubBrightnessG";

	final String SUBBRIGHTNESSB_STATE = "SubBrightnessB";

	final String YCONTRAST_STATE = "YContrast";

	final String YGAMMACORRECTION_STATE = "YGammaCorrection";

	final String SETUPLEVEL_STATE = "SetupLevel";

	final String SETUPLEVELADJUST_STATE = "SetupLevelAdjust";

	final String SETUPLEVELCORRECTION_STATE = "SetupLevelCorrection";

	final String DCL_STATE = "DCL";

	final String COLORSPACE_STATE = "ColorSpace";

	final String RGBSHARPNESS_STATE = "RGBSharpness";

	final String FCLKPHASE_STATE = "FCLKPhase";

	final String COLORCORRECTIONMODE_STATE = "ColorCorrectionMode";

	final String COLORCORRECTIONCOLORTUNE_STATE = "ColorCorrectionColorTune";

	final String COLORCORRECTIONYELLOW_STATE = "ColorCorrectionYellow";

	final String COLORCORRECTIONMAGENTA_STATE = "ColorCorrectionMagenta";

	final String COLORCORRECTIONCYAN_STATE = "ColorCorrectionCyan";

	final String COLORCORRECTIONWHITE_STATE = "ColorCorrectionWhite";

	final String THROUGH_STATE = "Through";

	final String REFAUTOWHITECOLORTEMPR_STATE = "RefAutoWhiteColorTempR";

	final String REFAUTOWHITECOLORTEMPG_STATE = "RefAutoWhiteColorTempG";

	final String REFAUTOWHITECOLORTEMPB_STATE = "RefAutoWhiteColorTempB";

	final String POSITION_STATE = "Position";

	final String SCREENPOSITION_STATE = "ScreenPosition";

	final String SWEETVISION_STATE = "SweetVision";

	final String SWEETVISIONSPLIT_STATE = "SweetVisionSplit";

	final String SUBCOLORR_STATE = "SubColorR";

	final String SUBCOLORG_STATE = "SubColorG";

	final String SUBCOLORB_STATE = "SubColorB";

	final String PICTUREMANAGEMENT_STATE = "PictureManagement";

	final String COLORCORRECTION2RED_STATE = "ColorCorrection2Red";

	final String COLORCORRECTION2GREEN_STATE = "ColorCorrection2Green";

	final String COLORCORRECTION2BLUE_STATE = "ColorCorrection2Blue";

	final String COLORCORRECTION2YELLOW_STATE = "ColorCorrection2Yellow";

	final String COLORCORRECTION2MAGENTA_STATE = "ColorCorrection2Magenta";

	final String COLORCORRECTION2CYAN_STATE = "ColorCorrection2Cyan";

	final String COLORCORRECTION2COLORGAIN_STATE = "ColorCorrection2ColorGain";

	final String COLORTEMPERATUREENABLE_STATE = "ColorTemperatureEnable";

	final String WHITEPEAKING_STATE = "WhitePeaking";

	final String THREEDYCSEPARATION_STATE = "ThreeDYCSeparation";

	final String DEINTERLACE_STATE = "Deinterlace";

	final String BASESETTING_STATE = "BaseSetting";

	/**
	 * The cornerstone keys cover four corners, each with an H and a V key, plus
	 * CORNERSTONEEXECUTE_STATE. That makes nine getters, all Short.
	 */
	final String CORNERSTONETLEFTH_STATE = "CornerstoneTLeftH";

	final String CORNERSTONETLEFTV_STATE = "CornerstoneTLeftV";

	final String CORNERSTONETRIGHTH_STATE = "CornerstoneTRightH";

	final String CORNERSTONETRIGHTV_STATE = "CornerstoneTRightV";

	final String CORNERSTONEBRIGHTH_STATE = "CornerstoneBRightH";

	final String CORNERSTONEBRIGHTV_STATE = "CornerstoneBRightV";

	final String CORNERSTONEBLEFTH_STATE = "CornerstoneBLeftH";

	final String CORNERSTONEBLEFTV_STATE = "CornerstoneBLeftV";

	final String CORNERSTONEEXECUTE_STATE = "CornerstoneExecute";

	final String CONTRASTENHANCEMENT_STATE = "ContrastEnhancement";

	final String VARIABLEYCDELAY_STATE = "VariableYCDelay";

	final String TINTCORRECTION_STATE = "TintCorrection";

	final String YGAMMA_STATE = "YGamma";

	final String REFCOLORCORRED_STATE = "RefColorCorRed";

	final String REFCOLORCORGREEN_STATE = "RefColorCorGreen";

	final String REFCOLORCORBLUE_STATE = "RefColorCorBlue";

	final String REFCOLORCORYELLOW_STATE = "RefColorCorYellow";

	final String REFCOLORCORMAGENTA_STATE = "RefColorCorMagenta";

	final String REFCOLORCORCYAN_STATE = "RefColorCorCyan";

	final String REFCOLORCORCOLORGAIN_STATE = "RefColorCorColorGain";

	final String SATURATION_STATE = "Saturation";

	final String PINCUSHIONHORIZONTAL_STATE = "PincushionHorizontal";

	final String PINCUSHIONVERTICAL_STATE = "PincushionVertical";

	final String PINCUSHIONBALANCE_STATE = "PincushionBalance";

	final String DIGITALZOOMZOOM_STATE = "DigitalZoomZoom";

	final String DIGITALZOOMHORIZONTALPOSITION_STATE = "DigitalZoomHorizontalPosition";

	final String DIGITALZOOMVERTICALPOSITION_STATE = "DigitalZoomVerticalPosition";

	/**
	 * The white-balance keys repeat the R, G and B brightness and contrast layout three times,
	 * under the Dual, Lamp1 and Lamp2 prefixes. The colour-correction keys from 488 repeat one
	 * seven-key layout under the same three prefixes.
	 */
	final String WHITEBALDUALBRIGHTNESSR_STATE = "WhiteBalDualBrightnessR";

	final String WHITEBALDUALBRIGHTNESSG_STATE = "WhiteBalDualBrightnessG";

	final String WHITEBALDUALBRIGHTNESSB_STATE = "WhiteBalDualBrightnessB";

	final String WHITEBALDUALCONTRASTR_STATE = "WhiteBalDualContrastR";

	final String WHITEBALDUALCONTRASTG_STATE = "WhiteBalDualContrastG";

	final String WHITEBALDUALCONTRASTB_STATE = "WhiteBalDualContrastB";

	final String WHITEBALLAMP1BRIGHTNESSR_STATE = "WhiteBalLamp1BrightnessR";

	final String WHITEBALLAMP1BRIGHTNESSG_STATE = "WhiteBalLamp1BrightnessG";

	final String WHITEBALLAMP1BRIGHTNESSB_STATE = "WhiteBalLamp1BrightnessB";

	final String WHITEBALLAMP1CONTRASTR_STATE = "WhiteBalLamp1ContrastR";

	final String WHITEBALLAMP1CONTRASTG_STATE = "WhiteBalLamp1ContrastG";

	final String WHITEBALLAMP1CONTRASTB_STATE = "WhiteBalLamp1ContrastB";

	final String WHITEBALLAMP2BRIGHTNESSR_STATE = "WhiteBalLamp2BrightnessR";

	final String WHITEBALLAMP2BRIGHTNESSG_STATE = "WhiteBalLamp2BrightnessG";

	final String WHITEBALLAMP2BRIGHTNESSB_STATE = "WhiteBalLamp2BrightnessB";

	final String WHITEBALLAMP2CONTRASTR_STATE = "WhiteBalLamp2ContrastR";

	final String WHITEBALLAMP2CONTRASTG_STATE = "WhiteBalLamp2ContrastG";

	final String WHITEBALLAMP2CONTRASTB_STATE = "WhiteBalLamp2ContrastB";

	final String COLORCORDUALRED_STATE = "ColorCorDualRed";

	final String COLORCORDUALGREEN_STATE = "ColorCorDualGreen";

	final String COLORCORDUALBLUE_STATE = "ColorCorDualBlue";

	final String COLORCORDUALYELLOW_STATE = "ColorCorDualYellow";

	final String COLORCORDUALMAGENTA_STATE = "ColorCorDualMagenta";

	final String COLORCORDUALCYAN_STATE = "ColorCorDualCyan";

	final String COLORCORDUALCOLORGAIN_STATE = "ColorCorDualColorGain";

	final String COLORCORLAMP1RED_STATE = "ColorCorLamp1Red";

	final String COLORCORLAMP1GREEN_STATE = "ColorCorLamp1Green";

	final String COLORCORLAMP1BLUE_STATE = "ColorCorLamp1Blue";

	final String COLORCORLAMP1YELLOW_STATE = "ColorCorLamp1Yellow";

	final String COLORCORLAMP1MAGENTA_STATE = "ColorCorLamp1Magenta";

	final String COLORCORLAMP1CYAN_STATE = "ColorCorLamp1Cyan";

	final String COLORCORLAMP1COLORGAIN_STATE = "ColorCorLamp1ColorGain";

	final String COLORCORLAMP2RED_STATE = "ColorCorLamp2Red";

	final String COLORCORLAMP2GREEN_STATE = "ColorCorLamp2Green";

	final String COLORCORLAMP2BLUE_STATE = "ColorCorLamp2Blue";

	final String COLORCORLAMP2YELLOW_STATE = "ColorCorLamp2Yellow";

	final String COLORCORLAMP2MAGENTA_STATE = "ColorCorLamp2Magenta";

	final String COLORCORLAMP2CYAN_STATE = "ColorCorLamp2Cyan";

	final String COLORCORLAMP2COLORGAIN_STATE = "ColorCorLamp2ColorGain";

	final String PICTUREPRESET_STATE = "PicturePreset";

	final String SWEETVISIONMODE_STATE = "SweetVisionMode";

	final String SWEETVISIONLEVEL_STATE = "SweetVisionLevel";

	final String VERTICALENHANCER_STATE = "VerticalEnhancer";

	final String IPCONVERTER_STATE = "IPConverter";

	final String LAMPMODEADJUST_STATE = "LampModeAdjust";

	final String WALLCOLOR_STATE = "WallColor";

	final String PICTUREMODE_STATE = "PictureMode";

	/**
	 * "IsLampEco" keeps the Is prefix in the string because the getter is getIsLampEco().
	 * setIsLampEco(boolean) is its setter.
	 */
	final String ISLAMPECO_STATE = "IsLampEco";

	/**
	 * The model-name labels start here. A slash inside a value is part of one label, not a
	 * separator between labels, and one label further on contains a space. Compare whole strings
	 * only.
	 */
	final String MT1060_1065 = "MT1060/1065";

	final String MT860 = "MT860";

	final String MT1075 = "MT1075";

	final String NP1000_2000 = "NP1000/2000";

	final String LT240_260 = "LT240/260";

	final String LT220 = "LT220";

	final String LT240K_260K = "LT240K/260K";

	final String LT245_265 = "LT245/265";

	final String LT380 = "LT380";

	final String LT280 = "LT280";

	final String VT770 = "VT770";

	final String GT5000 = "GT5000";

	final String GT6000 = "GT6000";

	final String HT1000 = "HT1000";

	final String HT1100 = "HT1100";

	final String WT600 = "WT600";

	final String WT610_615 = "WT610/615";

	final String VT700_Series = "VT700 Series";

	final String NP3150_2150_1150 = "NP3150/2150/1150";

	final String NP3151 = "NP3151";

	final String NP905 = "NP905";

	final String NP901W = "NP901W";

	final String VT800 = "VT800";

	/**
	 * The input labels are lowercase except the four slot labels, which begin with a capital S.
	 * String.equals is case-sensitive, so "slot1-1" would not match INPUTSLOT11. Two labels
	 * contain parentheses that must be matched exactly.
	 */
	final String INPUTRGB = "rgb";

	final String INPUTRGB2 = "rgb2";

	final String INPUTVIDEO = "video";

	final String INPUTRGBVIDEO = "rgb(video)";

	final String INPUTSVIDEO = "s-video";

	final String INPUTRGBSVIDEO = "rgb(s-video)";

	final String INPUTCOMPONENT1 = "component1";

	final String INPUTCOMPONENT2 = "component2";

	final String INPUTCOMPONENT3 = "component3";

	final String INPUTDVIHDMI = "dvi/hdmi";

	final String INPUTVIEWER = "viewer";

	final String INPUTLAN = "lan";

	final String INPUTSLOT11 = "Slot1-1";

	final String INPUTSLOT12 = "Slot1-2";

	final String INPUTSLOT21 = "Slot2-1";

	final String INPUTSLOT22 = "Slot2-2";

	/**
	 * These labels share their String type with getIndicationType(). Some contain dots, slashes,
	 * hyphens or a space, and those characters are part of the label.
	 */
	final String INDICATIONSIGNALNTSC358 = "NTSC3.58";

	final String INDICATIONSIGNALNTSC443 = "NTSC4.43";

	final String INDICATIONSIGNALPAL = "PAL";

	final String INDICATIONSIGNALPAL60 = "PAL60";

	final String INDICATIONSIGNALSECAM = "SECAM";

	final String INDICATIONSIGNALBW60 = "B/W60";

	final String INDICATIONSIGNALBW50 = "B/W50";

	final String INDICATIONSIGNALPALNM = "PALNM";

	final String INDICATIONSIGNALNTSC358LBX = "NTSC3.58 LBX";

	final String INDICATIONSIGNALNTSC358SQZ = "NTSC3.58 SQZ";

	final String INDICATIONSIGNALNTSC = "NTSC";

	final String INDICATIONSIGNALPALM = "PAL-M";

	final String INDICATIONSIGNALPALN = "PAL-N";

	/**
	 * Test-pattern labels share their String type with getTestPatternName(). Several contain
	 * spaces, parentheses or percent signs, which must be kept exactly in any comparison.
	 */
	final String TESTPATTERNCROSSHATCH = "Cross Hatch";

	final String TESTPATTERNGRAYBARS = "Gray Bars";

	final String TESTPATTERNRASTER0 = "Raster(0%)";

	final String TESTPATTERNRASTER25 = "Raster(25%)";

	final String TESTPATTERNRASTER50 = "Raster(50%)";

	final String TESTPATTERNRASTER100 = "Raster(100%)";

	final String TESTPATTERNFOCUS = "Focus";

	final String TESTPATTERNRASTERBLUE = "Raster Blue";

	final String TESTPATTERNGRAYRASTER30 = "Gray Raster 30";

	final String TESTPATTERNGRAYRASTER10 = "Gray Raster 10";

	final String TESTPATTERNRAMPWBGR = "RAMP WBGR";

	final String TESTPATTERNBLUERASTER = "Blue Raster 60";

	final String TESTPATTERNCROSSHATCH3 = "Cross Hatch 3";

	/**
	 * These four String labels each have a byte code of the same name just below. The label pairs
	 * with the code through the shared name, for example "cooling" with 5.
	 */
	final String STATEOFOPERATIONIDLE = "idle";

	final String STATEOFOPERATIONPOWERON = "power on";

	final String STATEOFOPERATIONCOOLING = "cooling";

	final String STATEOFOPERATIONIDLEWITHERROR = "idle(Error occurrence)";

	/**
	 * The codes are 0, 4, 5 and 6, not a contiguous run. A lookup table built only from these four
	 * pairs has no entry for 1, 2, 3 or anything above 6, so a code-to-label mapping needs a
	 * default for those.
	 */
	final byte STATEOFOPERATIONIDLE_SYMBOL = 0;

	final byte STATEOFOPERATIONPOWERON_SYMBOL = 4;

	final byte STATEOFOPERATIONCOOLING_SYMBOL = 5;

	final byte STATEOFOPERATIONIDLEWITHERROR_SYMBOL = 6;

	/**
	 * These labels share their String type with getIndicatedContents(); each one contains spaces.
	 */
	final String INDICATEDCONTENTPICTURESIGNALDISPLAYED = "Picture signal displaying";

	final String INDICATEDCONTENTNOSIGNAL = "No signal";

	final String INDICATEDCONTENTVIEWERDISPLAYING = "Viewer displaying";

	final String INDICATEDCONTENTTESTPATTERNDISPLAYING = "Test pattern displaying";

	final String INDICATEDCONTENTLANDISPLAYING = "LAN displaying";

	public void setOnScreenMute(@P(value = "newMute")
	boolean newMute) throws IOException, Projector.ProjectorException;

	/**
	 * VERTICALDETAIL labels run Off, 1, 2, 3. They are Strings, the parameter type of
	 * setVerticalDetail.
	 */
	final String VERTICALDETAILOFF = "Vertical Detail Off";

	final String VERTICALDETAIL1 = "Vertical Detail 1";

	final String VERTICALDETAIL2 = "Vertical Detail 2";

	final String VERTICALDETAIL3 = "Vertical Detail 3";

	/**
	 * The first three aspect labels are ratios written with a colon, and the rest are lowercase
	 * words. ASPECTV_ZOOM holds "tv zoom" with a space.
	 */
	final String ASPECT5_4 = "5:4";

	final String ASPECT185_1 = "1.85:1";

	final String ASPECT235_1 = "2.35:1";

	final String ASPECTNORMAL = "normal";

	final String ASPECTFULL = "full";

	final String ASPECTZOOM = "zoom";

	final String ASPECTCINEMA = "cinema";

	final String ASPECTV_ZOOM = "tv zoom";

	final String ASPECTSTADIUM = "stadium";

	/**
	 * The four delay labels are Strings, the parameter type shared by setVDDelay,
	 * setVDDelayAdjustment and setVDDelayOffset.
	 */
	final String VDDELAYDELAY1 = "delay 1";

	final String VDDELAYDELAY2 = "delay 2";

	final String VDDELAYDELAY3 = "delay 3";

	final String VDDELAYDELAY4 = "delay 4";

	/**
	 * The clamp timing labels number the modes 0 to 4 in their text. They are Strings, the
	 * parameter type of setClampTiming.
	 */
	final String CLAMPTIMINGMODE0 = "Clamp Timing Mode 0";

	final String CLAMPTIMINGMODE1 = "Clamp Timing Mode 1";

	final String CLAMPTIMINGMODE2 = "Clamp Timing Mode 2";

	final String CLAMPTIMINGMODE3 = "Clamp Timing Mode 3";

	final String CLAMPTIMINGMODE4 = "Clamp Timing Mode 4";

	/**
	 * The first and third factory-default labels differ by "No" and also by the case of "List"
	 * versus "list". Any equality test must keep both differences, along with the inner spaces and
	 * parentheses.
	 */
	final String FACTORYDEFAULTALLNOINCLUDINGENTRYLIST = "All data ( No Including Entry List )";

	final String FACTORYDEFAULTCURRENTSIGNAL = "Current signal";

	final String FACTORYDEFAULTALLINCLUDINGENTRYLIST = "All data ( Including Entry list )";

	/**
	 * FREEZEON and FREEZEOFF are String labels, but setFreeze takes a boolean and getFreeze()
	 * returns a Boolean. A caller holding one of these labels must turn it into a boolean first.
	 */
	final String FREEZEON = "on";

	final String FREEZEOFF = "off";

	/**
	 * Each orientation label has a byte code of the same name below, running 0 to 3 in a different
	 * order from the labels' text. "Ceiling Rear" pairs with 1, and "Ceiling Front" with 3.
	 */
	final String ORIENTATIONDESKTOPFRONT = "Desktop Front";

	final String ORIENTATIONCEILINGREAR = "Ceiling Rear";

	final String ORIENTATIONDESKTOPREAR = "Desktop Rear";

	final String ORIENTATIONCEILINGFRONT = "Ceiling Front";

	final byte ORIENTATIONDESKTOPFRONT_SYMBOL = 0;

	final byte ORIENTATIONCEILINGREAR_SYMBOL = 1;

	final byte ORIENTATIONDESKTOPREAR_SYMBOL = 2;

	final byte ORIENTATIONCEILINGFRONT_SYMBOL = 3;

	/**
	 * Power-management labels pair with codes 0 to 4 in the order declared. "Off" is 0, and "0:20"
	 * is 3. setPowerManagement takes the String form.
	 */
	final String POWERMANAGEMENTOFF = "Off";

	final String POWERMANAGEMENT005 = "0:05";

	final String POWERMANAGEMENT010 = "0:10";

	final String POWERMANAGEMENT020 = "0:20";

	final String POWERMANAGEMENT030 = "0:30";

	final byte POWERMANAGEMENTOFF_SYMBOL = 0;

	final byte POWERMANAGEMENT005_SYMBOL = 1;

	final byte POWERMANAGEMENT010_SYMBOL = 2;

	final byte POWERMANAGEMENT020_SYMBOL = 3;

	final byte POWERMANAGEMENT030_SYMBOL = 4;

	/**
	 * Setters declare both IOException and Projector.ProjectorException, so a caller must catch or
	 * rethrow each one. The order of the throws clause differs between setters but has no effect.
	 */
	public void setColor(@P(value = "color")
	int color) throws Projector.ProjectorException, IOException;

	public void setVerticalDetail(@P(value = "verticalDetail")
	String verticalDetail) throws Projector.ProjectorException, IOException;

	public void setHue(@P(value = "hue")
	int hue) throws Projector.ProjectorException, IOException;

	public void setVolume(@P(value = "volume")
	int volume) throws Projector.ProjectorException, IOException;

	public void setBass(@P(value = "bass")
	int bass) throws Projector.ProjectorException, IOException;

	public void setTreble(@P(value = "treble")
	int treble) throws Projector.ProjectorException, IOException;

	/**
	 * setBalance takes an int like the other audio setters. This interface has no BALANCE key or
	 * getter to read the value back.
	 */
	public void setBalance(@P(value = "balance")
	int balance) throws Projector.ProjectorException, IOException;

	public void setVDDelay(@P(value = "delay")
	String delay) throws Projector.ProjectorException, IOException;

	public void setVDDelayAdjustment(@P(value = "delay")
	String delay) throws Projector.ProjectorException, IOException;

	public void setVDDelayFieldInvert(@P(value = "invert")
	boolean invert) throws Projector.ProjectorException, IOException;

	public void setVDDelayOffset(@P(value = "delay")
	String delay) throws Projector.ProjectorException, IOException;

	public void setClampTiming(@P(value = "timing")
	String timing) throws Projector.ProjectorException, IOException;

	/**
	 * Named as a setter but takes no argument, so there is no value to validate. A call can still
	 * fail with either declared exception.
	 */
	public void setClampTimingAdjust() throws Projector.ProjectorException, IOException;

	/**
	 * The key is passed as a free-form String; this interface defines no constants for key codes.
	 */
	public void setSendKeycode(@P(value = "key")
	String key) throws IOException, Projector.ProjectorException;

	/**
	 * Takes a String. The FACTORYDEFAULT labels are the Strings of that kind declared here.
	 */
	public void setFactoryDefault(@P(value = "defaultValue")
	String defaultValue) throws Projector.ProjectorException, IOException;

	public void setFreeze(@P(value = "freeze")
	boolean freeze) throws Projector.ProjectorException, IOException;

	public void setIsLampEco(@P(value = "eco")
	boolean eco) throws IOException, Projector.ProjectorException;

	/**
	 * Takes the String form of an orientation; the ORIENTATION byte codes are declared alongside
	 * the labels. This interface has no getter for orientation.
	 */
	public void setOrientation(@P(value = "orientation")
	String orientation) throws IOException, Projector.ProjectorException;

	public void setPowerManagement(@P(value = "powerManagement")
	String powerManagement) throws IOException, Projector.ProjectorException;

	/**
	 * A boolean switch declared here, alongside whatever keystone members KeyStoneProjector brings
	 * in.
	 */
	public void setIsKeystoneAuto(@P(value = "keystone")
	boolean keystone) throws IOException, Projector.ProjectorException;

	/**
	 * Getters declare no throws clause, so an implementation cannot let an IOException escape from
	 * one and must handle it inside. The return types are boxed, so code that unboxes a null, as
	 * in int c = getColor(), throws NullPointerException.
	 */
	public java.lang.Integer getColor();

	public java.lang.Integer getHue();

	public java.lang.Integer getVerticalDetail();

	/**
	 * Boolean results may be null. if (getCooling()) throws NullPointerException in that case,
	 * while Boolean.TRUE.equals(getCooling()) treats null as false.
	 */
	public java.lang.Boolean getCooling();

	public java.lang.Boolean getSoundMute();

	public java.lang.String getIndicationType();

	public java.lang.String getHorizontalFrequency();

	public java.lang.String getVerticalFrequency();

	public java.lang.String getModel();

	public java.lang.String getModelName();

	public java.lang.Byte getProjectorID();

	public java.lang.String getUserRegistrationName();

	/**
	 * The array comes back from the implementation as it is. Whether it is a copy is not set by
	 * this interface, so writing into it may or may not change what the next call returns.
	 */
	public boolean[] getTestPatternColors();

	public java.lang.Boolean getForcedOnScreenMute();

	public java.lang.Boolean getOnScreenDisplay();

	public java.lang.Boolean getSelectingSignalProcessing();

	/**
	 * Returns a String, the same type as the STATEOFOPERATION labels, not one of the byte codes.
	 */
	public java.lang.String getStatusOfOperation();

	public java.lang.Boolean getPCCardInserted();

	public java.lang.Boolean getUSBMouseConnected();

	public java.lang.Boolean getEntryListCustomized();

	public java.lang.Boolean getOnScreenMute();

	public java.lang.String getIndicatedContents();

	public java.lang.Integer getVolume();

	public java.lang.Integer getBass();

	public java.lang.Integer getTreble();

	public java.lang.String getProjectorName();

	/**
	 * Hour values are Double and may be null. Unbox only after a null check, for example
	 * getLampHours() != null before arithmetic.
	 */
	public java.lang.Double getLampHours();

	public java.lang.Double getFilterUsageHours();

	public java.lang.Double getPanelUsageHours();

	public java.lang.Double getProjectorUsageHours();

	public java.lang.Double getLampWarningRemainingHours();

	public java.lang.Double getLampErrorRemainingHours();

	public java.lang.Byte getLampRemainingAmount();

	public java.lang.Double getFilterWarningRemainingHours();

	public java.lang.Boolean getFreeze();

	public java.lang.Boolean getIsLampEco();

	/**
	 * From here to getPictureMode(), each getter returns a Short and matches one of the keys from
	 * BLANKINGTOP_STATE onward.
	 */
	public java.lang.Short getBlankingTop();

	public java.lang.Short getBlankingBottom();

	public java.lang.Short getBlankingLeft();

	public java.lang.Short getBlankingRight();

	public java.lang.Short getBlankingOnOff();

	public java.lang.Short getImageAutoAdjust();

	public java.lang.Short getImagePositionH();

	public java.lang.Short getImagePositionV();

	public java.lang.Short getImagePixelAdjustClock();

	public java.lang.Short getImagePixelAdjustPhase();

	public java.lang.Short getImageVideoFilter();

	public java.lang.Short getImageResolution();

	public java.lang.Short getImageAmplitudeH();

	public java.lang.Short getImageAmplitudeV();

	public java.lang.Short getImageInputSignalSizeH();

	public java.lang.Short getImageInputSignalSizeV();

	public java.lang.Short getImageOutputSignalSizeH();

	public java.lang.Short getImageOutputSignalSizeV();

	public java.lang.Short getImageOutputPositionH();

	public java.lang.Short getImageOutputPositionV();

	public java.lang.Short getImageSyncProtectionUpper();

	public java.lang.Short getImageSyncProtectionLower();

	public java.lang.Short getColorTemperature();

	public java.lang.Short getWhiteBalanceBrightnessR();

	public java.lang.Short getWhiteBalanceBrightnessG();

	public java.lang.Short getWhiteBalanceBrightnessB();

	public java.lang.Short getWhiteBalanceContrastR();

	public java.lang.Short getWhiteBalanceContrastG();

	public java.lang.Short getWhiteBalanceContrastB();

	public java.lang.Short getVideoModeGamma();

	public java.lang.Short getAspectRatioInputSignal();

	public java.lang.Short getAspectRatioDisplayArea();

	public java.lang.Short getMotionLevel();

	public java.lang.Short getNoiseReductionLuminance();

	public java.lang.Short getNoiseReductionChrominance();

	public java.lang.Short getSelectColorMatrix();

	public java.lang.Short getVApertureVerticalDetail();

	public java.lang.Short getWBCompressWhite();

	public java.lang.Short getWBCompressBlackBlackExpansion();

	public java.lang.Short getTelecine();

	public java.lang.Short getYCDelay();

	public java.lang.Short getDithering();

	/**
	 * These three VD delay getters return Short, while the matching setters take a String. Reading
	 * a value back does not give the String that was passed in.
	 */
	public java.lang.Short getVDDelayAdjustment();

	public java.lang.Short getVDDelayFieldInvert();

	public java.lang.Short getVDDelayOffset();

	public java.lang.Short getMotionSelect();

	public java.lang.Short getSelectColorMatrixType();

	public java.lang.Short getYTRAdjustmentGain();

	public java.lang.Short getYTRAdjustmentTap();

	public java.lang.Short getYTRAdjustmentGain2();

	public java.lang.Short getYTRAdjustmentTap2();

	public java.lang.Short getCTRAdjustmentGain();

	public java.lang.Short getCTRAdjustmentTap();

	public java.lang.Short getCTRAdjustmentGain2();

	public java.lang.Short getCTRAdjustmentTap2();

	public java.lang.Short getSharpnessTap();

	public java.lang.Short getWhiteCorrectPosition();

	public java.lang.Short getWhiteCorrectGain();

	public java.lang.Short getBlackCorrectPosition();

	public java.lang.Short getBlackCorrectGain();

	public java.lang.Short getBlackCorrectInvGain();

	public java.lang.Short getLampOutput();

	public java.lang.Short getSignalLevelAutoControl();

	public java.lang.Short getSignalLevelRGBGainR();

	public java.lang.Short getSignalLevelRGBGainG();

	public java.lang.Short getSignalLevelRGBGainB();

	public java.lang.Short getSignalLevelYCbCrGainY();

	public java.lang.Short getSignalLevelYCbCrGainCb();

	public java.lang.Short getSignalLevelYCbCrGainCr();

	public java.lang.Short getSignalLevelYPbPrGainY();

	public java.lang.Short getSignalLevelYPbPrGainPb();

	public java.lang.Short getSignalLevelYPbPrGainPr();

	/**
	 * getClampTiming() and getClampTimingAdjust() are Short readings, unlike setClampTiming's
	 * String parameter and setClampTimingAdjust's lack of one.
	 */
	public java.lang.Short getClampTiming();

	public java.lang.Short getClampTimingAdjust();

	public java.lang.Short getConvergenceRedH();

	public java.lang.Short getConvergenceRedV();

	public java.lang.Short getConvergenceGreenH();

	public java.lang.Short getConvergenceGreenV();

	public java.lang.Short getConvergenceBlueH();

	public java.lang.Short getConvergenceBlueV();

	public java.lang.Short getSwitcherGainR();

	public java.lang.Short getSwitcherGainG();

	public java.lang.Short getSwitcherGainB();

	public java.lang.Short getSwitcherGainVolume();

	public java.lang.Short getPanelSizeH();

	public java.lang.Short getPanelSizeV();

	public java.lang.Short getPanelPositionH();

	public java.lang.Short getPanelPositionV();

	public java.lang.Short getSignalLevelWhiteGain();

	public java.lang.Short getRefWhiteBalBrightnessR();

	public java.lang.Short getRefWhiteBalBrightnessG();

	public java.lang.Short getRefWhiteBalBrightnessB();

	public java.lang.Short getRefWhiteBalContrastR();

	public java.lang.Short getRefWhiteBalContrastG();

	public java.lang.Short getRefWhiteBalContrastB();

	public java.lang.Short getOverscan();

	public java.lang.Short getEdge();

	public java.lang.Short getSynchronizeOffOn();

	public java.lang.Short getSynchronizeAdjust();

	public java.lang.Short getInputSignalPositionH();

	public java.lang.Short getInputSignalPositionV();

	public java.lang.Short getSignalType();

	public java.lang.Short getColorCorrectOnOff();

	public java.lang.Short getColorCorrectGRGain();

	public java.lang.Short getColorCorrectGBGain();

	public java.lang.Short getColorCorrectBRGain();

	public java.lang.Short getColorCorrectBGGain();

	public java.lang.Short getColorCorrectRGGain();

	public java.lang.Short getColorCorrectRBGain();

	public java.lang.Short getColorCorrectUGain();

	public java.lang.Short getColorCorrectVGain();

	public java.lang.Short getHDDelay();

	public java.lang.Short getRefPedestalLevelULevel();

	public java.lang.Short getRefPedestalLevelVLevel();

	public java.lang.Short getStackClock();

	public java.lang.Short getSubBrightnessR();

	public java.lang.Short getSubBrightnessG();

	public java.lang.Short getSubBrightnessB();

	public java.lang.Short getYContrast();

	public java.lang.Short getYGammaCorrection();

	public java.lang.Short getSetupLevel();

	public java.lang.Short getSetupLevelAdjust();

	public java.lang.Short getSetupLevelCorrection();

	public java.lang.Short getDCL();

	public java.lang.Short getColorSpace();

	public java.lang.Short getRGBSharpness();

	public java.lang.Short getFCLKPhase();

	public java.lang.Short getColorCorrectionMode();

	public java.lang.Short getColorCorrectionColorTune();

	public java.lang.Short getColorCorrectionYellow();

	public java.lang.Short getColorCorrectionMagenta();

	public java.lang.Short getColorCorrectionCyan();

	public java.lang.Short getColorCorrectionWhite();

	public java.lang.Short getThrough();

	public java.lang.Short getRefAutoWhiteColorTempR();

	public java.lang.Short getRefAutoWhiteColorTempG();

	public java.lang.Short getRefAutoWhiteColorTempB();

	public java.lang.Short getPosition();

	public java.lang.Short getScreenPosition();

	public java.lang.Short getSweetVision();

	public java.lang.Short getSweetVisionSplit();

	public java.lang.Short getSubColorR();

	public java.lang.Short getSubColorG();

	public java.lang.Short getSubColorB();

	public java.lang.Short getPictureManagement();

	public java.lang.Short getColorCorrection2Red();

	public java.lang.Short getColorCorrection2Green();

	public java.lang.Short getColorCorrection2Blue();

	public java.lang.Short getColorCorrection2Yellow();

	public java.lang.Short getColorCorrection2Magenta();

	public java.lang.Short getColorCorrection2Cyan();

	public java.lang.Short getColorCorrection2ColorGain();

	public java.lang.Short getColorTemperatureEnable();

	public java.lang.Short getWhitePeaking();

	public java.lang.Short getThreeDYCSeparation();

	public java.lang.Short getDeinterlace();

	public java.lang.Short getBaseSetting();

	/**
	 * The eight corner getters follow the T/B and Left/Right order of their keys. Each H and V
	 * value is a separate Short.
	 */
	public java.lang.Short getCornerstoneTLeftH();

	public java.lang.Short getCornerstoneTLeftV();

	public java.lang.Short getCornerstoneTRightH();

	public java.lang.Short getCornerstoneTRightV();

	public java.lang.Short getCornerstoneBRightH();

	public java.lang.Short getCornerstoneBRightV();

	public java.lang.Short getCornerstoneBLeftH();

	public java.lang.Short getCornerstoneBLeftV();

	public java.lang.Short getCornerstoneExecute();

	public java.lang.Short getContrastEnhancement();

	public java.lang.Short getVariableYCDelay();

	public java.lang.Short getTintCorrection();

	public java.lang.Short getYGamma();

	public java.lang.Short getRefColorCorRed();

	public java.lang.Short getRefColorCorGreen();

	public java.lang.Short getRefColorCorBlue();

	public java.lang.Short getRefColorCorYellow();

	public java.lang.Short getRefColorCorMagenta();

	public java.lang.Short getRefColorCorCyan();

	public java.lang.Short getRefColorCorColorGain();

	public java.lang.Short getSaturation();

	public java.lang.Short getPincushionHorizontal();

	public java.lang.Short getPincushionVertical();

	public java.lang.Short getPincushionBalance();

	public java.lang.Short getDigitalZoomZoom();

	public java.lang.Short getDigitalZoomHorizontalPosition();

	public java.lang.Short getDigitalZoomVerticalPosition();

	/**
	 * The Dual, Lamp1 and Lamp2 groups of getters mirror each other. A change to one group's
	 * layout usually has to be repeated in the other two, with the keys kept in step.
	 */
	public java.lang.Short getWhiteBalDualBrightnessR();

	public java.lang.Short getWhiteBalDualBrightnessG();

	public java.lang.Short getWhiteBalDualBrightnessB();

	public java.lang.Short getWhiteBalDualContrastR();

	public java.lang.Short getWhiteBalDualContrastG();

	public java.lang.Short getWhiteBalDualContrastB();

	public java.lang.Short getWhiteBalLamp1BrightnessR();

	public java.lang.Short getWhiteBalLamp1BrightnessG();

	public java.lang.Short getWhiteBalLamp1BrightnessB();

	public java.lang.Short getWhiteBalLamp1ContrastR();

	public java.lang.Short getWhiteBalLamp1ContrastG();

	public java.lang.Short getWhiteBalLamp1ContrastB();

	public java.lang.Short getWhiteBalLamp2BrightnessR();

	public java.lang.Short getWhiteBalLamp2BrightnessG();

	public java.lang.Short getWhiteBalLamp2BrightnessB();

	public java.lang.Short getWhiteBalLamp2ContrastR();

	public java.lang.Short getWhiteBalLamp2ContrastG();

	public java.lang.Short getWhiteBalLamp2ContrastB();

	public java.lang.Short getColorCorDualRed();

	public java.lang.Short getColorCorDualGreen();

	public java.lang.Short getColorCorDualBlue();

	public java.lang.Short getColorCorDualYellow();

	public java.lang.Short getColorCorDualMagenta();

	public java.lang.Short getColorCorDualCyan();

	public java.lang.Short getColorCorDualColorGain();

	public java.lang.Short getColorCorLamp1Red();

	public java.lang.Short getColorCorLamp1Green();

	public java.lang.Short getColorCorLamp1Blue();

	public java.lang.Short getColorCorLamp1Yellow();

	public java.lang.Short getColorCorLamp1Magenta();

	public java.lang.Short getColorCorLamp1Cyan();

	public java.lang.Short getColorCorLamp1ColorGain();

	public java.lang.Short getColorCorLamp2Red();

	public java.lang.Short getColorCorLamp2Green();

	public java.lang.Short getColorCorLamp2Blue();

	public java.lang.Short getColorCorLamp2Yellow();

	public java.lang.Short getColorCorLamp2Magenta();

	public java.lang.Short getColorCorLamp2Cyan();

	public java.lang.Short getColorCorLamp2ColorGain();

	public java.lang.Short getPicturePreset();

	public java.lang.Short getSweetVisionMode();

	public java.lang.Short getSweetVisionLevel();

	public java.lang.Short getVerticalEnhancer();

	public java.lang.Short getIPConverter();

	public java.lang.Short getLampModeAdjust();

	public java.lang.Short getWallColor();

	public java.lang.Short getPictureMode();

	/**
	 * The last getter returns the String test-pattern name for TESTPATTERNNAME_STATE, which is
	 * declared near the top beside TESTPATTERNCOLORS_STATE.
	 */
	public java.lang.String getTestPatternName();
}
