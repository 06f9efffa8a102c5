package de.milaro.devices.projectors.implementations;

import de.milaro.devices.projectors.AbstractProjector;

/**
 * Holds one private field per value that the IGenericNECProjector getters report, and returns each
 * field as it stands. Being private, the fields can be read by subclasses only through these
 * getters.
 */
public abstract class GenericNECProjector extends AbstractProjector implements IGenericNECProjector {

	/**
	 * The test pattern is the only setting kept as text instead of a Short. Like the others, it is
	 * null until a value is stored.
	 */
	private String testPatternName;
	/**
	 * Every setting is a boxed Short rather than a primitive, so each one starts out as null. Code
	 * that assigns a field must box the value. A caller that unboxes a getter's result into a
	 * short gets a NullPointerException while the field is still null.
	 */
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
	/**
	 * The corner values come in H and V pairs for TLeft, TRight, BRight and BLeft, giving eight
	 * fields in total. Each has a getter with the matching name, so renaming a field means
	 * renaming its getter and the interface method too.
	 */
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
	private Short pincushionVertical;
	private Short pincushionBalance;
	private Short digitalZoomZoom;
	private Short digitalZoomHorizontalPosition;
	private Short digitalZoomVerticalPosition;
	/**
	 * The white balance fields repeat one layout for Dual, Lamp1 and Lamp2: brightness then
	 * contrast, each split into R, G and B. That gives six fields per group and eighteen in total.
	 * The colour correction fields below follow the same three-group scheme with seven entries
	 * each.
	 */
	private Short whiteBalDualBrightnessR;
	private Short whiteBalDualBrightnessG;
	private Short whiteBalDualBrightnessB;
	private Short whiteBalDualContrastR;
	private Short whiteBalDualContrastG;
	private Short whiteBalDualContrastB;
	private Short whiteBalLamp1BrightnessR;
	private Short whiteBalLamp1BrightnessG;
	private Short whiteBalLamp1BrightnessB;
	private Short whiteBalLamp1ContrastR;
	private Short whiteBalLamp1ContrastG;
	private Short whiteBalLamp1ContrastB;
	private Short whiteBalLamp2BrightnessR;
	private Short whiteBalLamp2BrightnessG;
	private Short whiteBalLamp2BrightnessB;
	private Short whiteBalLamp2ContrastR;
	private Short whiteBalLamp2ContrastG;
	private Short whiteBalLamp2ContrastB;
	private Short colorCorDualRed;
	private Short colorCorDualGreen;
	private Short colorCorDualBlue;
	private Short colorCorDualYellow;
	private Short colorCorDualMagenta;
	private Short colorCorDualCyan;
	private Short colorCorDualColorGain;
	private Short colorCorLamp1Red;
	private Short colorCorLamp1Green;
	private Short colorCorLamp1Blue;
	private Short colorCorLamp1Yellow;
	private Short colorCorLamp1Magenta;
	private Short colorCorLamp1Cyan;
	private Short colorCorLamp1ColorGain;
	private Short colorCorLamp2Red;
	private Short colorCorLamp2Green;
	private Short colorCorLamp2Blue;
	private Short colorCorLamp2Yellow;
	private Short colorCorLamp2Magenta;
	private Short colorCorLamp2Cyan;
	private Short colorCorLamp2ColorGain;
	private Short picturePreset;
	private Short sweetVisionMode;
	private Short sweetVisionLevel;
	private Short verticalEnhancer;
	private Short iPConverter;
	private Short lampModeAdjust;
	private Short wallColor;
	private Short pictureMode;

	/**
	 * Each getter returns the stored reference directly. Short is immutable, so a caller cannot
	 * change the held value through the result, and no copy is needed. The result may be null.
	 */
	@Override
	public Short getColorCorrectionMagenta() {
		return this.colorCorrectionMagenta;
	}

	@Override
	public Short getColorCorrectionCyan() {
		return this.colorCorrectionCyan;
	}

	@Override
	public Short getColorCorrectionWhite() {
		return this.colorCorrectionWhite;
	}

	@Override
	public Short getThrough() {
		return this.through;
	}

	@Override
	public Short getRefAutoWhiteColorTempR() {
		return this.refAutoWhiteColorTempR;
	}

	@Override
	public Short getRefAutoWhiteColorTempG() {
		return this.refAutoWhiteColorTempG;
	}

	@Override
	public Short getRefAutoWhiteColorTempB() {
		return this.refAutoWhiteColorTempB;
	}

	@Override
	public Short getPosition() {
		return this.position;
	}

	@Override
	public Short getScreenPosition() {
		return this.screenPosition;
	}

	@Override
	public Short getSweetVision() {
		return this.sweetVision;
	}

	@Override
	public Short getSweetVisionSplit() {
		return this.sweetVisionSplit;
	}

	@Override
	public Short getSubColorR() {
		return this.subColorR;
	}

	@Override
	public Short getSubColorG() {
		return this.subColorG;
	}

	@Override
	public Short getSubColorB() {
		return this.subColorB;
	}

	@Override
	public Short getPictureManagement() {
		return this.pictureManagement;
	}

	@Override
	public Short getColorCorrection2Red() {
		return this.colorCorrection2Red;
	}

	@Override
	public Short getColorCorrection2Green() {
		return this.colorCorrection2Green;
	}

	@Override
	public Short getColorCorrection2Blue() {
		return this.colorCorrection2Blue;
	}

	@Override
	public Short getColorCorrection2Yellow() {
		return this.colorCorrection2Yellow;
	}

	@Override
	public Short getColorCorrection2Magenta() {
		return this.colorCorrection2Magenta;
	}

	@Override
	public Short getColorCorrection2Cyan() {
		return this.colorCorrection2Cyan;
	}

	@Override
	public Short getColorCorrection2ColorGain() {
		return this.colorCorrection2ColorGain;
	}

	@Override
	public Short getColorTemperatureEnable() {
		return this.colorTemperatureEnable;
	}

	@Override
	public Short getWhitePeaking() {
		return this.whitePeaking;
	}

	@Override
	public Short getThreeDYCSeparation() {
		return this.threeDYCSeparation;
	}

	@Override
	public Short getDeinterlace() {
		return this.deinterlace;
	}

	@Override
	public Short getBaseSetting() {
		return this.baseSetting;
	}

	@Override
	public Short getCornerstoneTLeftH() {
		return this.cornerstoneTLeftH;
	}

	@Override
	public Short getCornerstoneTLeftV() {
		return this.cornerstoneTLeftV;
	}

	@Override
	public Short getCornerstoneTRightH() {
		return this.cornerstoneTRightH;
	}

	@Override
	public Short getCornerstoneTRightV() {
		return this.cornerstoneTRightV;
	}

	@Override
	public Short getCornerstoneBRightH() {
		return this.cornerstoneBRightH;
	}

	@Override
	public Short getCornerstoneBRightV() {
		return this.cornerstoneBRightV;
	}

	@Override
	public Short getCornerstoneBLeftH() {
		return this.cornerstoneBLeftH;
	}

	@Override
	public Short getCornerstoneBLeftV() {
		return this.cornerstoneBLeftV;
	}

	@Override
	public Short getCornerstoneExecute() {
		return this.cornerstoneExecute;
	}

	@Override
	public Short getContrastEnhancement() {
		return this.contrastEnhancement;
	}

	@Override
	public Short getVariableYCDelay() {
		return this.variableYCDelay;
	}

	@Override
	public Short getTintCorrection() {
		return this.tintCorrection;
	}

	@Override
	public Short getYGamma() {
		return this.yGamma;
	}

	@Override
	public Short getRefColorCorRed() {
		return this.refColorCorRed;
	}

	@Override
	public Short getRefColorCorGreen() {
		return this.refColorCorGreen;
	}

	@Override
	public Short getRefColorCorBlue() {
		return this.refColorCorBlue;
	}

	@Override
	public Short getRefColorCorYellow() {
		return this.refColorCorYellow;
	}

	@Override
	public Short getRefColorCorMagenta() {
		return this.refColorCorMagenta;
	}

	@Override
	public Short getRefColorCorCyan() {
		return this.refColorCorCyan;
	}

	@Override
	public Short getRefColorCorColorGain() {
		return this.refColorCorColorGain;
	}

	@Override
	public Short getSaturation() {
		return this.saturation;
	}

	@Override
	public Short getPincushionHorizontal() {
		return this.pincushionHorizontal;
	}

	@Override
	public Short getPincushionVertical() {
		return this.pincushionVertical;
	}

	@Override
	public Short getPincushionBalance() {
		return this.pincushionBalance;
	}

	@Override
	public Short getDigitalZoomZoom() {
		return this.digitalZoomZoom;
	}

	@Override
	public Short getDigitalZoomHorizontalPosition() {
		return this.digitalZoomHorizontalPosition;
	}

	@Override
	public Short getDigitalZoomVerticalPosition() {
		return this.digitalZoomVerticalPosition;
	}

	@Override
	public Short getWhiteBalDualBrightnessR() {
		return this.whiteBalDualBrightnessR;
	}

	@Override
	public Short getWhiteBalDualBrightnessG() {
		return this.whiteBalDualBrightnessG;
	}

	@Override
	public Short getWhiteBalDualBrightnessB() {
		return this.whiteBalDualBrightnessB;
	}

	@Override
	public Short getWhiteBalDualContrastR() {
		return this.whiteBalDualContrastR;
	}

	@Override
	public Short getWhiteBalDualContrastG() {
		return this.whiteBalDualContrastG;
	}

	@Override
	public Short getWhiteBalDualContrastB() {
		return this.whiteBalDualContrastB;
	}

	@Override
	public Short getWhiteBalLamp1BrightnessR() {
		return this.whiteBalLamp1BrightnessR;
	}

	@Override
	public Short getWhiteBalLamp1BrightnessG() {
		return this.whiteBalLamp1BrightnessG;
	}

	@Override
	public Short getWhiteBalLamp1BrightnessB() {
		return this.whiteBalLamp1BrightnessB;
	}

	@Override
	public Short getWhiteBalLamp1ContrastR() {
		return this.whiteBalLamp1ContrastR;
	}

	@Override
	public Short getWhiteBalLamp1ContrastG() {
		return this.whiteBalLamp1ContrastG;
	}

	@Override
	public Short getWhiteBalLamp1ContrastB() {
		return this.whiteBalLamp1ContrastB;
	}

	@Override
	public Short getWhiteBalLamp2BrightnessR() {
		return this.whiteBalLamp2BrightnessR;
	}

	@Override
	public Short getWhiteBalLamp2BrightnessG() {
		return this.whiteBalLamp2BrightnessG;
	}

	@Override
	public Short getWhiteBalLamp2BrightnessB() {
		return this.whiteBalLamp2BrightnessB;
	}

	@Override
	public Short getWhiteBalLamp2ContrastR() {
		return this.whiteBalLamp2ContrastR;
	}

	@Override
	public Short getWhiteBalLamp2ContrastG() {
		return this.whiteBalLamp2ContrastG;
	}

	@Override
	public Short getWhiteBalLamp2ContrastB() {
		return this.whiteBalLamp2ContrastB;
	}

	@Override
	public Short getColorCorDualRed() {
		return this.colorCorDualRed;
	}

	@Override
	public Short getColorCorDualGreen() {
		return this.colorCorDualGreen;
	}

	@Override
	public Short getColorCorDualBlue() {
		return this.colorCorDualBlue;
	}

	@Override
	public Short getColorCorDualYellow() {
		return this.colorCorDualYellow;
	}

	@Override
	public Short getColorCorDualMagenta() {
		return this.colorCorDualMagenta;
	}

	@Override
	public Short getColorCorDualCyan() {
		return this.colorCorDualCyan;
	}

	@Override
	public Short getColorCorDualColorGain() {
		return this.colorCorDualColorGain;
	}

	@Override
	public Short getColorCorLamp1Red() {
		return this.colorCorLamp1Red;
	}

	@Override
	public Short getColorCorLamp1Green() {
		return this.colorCorLamp1Green;
	}

	@Override
	public Short getColorCorLamp1Blue() {
		return this.colorCorLamp1Blue;
	}

	@Override
	public Short getColorCorLamp1Yellow() {
		return this.colorCorLamp1Yellow;
	}

	@Override
	public Short getColorCorLamp1Magenta() {
		return this.colorCorLamp1Magenta;
	}

	@Override
	public Short getColorCorLamp1Cyan() {
		return this.colorCorLamp1Cyan;
	}

	@Override
	public Short getColorCorLamp1ColorGain() {
		return this.colorCorLamp1ColorGain;
	}

	@Override
	public Short getColorCorLamp2Red() {
		return this.colorCorLamp2Red;
	}

	@Override
	public Short getColorCorLamp2Green() {
		return this.colorCorLamp2Green;
	}

	@Override
	public Short getColorCorLamp2Blue() {
		return this.colorCorLamp2Blue;
	}

	@Override
	public Short getColorCorLamp2Yellow() {
		return this.colorCorLamp2Yellow;
	}

	@Override
	public Short getColorCorLamp2Magenta() {
		return this.colorCorLamp2Magenta;
	}

	@Override
	public Short getColorCorLamp2Cyan() {
		return this.colorCorLamp2Cyan;
	}

	@Override
	public Short getColorCorLamp2ColorGain() {
		return this.colorCorLamp2ColorGain;
	}

	@Override
	public Short getPicturePreset() {
		return this.picturePreset;
	}

	@Override
	public Short getSweetVisionMode() {
		return this.sweetVisionMode;
	}

	@Override
	public Short getSweetVisionLevel() {
		return this.sweetVisionLevel;
	}

	@Override
	public Short getVerticalEnhancer() {
		return this.verticalEnhancer;
	}

	@Override
	public Short getIPConverter() {
		return this.iPConverter;
	}

	@Override
	public Short getLampModeAdjust() {
		return this.lampModeAdjust;
	}

	@Override
	public Short getWallColor() {
		return this.wallColor;
	}

	@Override
	public Short getPictureMode() {
		return this.pictureMode;
	}

	/**
	 * The name is returned as the stored String, which may be null. String is immutable, so
	 * handing out the reference leaves this object's state unchanged.
	 */
	@Override
	public String getTestPatternName() {
		return this.testPatternName;
	}

}
