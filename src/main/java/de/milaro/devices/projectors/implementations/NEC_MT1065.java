/*
 * Declares the NEC MT1065 driver as a GenericNECProjector that differs from its superclass only in
 * its list of state names. Both constructors forward their arguments unchanged, and initConstants
 * assigns a fresh ArrayList of names in a fixed order. Compared with NEC_LT245 the list leaves out
 * the keystone, pincushion, digital zoom and several other picture entries, and ends at IsLampEco
 * directly after CornerstoneExecute.
 */
package de.milaro.devices.projectors.implementations;

import de.milaro.devices.projectors.Projector;

import java.io.IOException;
import java.nio.channels.ByteChannel;
import java.util.ArrayList;

/**
 * Driver for NEC MT1065 Projectors with NEC serial command language
 */
public class NEC_MT1065 extends GenericNECProjector {

	/**
	 * Works on an already open channel with the given polling period; no setup happens here beyond
	 * the superclass constructor.
	 */
	public NEC_MT1065(ByteChannel channel, long pollingPeriode)
			throws IOException {
		super(channel, pollingPeriode);
	}

	/**
	 * Connects by host and port with the given reconnect attempts and delay; this form can also
	 * throw Projector.ProjectorException, passed through from the superclass constructor.
	 */
	public NEC_MT1065(String host, int port, int reconnectTrys,
			long reconnectDelay, long pollingPeriode) throws IOException,
			Projector.ProjectorException {
		super(host, port, reconnectTrys, reconnectDelay, pollingPeriode);
	}

	/**
	 * Overrides the superclass hook that defines this model's state names; each call replaces
	 * currentStates with a new list instead of adding to the old one.
	 */
	@Override
	protected void initConstants() {
		this.currentStates = new ArrayList<>();
		// Entries keep insertion order and are not sorted, so Power, Mute and Input stay the first
		// three names.
		this.currentStates.add("Power");
		this.currentStates.add("Mute");
		this.currentStates.add("Input");
		this.currentStates.add("Cooling");
		this.currentStates.add("SoundMute");
		this.currentStates.add("IndicationType");
		this.currentStates.add("VerticalFrequency");
		this.currentStates.add("HorizontalFrequency");
		this.currentStates.add("Model");
		this.currentStates.add("ModelName");
		this.currentStates.add("ProjectorID");
		this.currentStates.add("UserRegistrationName");
		this.currentStates.add("TestPatternName");
		this.currentStates.add("TestPatternColors");
		this.currentStates.add("ForcedOnScreenMute");
		this.currentStates.add("SelectingSignalProcessing");
		this.currentStates.add("OnScreenDisplay");
		this.currentStates.add("OnScreenMute");
		this.currentStates.add("Freeze");
		this.currentStates.add("IndicatedContents");
		this.currentStates.add("StatusOfOperation");
		this.currentStates.add("PCCardInserted");
		this.currentStates.add("USBMouseConnected");
		this.currentStates.add("EntryListCustomized");
		this.currentStates.add("Brightness");
		this.currentStates.add("Sharpness");
		this.currentStates.add("Contrast");
		this.currentStates.add("Color");
		this.currentStates.add("Hue");
		this.currentStates.add("VerticalDetail");
		// Unlike NEC_LT245, this list has VDDelayAdjustment only once and has neither
		// VDDelayFieldInvert nor VDDelayOffset.
		this.currentStates.add("VDDelayAdjustment");
		this.currentStates.add("ClampTiming");
		this.currentStates.add("ClampTimingAdjust");
		// ArrayList keeps duplicates, so Volume, added here and again further down, is in the list
		// twice, as are ClampTiming and ClampTimingAdjust; code that counts or iterates the
		// entries meets each of these twice.
		this.currentStates.add("Volume");
		this.currentStates.add("Bass");
		this.currentStates.add("Treble");
		this.currentStates.add("ProjectorName");
		this.currentStates.add("LampHours");
		this.currentStates.add("FilterUsageHours");
		this.currentStates.add("PanelUsageHours");
		this.currentStates.add("ProjectorUsageHours");
		this.currentStates.add("LampWarningRemainingHours");
		this.currentStates.add("LampErrorRemainingHours");
		this.currentStates.add("LampRemainingAmount");
		this.currentStates.add("FilterWarningRemainingHours");
		this.currentStates.add("Volume");
		this.currentStates.add("BlankingTop");
		this.currentStates.add("BlankingBottom");
		this.currentStates.add("BlankingLeft");
		this.currentStates.add("BlankingRight");
		this.currentStates.add("ImageAutoAdjust");
		this.currentStates.add("ImagePositionH");
		this.currentStates.add("ImagePositionV");
		this.currentStates.add("ImagePixelAdjustClock");
		this.currentStates.add("ImagePixelAdjustPhase");
		this.currentStates.add("ImageVideoFilter");
		this.currentStates.add("ImageResolution");
		this.currentStates.add("ImageSyncProtectionUpper");
		this.currentStates.add("ImageSyncProtectionLower");
		this.currentStates.add("ColorTemperature");
		this.currentStates.add("WhiteBalanceBrightnessR");
		this.currentStates.add("WhiteBalanceBrightnessG");
		this.currentStates.add("WhiteBalanceBrightnessB");
		this.currentStates.add("WhiteBalanceContrastR");
		this.currentStates.add("WhiteBalanceContrastG");
		this.currentStates.add("WhiteBalanceContrastB");
		this.currentStates.add("VideoModeGamma");
		this.currentStates.add("AspectRatioInputSignal");
		this.currentStates.add("NoiseReductionLuminance");
		this.currentStates.add("NoiseReductionChrominance");
		this.currentStates.add("SelectColorMatrix");
		this.currentStates.add("YCDelay");
		this.currentStates.add("YTRAdjustmentGain");
		this.currentStates.add("YTRAdjustmentTap");
		this.currentStates.add("CTRAdjustmentGain");
		this.currentStates.add("CTRAdjustmentTap");
		// Second entries for ClampTiming and ClampTimingAdjust, which already appear right after
		// VDDelayAdjustment.
		this.currentStates.add("ClampTiming");
		this.currentStates.add("ClampTimingAdjust");
		this.currentStates.add("Overscan");
		this.currentStates.add("SignalType");
		this.currentStates.add("ColorCorrectionMode");
		this.currentStates.add("ScreenPosition");
		this.currentStates.add("SubColorR");
		this.currentStates.add("SubColorG");
		this.currentStates.add("SubColorB");
		this.currentStates.add("PictureManagement");
		this.currentStates.add("ColorCorrection2Red");
		this.currentStates.add("ColorCorrection2Green");
		this.currentStates.add("ColorCorrection2Blue");
		this.currentStates.add("ColorCorrection2Yellow");
		this.currentStates.add("ColorCorrection2Magenta");
		this.currentStates.add("ColorCorrection2Cyan");
		this.currentStates.add("ColorCorrection2ColorGain");
		this.currentStates.add("ColorTemperatureEnable");
		this.currentStates.add("WhitePeaking");
		this.currentStates.add("BaseSetting");
		this.currentStates.add("CornerstoneTLeftH");
		this.currentStates.add("CornerstoneTLeftV");
		this.currentStates.add("CornerstoneTRightH");
		this.currentStates.add("CornerstoneTRightV");
		this.currentStates.add("CornerstoneBRightH");
		this.currentStates.add("CornerstoneBRightV");
		this.currentStates.add("CornerstoneBLeftH");
		this.currentStates.add("CornerstoneBLeftV");
		this.currentStates.add("CornerstoneExecute");
		// IsLampEco is the last entry, as in NEC_LT245, but here it follows CornerstoneExecute
		// directly.
		this.currentStates.add("IsLampEco");
	}

}
