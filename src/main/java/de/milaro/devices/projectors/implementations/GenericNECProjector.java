package de.milaro.devices.projectors.implementations;

import de.milaro.core.base.abstracttree.InnerNode;
import de.milaro.core.base.abstracttree.LeafNode;
import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.base.annotation.Attributes;
import de.milaro.core.base.annotation.P;
import de.milaro.core.base.type.Pair;
import de.milaro.devices.projectors.AbstractProjector;
import de.milaro.devices.projectors.Projector;
import de.milaro.devices.projectors.util.Toolbox;

import java.io.IOException;
import java.nio.channels.ByteChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Abstract base holding the command frames, code bytes and last stored state for its projector
 * subclasses. Only concrete subclasses can be instantiated.
 *
 * Generic NEC projector. Holds the static lookup tables (model number translation, key code
 * translation and the per-command reply settings) and the private picture and color adjustment
 * fields.
 *
 * Base for projectors that share one framing scheme. Every frame ends in a one-byte additive
 * checksum, and a reply counts as a success when it opens with the byte prefix found under "CINFO
 * SUCCESS" in the customisation map. Subclasses supply the model-specific constants through
 * initConstants.
 *
 * This is the base for NEC projectors. Each setter maps its argument to command bytes, sends them
 * through sendMessageGatherResponse with a per-command settings map, and turns a nonzero status
 * byte into ProjectorException. Unknown string arguments are rejected before any bytes are sent.
 *
 * Holds one private field per value that the IGenericNECProjector getters report, and returns each
 * field as it stands. Being private, the fields can be read by subclasses only through these
 * getters.
 */
public abstract class GenericNECProjector extends AbstractProjector implements IGenericNECProjector {
	
	private static final Logger LOGGER = LogManager
			.getLogger(GenericNECProjector.class);
	
	//Translation table for Model Number
	private static HashMap<byte[], String> modelNumberTranslator;
	/**
	 * Key under which each settings map stores the two-byte prefix of a successful reply. The
	 * static blocks, gatherResponse and isLogicalException all spell this text as a literal, so
	 * renaming the key means changing every one of those literals together.
	 */
	private final static String cinfoSUCCESS = "CINFO SUCCESS";
	/**
	 * Key for the number of bytes gatherResponse reads after a matching prefix. For example, 0x04
	 * after the two prefix bytes gives a six-byte reply in total.
	 */
	private final static String cinfoSUCCESSLENGTH = "CINFO SUCCESS LENGTH";
	/**
	 * Key for the number of bytes read after a prefix that does not match. Every map below sets it
	 * to 0x06, so a rejected command always produces an eight-byte array.
	 */
	private final static String cinfoFAILURELENGTH = "CINFO FAILURE LENGTH";
	
	/**
	 * Each input has three bytes. The QUESTION_1 and QUESTION_2 pair is what decodeInput compares
	 * with DATA09 and DATA10 of the common data reply, and the TERMINAL byte is what setInput
	 * appends to inputSwitch_COMMAND. No two inputs share a question pair, so the order of the
	 * tests in decodeInput does not affect its result.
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
	 * Values of DATA11 in the common data reply, mapped by decodeIndicationType. The codes 0x0A to
	 * 0x0C and anything above 0x0F have no entry and decode to null.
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
	 * Values of DATA36 in the common data reply, mapped by decodeTestPattern. Unlisted bytes such
	 * as 0x00, 0x01 or 0x0B to 0x16 decode to null.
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
	
	/**
	 * Values of DATA02 in the projector information reply, read by decodeIndicatedContents.
	 * Anything above 0x04 becomes null.
	 */
	private final static byte INDICATEDCONTENTPICTURESIGNALDISPLAYED_SYMBOL = 0x00;
	private final static byte INDICATEDCONTENTNOSIGNAL_SYMBOL = 0x01;
	private final static byte INDICATEDCONTENTVIEWERDISPLAYING_SYMBOL = 0x02;
	private final static byte INDICATEDCONTENTTESTPATTERNDISPLAYING_SYMBOL = 0x03;
	private final static byte INDICATEDCONTENTLANDISPLAYING_SYMBOL = 0x04;
	
	/**
	 * Used in both directions: setVerticalDetail sends one of these codes as the low value byte of
	 * adjust item 0x1D/0xFF/0x00, and poll reads the code back through decodeVerticalDetail. Each
	 * code equals its level number, so the stored Integer is the code itself.
	 */
	private final static byte VERTICALDETAILOFF_SYMBOL = 0x00;
	private final static byte VERTICALDETAIL1_SYMBOL = 0x01;
	private final static byte VERTICALDETAIL2_SYMBOL = 0x02;
	private final static byte VERTICALDETAIL3_SYMBOL = 0x03;
	
	/**
	 * setAspect sends these codes as the value of adjust item 0x18/0x00/0x00, and decodeAspect
	 * maps the same gain item back to text. The eleven codes run without gaps from 0x00 to 0x0A.
	 */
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
	
	/**
	 * Shared by setVDDelay, setVDDelayAdjustment and setVDDelayOffset, which differ only in their
	 * second selector byte (0xFF, 0x00 or 0x02). decodeVDDelay accepts exactly these four codes.
	 */
	private final static byte VDDELAYDELAY1_SYMBOL = 0x00;
	private final static byte VDDELAYDELAY2_SYMBOL = 0x01;
	private final static byte VDDELAYDELAY3_SYMBOL = 0x02;
	private final static byte VDDELAYDELAY4_SYMBOL = 0x03;
	
	/**
	 * Values of adjust item 0x33/0x00/0x00. decodeClampTiming keeps 0 to 4 and turns any other
	 * value into null.
	 */
	private final static byte CLAMPTIMINGMODE0_SYMBOL = 0x00;
	private final static byte CLAMPTIMINGMODE1_SYMBOL = 0x01;
	private final static byte CLAMPTIMINGMODE2_SYMBOL = 0x02;
	private final static byte CLAMPTIMINGMODE3_SYMBOL = 0x03;
	private final static byte CLAMPTIMINGMODE4_SYMBOL = 0x04;
	
	/**
	 * The codes do not follow the order of the option texts in setFactoryDefault. The variant
	 * without the entry list is 0x00, the current signal is 0x01 and the variant with the entry
	 * list is 0x02.
	 */
	private final static byte FACTORYDEFAULTALLNOINCLUDINGENTRYLIST_SYMBOL = 0x00;
	private final static byte FACTORYDEFAULTCURRENTSIGNAL_SYMBOL = 0x01;
	private final static byte FACTORYDEFAULTALLINCLUDINGENTRYLIST_SYMBOL = 0x02;
	
	/**
	 * Freeze uses 0x01 for on and 0x02 for off rather than 1 and 0. poll maps any other DATA09
	 * value to null, not to false.
	 */
	private final static byte FREEZEON_SYMBOL = 0x01;
	private final static byte FREEZEOFF_SYMBOL = 0x02;
	
	//Validation Settings
	/**
	 * Because these are static final, each map is assigned exactly once during class
	 * initialization and is shared by every instance and subclass. Each map pairs by name with one
	 * command frame below.
	 *
	 * powerOnSettings and powerOffSettings:
	 * Passed along with the matching power frame in setPower.
	 */
	private final static Map<String,Object> powerOnSettings;
	private final static Map<String,Object> powerOffSettings;
	/**
	 * Paired with muteOn_COMMAND and muteOff_COMMAND in setMute, in the same way as the power
	 * maps.
	 */
	private final static Map<String,Object> muteOnSettings;
	private final static Map<String,Object> muteOffSettings;
	/**
	 * Its success length is one byte larger than that of the power and mute maps. That extra byte
	 * is the result byte that setInput reads at index 5 of the seven-byte reply.
	 */
	private final static Map<String,Object> inputSwitchSettings;
	private final static Map<String,Object> commonDataRequestSettings;
	private final static Map<String,Object> onScreenMuteOnSettings;
	private final static Map<String,Object> onScreenMuteOffSettings;
	/**
	 * One map serves every adjust frame, whatever item it sets, because all adjust replies start
	 * with 0x23 0x10 and have the same length.
	 */
	private final static Map<String,Object> adjustSettings;
	private final static Map<String,Object> informationRequestSettings;
	private final static Map<String,Object> lampInformationRequestSettings;
	private final static Map<String,Object> lampInformationRequest2Settings;
	private final static Map<String,Object> filterInformationRequestSettings;
	private final static Map<String,Object> sendKeyCodeSettings;
	/**
	 * Used by requestGainParameter for every item, because the reply length does not depend on the
	 * selector bytes.
	 */
	private final static Map<String,Object> gainPrarameterSettings;
	private final static Map<String,Object> factoryDefaultSettings;
	private final static Map<String,Object> modelNameRequestSettings;
	private final static Map<String,Object> freezeSettings;
	private final static Map<String,Object> projectorInformationRequestSettings;
	private final static Map<String,Object> lampModeRequestSettings;
	/**
	 * One map serves setIsLampEco, setOrientation, setPowerManagement and setIsKeystoneAuto. Their
	 * frames differ only in the item and value bytes, and all of their replies start with the same
	 * prefix 0x23 0xB1.
	 */
	private final static Map<String,Object> commomSetSettings;
	
	/**
	 * Frames that already end in their check byte are sent unchanged, without composeCommand. Here
	 * 0x00+0xC0+0x00+0x00+0x00 is 0xC0, the last byte, so any edit to the first five bytes must
	 * also recompute the last one.
	 */
	private final static byte[] commonDataRequest_COMMAND = new byte[]{ 0x00, (byte) 0xC0, 0x00, 0x00, 0x00, (byte) 0xC0 }; // Communication data request
	/**
	 * Check byte 0x02 is the sum of the five bytes before it. The power off frame differs only in
	 * its second byte, so its check byte is one higher, 0x03.
	 */
	private final static byte[] powerOn_COMMAND = new byte[]{ 0x02, 0x00, 0x00, 0x00, 0x00, 0x02 }; //Power ON command
	private final static byte[] powerOff_COMMAND = new byte[]{ 0x02, 0x01, 0x00, 0x00, 0x00, 0x03 }; //Power OFF command
	/**
	 * The mute and on-screen mute pairs follow the same rule: 0x02+0x10 gives 0x12 and 0x02+0x14
	 * gives 0x16.
	 */
	private final static byte[] muteOn_COMMAND = new byte[]{ 0x02, 0x10, 0x00, 0x00, 0x00, 0x12 }; //AV mute ON
	private final static byte[] muteOff_COMMAND = new byte[]{ 0x02, 0x11, 0x00, 0x00, 0x00, 0x13 }; //AV mute OFF
	/**
	 * The length byte 0x02 counts the 0x01 here plus the terminal byte that setInput adds. For RGB
	 * the finished frame is 02 03 00 00 02 01 01, and composeCommand appends the check byte 0x09.
	 */
	private final static byte[] inputSwitch_COMMAND = new byte[]{ 0x02, 0x03, 0x00, 0x00, 0x02, 0x01 }; // input switch
	private final static byte[] onScreenMuteOn_COMMAND = new byte[]{ 0x02, 0x14, 0x00, 0x00, 0x00, 0x16 }; // On-screen mute ON
	private final static byte[] onScreenMuteOff_COMMAND = new byte[]{ 0x02, 0x15, 0x00, 0x00, 0x00, 0x17 }; // On-screen mute OFF
	/**
	 * Adjust, gain parameter, factory return, freeze, send key code and common set stop right after
	 * the length byte. Input switch holds only the first of its two data bytes. None of these has a check
	 * byte, so the remaining data and a check byte summed over the whole frame go after them.
	 */
	private final static byte[] adjust_COMMAND = new byte[]{ 0x03, 0x10, 0x00, 0x00, 0x05}; // Adjust
	/**
	 * Complete frame: 0x03+0x8A = 0x8D. The lamp and filter requests below follow the same sum,
	 * for example 0x03+0x8C = 0x8F and 0x03+0x95 = 0x98.
	 */
	private final static byte[] informationRequest_COMMAND = new byte[]{ 0x03, (byte) 0x8A, 0x00, 0x00, 0x00, (byte) 0x8D }; //Information request
	private final static byte[] lampInformationRequest_COMMAND = new byte[]{ 0x03, (byte) 0x8C, 0x00, 0x00, 0x00, (byte) 0x8F }; // Lamp information request
	private final static byte[] lampInformationRequest2_COMMAND = new byte[]{ 0x03, (byte) 0x94, 0x00, 0x00, 0x00, (byte) 0x97 }; // Lamp information request 2
	private final static byte[] filterInformationRequest_COMMAND = new byte[]{ 0x03, (byte) 0x95, 0x00, 0x00, 0x00, (byte) 0x98 }; // Filter information request
	/**
	 * Length 0x02 covers the key code plus the 0x00 that setSendKeycode appends. Key code 0x01
	 * gives 02 0F 00 00 02 01 00 and check byte 0x14.
	 */
	private final static byte[] sendKeyCode_COMMAND = new byte[]{ 0x02, 0x0F, 0x00, 0x00, 0x02 }; // Send key code information
	/**
	 * Length 0x03 covers the three selector bytes that requestGainParameter appends. For
	 * brightness (00 FF 00) the sum is 0x109, and only its low byte 0x09 becomes the check byte.
	 */
	private final static byte[] gainPrarameter_COMMAND = new byte[]{ 0x03, 0x04, 0x00, 0x00, 0x03}; // Gain prarameter
	/**
	 * Length 0x02 covers the reset code chosen by setFactoryDefault plus a trailing 0x00.
	 */
	private final static byte[] factoryDefault_COMMAND = new byte[]{ 0x03, 0x33, 0x00, 0x00, 0x02}; // Factory return
	/**
	 * Complete frame with one data byte, 0x04: 0x85+0x01+0x04 = 0x8A.
	 */
	private final static byte[] modelNameRequest_COMMAND = new byte[]{ 0x00, (byte) 0x85, 0x00, 0x00, 0x01, 0x04, (byte) 0x8A }; // Model name request
	/**
	 * Length 0x01: only the freeze code follows. Freeze on gives 01 98 00 00 01 01 and check byte
	 * 0x9B.
	 */
	private final static byte[] freeze_COMMAND = new byte[]{ 0x01, (byte) 0x98, 0x00, 0x00, 0x01}; // Freeze
	/**
	 * Complete frame with data byte 0x02: 0xBF+0x01+0x02 = 0xC2.
	 */
	private final static byte[] projectorInformationRequest_COMMAND = new byte[]{ 0x00, (byte) 0xBF, 0x00, 0x00, 0x01, 0x02, (byte) 0xC2 }; // Projector information request
	/**
	 * Complete frame whose data byte 0x07 is the same item that setIsLampEco writes through
	 * commonSet_COMMAND. The check byte is 0x03+0xB0+0x01+0x07 = 0xBB.
	 */
	private final static byte[] lampModeRequest_COMMAND = new byte[]{ 0x03, (byte) 0xB0, 0x00, 0x00, 0x01, 0x07, (byte) 0xBB }; // Lamp mode request
	/**
	 * Length 0x02 covers an item byte and a value byte. Eco on (item 0x07, value 0x01) sums to
	 * 0xBE, which composeCommand appends.
	 */
	private final static byte[] commonSet_COMMAND = new byte[]{ 0x03, (byte) 0xB1, 0x00, 0x00, 0x02}; // COMMON SET
	
	/*
	 * Key codes of some of the keys on the remote control.
	 * The code is assigned directly to the name of the key.
	 */
	private final static Map<String,Byte> keyCodeTranslator;
	
	/**
	 * Kept separate from modelName. The two getters return different fields, so one must not be
	 * used to stand in for the other.
	 * Null means the model is unknown. Every model check below handles null and then falls back to
	 * the choices common to all models.
	 */
	private String model;
	
	
	
	// states
	/**
	 * This list stores the internal names of the supported states in this model.
	 */
	protected ArrayList<String> currentStates;
	/**
	 * Boxed fields start as null and stay null until assigned, so null stays distinct from a
	 * stored false or 0.
	 *
	 * Abstract base that holds cached projector state and exposes it through IGenericNECProjector.
	 * Every field is a reference type, so a value that has not been stored yet reads back as null
	 * rather than as a zero or false default. Callers must tell "unknown" apart from a real reading.
	 * These fields are boxed, so the getters can return null. Callers that unbox without a null
	 * check get NullPointerException.
	 */
	private Boolean isCooling;
	private Boolean isSoundMuted;
	private String indicationType;
	/**
	 * poll stores this as text built from DATA12-13, read as hundredths of a kHz and printed with
	 * two decimals. Raw 3150 (bytes 0x4E 0x0C) is stored as "31.50 kHz".
	 */
	private String horizontalFrequency;
	/**
	 * Same scheme in hundredths of a Hz: raw 6000 (bytes 0x70 0x17) becomes "60.00 Hz".
	 */
	private String verticalFrequency;
	/**
	 * Text decoded from the 32 name bytes of the model name reply. It is not a table lookup,
	 * unlike model.
	 */
	private String modelName;
	/**
	 * Taken from byte 2 of the model name reply header, not from a data byte.
	 */
	private Byte projectorID;
	/**
	 * At most 17 characters, cut at the first NUL byte and trimmed.
	 */
	private String userRegistrationName;
	private String testPatternName;
	/**
	 * Red, green and blue flags in that order, taken from bits 0, 1 and 2 of DATA37. For example,
	 * 0x05 gives {true, false, true}.
	 */
	private boolean[] testPatternColors;
	private Boolean forcedOnScreenMute;
	private Boolean onScreenDisplay;
	private Boolean selectingSignalProcessing;
	/**
	 * Holds one of the inherited STATEOFOPERATION texts, or null when DATA01 matches no case in
	 * decodeStatusOfOperation.
	 */
	private String statusOfOperation;
	private Boolean pcCardInserted;
	private Boolean usbMouseConnected;
	private Boolean entryListCustomized;
	private Boolean onScreenMute;
	private String indicatedContents;
	/**
	 * Tri-state: true for 0x01, false for 0x02, and null for any other DATA09 value or before the
	 * first successful read.
	 */
	private Boolean freeze;
	/**
	 * True only when the mode byte of the lamp mode reply is exactly 0x01. Every other value is
	 * stored as false.
	 */
	private Boolean isLampEco;
	/**
	 * The Integer settings from here to horizontalKeystone come from requestGainParameter, and
	 * poll reads them only while power is on. Null means the item answered as not adjustable, or
	 * was never read.
	 */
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
	/**
	 * The usage and remaining-time Double fields hold a four-byte count of seconds divided by
	 * 3600.0, so 5400 seconds is stored as 1.5.
	 */
	private Double lampHours;
	private Double filterUsageHours;
	private Double panelUsageHours;
	private Double projectorUsageHours;
	private Double lampWarningRemainingHours;
	private Double lampErrorRemainingHours;
	/**
	 * Byte is signed, so a stored value above 127 reads back negative unless masked with 0xFF.
	 * Signed byte as well. Anything stored above 127 reads back negative unless masked with 0xFF.
	 */
	private Byte lampRemainingAmount;
	private Double filterWarningRemainingHours;
	
	// extension period
	/**
	 * Every setting is a boxed Short rather than a primitive, so each one starts out as null. Code
	 * that assigns a field must box the value. A caller that unboxes a getter's result into a
	 * short gets a NullPointerException while the field is still null.
	 * Short holds -32768 to 32767. A raw 16-bit reading above 32767 wraps negative; for example,
	 * 40000 is stored as -25536 and needs (v & 0xFFFF) to read back as 40000.
	 */
	private Short blankingTop;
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
	/**
	 * poll writes this from gain item 0x25/0x00 through decodeVDDelay, so only 0 to 3 or null
	 * appear. setVDDelayAdjustment writes the same item.
	 */
	private Short vDDelayAdjustment;
	/**
	 * Raw value of gain item 0x25/0x01, where setVDDelayFieldInvert writes 1 for true and 0 for
	 * false.
	 */
	private Short vDDelayFieldInvert;
	/**
	 * Gain item 0x25/0x02 read through decodeVDDelay; this is the item setVDDelayOffset writes.
	 */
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
	/**
	 * Gain item 0x33/0x00, limited by decodeClampTiming to 0 to 4 or null.
	 */
	private Short clampTiming;
	/**
	 * Raw value of gain item 0x33/0x01, the item setClampTimingAdjust writes.
	 */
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
	    
			static {
				// byte[] keeps identity equals and hashCode, so every put here adds a separate
				// entry even when two arrays hold the same bytes, and a get with a freshly built
				// array never finds one. That is why poll walks the entries and compares contents
				// with Arrays.equals.
				modelNumberTranslator = new HashMap<byte[], String>();
				modelNumberTranslator.put(new byte[] {}, "");
				modelNumberTranslator.put(new byte[] {}, "");
				modelNumberTranslator.put(new byte[] {}, "");
				modelNumberTranslator.put(new byte[] {}, "");
				modelNumberTranslator.put(new byte[] {}, "");
				modelNumberTranslator.put(new byte[] {}, "");
				modelNumberTranslator.put(new byte[] {}, "");
				modelNumberTranslator.put(new byte[] {}, "");
				modelNumberTranslator.put(new byte[] {}, "");
				modelNumberTranslator.put(new byte[] {}, "");
				modelNumberTranslator.put(new byte[] {}, "");
				modelNumberTranslator.put(new byte[] {}, "");
				modelNumberTranslator.put(new byte[] {}, "");
				modelNumberTranslator.put(new byte[] {}, "");
				modelNumberTranslator.put(new byte[] {}, "");
				modelNumberTranslator.put(new byte[] {}, "");
				modelNumberTranslator.put(new byte[] {}, "");
				modelNumberTranslator.put(new byte[] {}, "VT700 Series");
				modelNumberTranslator.put(new byte[] {}, "");
				modelNumberTranslator.put(new byte[] {}, "");
				modelNumberTranslator.put(new byte[] {}, "");
				modelNumberTranslator.put(new byte[] {}, "");
				modelNumberTranslator.put(new byte[] {}, "");
			}
	    static {
				// Java bytes are signed, so codes from 0x80 upward, such as 0x84 for VOLUME UP,
				// need the cast and are stored as negative values; setSendKeycode sends the same
				// bit pattern. Lookups use the exact, case-sensitive key text.
				keyCodeTranslator = new HashMap<String, Byte>();
				keyCodeTranslator.put("POWER", new Byte((byte) 0x01));
				keyCodeTranslator.put("POWER ON", new Byte((byte) 0x02));
				keyCodeTranslator.put("POWER OFF", new Byte((byte) 0x03));
				keyCodeTranslator.put("SOURCE (AUTO)", new Byte((byte) 0x04));
				keyCodeTranslator.put("AUTO (!)", new Byte((byte) 0x05));
				keyCodeTranslator.put("MENU", new Byte((byte) 0x06));
				keyCodeTranslator.put("", new Byte((byte) 0x07));
				keyCodeTranslator.put("DOWN", new Byte((byte) 0x08));
				keyCodeTranslator.put("RIGHT", new Byte((byte) 0x09));
				keyCodeTranslator.put("LEFT", new Byte((byte) 0x0A));
				keyCodeTranslator.put("ENTER", new Byte((byte) 0x0B));
				keyCodeTranslator.put("CANCEL", new Byte((byte) 0x0C));
				keyCodeTranslator.put("HELP", new Byte((byte) 0x0D));
				keyCodeTranslator.put("POINTER", new Byte((byte) 0x0E));
				keyCodeTranslator.put("MAGNIFY UP", new Byte((byte) 0x0F));
				keyCodeTranslator.put("MAGNIFY DOWN", new Byte((byte) 0x10));
				keyCodeTranslator.put("PICTURE MUTE", new Byte((byte) 0x11));
				keyCodeTranslator.put("SOUND MUTE", new Byte((byte) 0x12));
				keyCodeTranslator.put("MUTE", new Byte((byte) 0x13));
				keyCodeTranslator.put("FOCUS UP", new Byte((byte) 0x14));
				keyCodeTranslator.put("FOCUS DOWN", new Byte((byte) 0x15));
				keyCodeTranslator.put("ZOOM UP", new Byte((byte) 0x16));
				keyCodeTranslator.put("ZOOM DOWN", new Byte((byte) 0x17));
				keyCodeTranslator.put("STORE", new Byte((byte) 0x1E));
				keyCodeTranslator.put("MUTE ALL OFF", new Byte((byte) 0x1F));
				keyCodeTranslator.put("", new Byte((byte) 0x25));
				keyCodeTranslator.put("", new Byte((byte) 0x26));
				keyCodeTranslator.put("", new Byte((byte) 0x27));
				keyCodeTranslator.put("", new Byte((byte) 0x28));
				keyCodeTranslator.put("PICTURE", new Byte((byte) 0x29));
				keyCodeTranslator.put("WHITE BAL", new Byte((byte) 0x2A));
				keyCodeTranslator.put("IMAGE", new Byte((byte) 0x2B));
				keyCodeTranslator.put("TEST", new Byte((byte) 0x2C));
				keyCodeTranslator.put("UNDO", new Byte((byte) 0x2D));
				keyCodeTranslator.put("1", new Byte((byte) 0x2E));
				keyCodeTranslator.put("2", new Byte((byte) 0x2F));
				keyCodeTranslator.put("3", new Byte((byte) 0x30));
				keyCodeTranslator.put("4", new Byte((byte) 0x31));
				keyCodeTranslator.put("5", new Byte((byte) 0x32));
				keyCodeTranslator.put("6", new Byte((byte) 0x33));
				keyCodeTranslator.put("7", new Byte((byte) 0x34));
				keyCodeTranslator.put("8", new Byte((byte) 0x35));
				keyCodeTranslator.put("9", new Byte((byte) 0x36));
				keyCodeTranslator.put("0", new Byte((byte) 0x37));
				keyCodeTranslator.put("POSITION", new Byte((byte) 0x38));
				keyCodeTranslator.put("INFO.", new Byte((byte) 0x39));
				keyCodeTranslator.put("PIXEL", new Byte((byte) 0x3A));
				keyCodeTranslator.put("KEYSTONE", new Byte((byte) 0x3B));
				keyCodeTranslator.put("AMPLITUDE", new Byte((byte) 0x3C));
				keyCodeTranslator.put("INPUT LIST", new Byte((byte) 0x3D));
				keyCodeTranslator.put("PICMUTE ON", new Byte((byte) 0x47));
				keyCodeTranslator.put("PICMUTE OFF", new Byte((byte) 0x48));
				keyCodeTranslator.put("SNDMUTE ON", new Byte((byte) 0x49));
				keyCodeTranslator.put("SNDMUTE OFF", new Byte((byte) 0x4A));
				keyCodeTranslator.put("RGB1(*5)", new Byte((byte) 0x4B));
				keyCodeTranslator.put("RGB2(*5)", new Byte((byte) 0x4C));
				keyCodeTranslator.put("RGB3", new Byte((byte) 0x4D));
				keyCodeTranslator.put("", new Byte((byte) 0x4E));
				keyCodeTranslator.put("VIDEO1", new Byte((byte) 0x4F));
				keyCodeTranslator.put("VIDEO2", new Byte((byte) 0x50));
				keyCodeTranslator.put("S-VIDEO1", new Byte((byte) 0x51));
				keyCodeTranslator.put("S-VIDEO2", new Byte((byte) 0x52));
				keyCodeTranslator.put("DIGITAL1", new Byte((byte) 0x53));
				keyCodeTranslator.put("DIGITAL2", new Byte((byte) 0x54));
				keyCodeTranslator.put("PC CARD", new Byte((byte) 0x55));
				keyCodeTranslator.put("", new Byte((byte) 0x60));
				keyCodeTranslator.put("VOLUME UP", new Byte((byte) 0x84));
				keyCodeTranslator.put("VOLUME DOWN", new Byte((byte) 0x85));
				keyCodeTranslator.put("KEYSTONE UP", new Byte((byte) 0x86));
				keyCodeTranslator.put("KEYSTONE DOWN", new Byte((byte) 0x87));
				keyCodeTranslator.put("SLIDE UP", new Byte((byte) 0x88));
				keyCodeTranslator.put("SLIDE DOWN", new Byte((byte) 0x89));
				keyCodeTranslator.put("FREEZE", new Byte((byte) 0x8A));
				keyCodeTranslator.put("FILE", new Byte((byte) 0x9E));
				keyCodeTranslator.put("PAGE", new Byte((byte) 0x9F));
				keyCodeTranslator.put("ASPECT", new Byte((byte) 0xA3));
				keyCodeTranslator.put("VIDEO3", new Byte((byte) 0xA4));
				keyCodeTranslator.put("VIDEO4", new Byte((byte) 0xA5));
				keyCodeTranslator.put("S-VIDEO3", new Byte((byte) 0xA6));
				keyCodeTranslator.put("S-VIDEO4", new Byte((byte) 0xA7));
				keyCodeTranslator.put("ZOOM", new Byte((byte) 0xC8));
				keyCodeTranslator.put("FOCUS", new Byte((byte) 0xC9));
				keyCodeTranslator.put("3D REFORM", new Byte((byte) 0xD6));
				keyCodeTranslator.put("SOURCE", new Byte((byte) 0xD7));
				keyCodeTranslator.put("RGB(*5)", new Byte((byte) 0xD8));
				keyCodeTranslator.put("VIDEO", new Byte((byte) 0xD9));
				keyCodeTranslator.put("3D REFORM RESET", new Byte((byte) 0xDA));
				keyCodeTranslator.put("AUTO (SHORT)", new Byte((byte) 0xDD));
				keyCodeTranslator.put("AUTO (LONG)", new Byte((byte) 0xDE));
				keyCodeTranslator.put("COMPONENT", new Byte((byte) 0xE1));
				keyCodeTranslator.put("ZOOM POS UP(HT)", new Byte((byte) 0xE2));
				keyCodeTranslator.put("ZOOM POS DOWN(HT)", new Byte((byte) 0xE3));
				keyCodeTranslator.put("", new Byte((byte) 0xE4));
				keyCodeTranslator.put("", new Byte((byte) 0xE5));
				keyCodeTranslator.put("", new Byte((byte) 0xE8));
				keyCodeTranslator.put("D ZOOM DOWN(WT)", new Byte((byte) 0xE9));
				
	    }
		
		

		static {
			// A reply starts with the command's first byte plus 0x20, followed by the command's
			// second byte; here that is 0x22 0x00 for 02 00. gatherResponse reads these two bytes,
			// then 4 more on a match or 6 otherwise, so a success yields 6 bytes and a failure 8.
			powerOnSettings = new HashMap<String, Object>();
			powerOnSettings.put("CINFO SUCCESS", new byte[] {0x22, 0x00});
			powerOnSettings.put("CINFO SUCCESS LENGTH", new Integer(0x04));
			powerOnSettings.put("CINFO FAILURE LENGTH", new Integer(0x06));
		}

		static {
			// Same layout as power on, with the second command byte 0x01 copied into the prefix.
			powerOffSettings = new HashMap<String, Object>();
			powerOffSettings.put("CINFO SUCCESS", new byte[] {0x22, 0x01});
			powerOffSettings.put("CINFO SUCCESS LENGTH", new Integer(0x04));
			powerOffSettings.put("CINFO FAILURE LENGTH", new Integer(0x06));
		}

		static {
			// The mute prefixes likewise copy the command bytes 0x10 and 0x11 after 0x22, and the
			// on-screen mute maps below do the same with 0x14 and 0x15.
			muteOnSettings = new HashMap<String, Object>();
			muteOnSettings.put("CINFO SUCCESS", new byte[] {0x22, 0x10});
			muteOnSettings.put("CINFO SUCCESS LENGTH", new Integer(0x04));
			muteOnSettings.put("CINFO FAILURE LENGTH", new Integer(0x06));
		}

		static {
			muteOffSettings = new HashMap<String, Object>();
			muteOffSettings.put("CINFO SUCCESS", new byte[] {0x22, 0x11});
			muteOffSettings.put("CINFO SUCCESS LENGTH", new Integer(0x04));
			muteOffSettings.put("CINFO FAILURE LENGTH", new Integer(0x06));
		}

		static {
			// A success length of 5 instead of 4 leaves room for one data byte. In the seven-byte
			// reply, DATA01 sits at index 5, where setInput checks it.
			inputSwitchSettings = new HashMap<String, Object>();
			inputSwitchSettings.put("CINFO SUCCESS", new byte[] {0x22, 0x03});
			inputSwitchSettings.put("CINFO SUCCESS LENGTH", new Integer(0x05));
			inputSwitchSettings.put("CINFO FAILURE LENGTH", new Integer(0x06));
		}
		
		static {
			// 0x84 is 132, so a successful common data reply is 134 bytes long. The highest index
			// poll reads from it, 85, lies well inside that.
			commonDataRequestSettings = new HashMap<String, Object>();
			commonDataRequestSettings.put("CINFO SUCCESS", new byte[] {0x20, (byte) 0xC0});
			commonDataRequestSettings.put("CINFO SUCCESS LENGTH", new Integer(0x84));
			commonDataRequestSettings.put("CINFO FAILURE LENGTH", new Integer(0x06));
		}

		static {
			onScreenMuteOnSettings = new HashMap<String, Object>();
			onScreenMuteOnSettings.put("CINFO SUCCESS", new byte[] {0x22, 0x14});
			onScreenMuteOnSettings.put("CINFO SUCCESS LENGTH", new Integer(0x04));
			onScreenMuteOnSettings.put("CINFO FAILURE LENGTH", new Integer(0x06));
		}

		static {
			onScreenMuteOffSettings = new HashMap<String, Object>();
			onScreenMuteOffSettings.put("CINFO SUCCESS", new byte[] {0x22, 0x15});
			onScreenMuteOffSettings.put("CINFO SUCCESS LENGTH", new Integer(0x04));
			onScreenMuteOffSettings.put("CINFO FAILURE LENGTH", new Integer(0x06));
		}

		static {
			// Six bytes after the prefix give an eight-byte reply with DATA01 and DATA02 at
			// indexes 5 and 6. genericAdjustCommand and setVerticalDetail require both of them to
			// be 0x00.
			adjustSettings = new HashMap<String, Object>();
			adjustSettings.put("CINFO SUCCESS", new byte[] {0x23, 0x10});
			adjustSettings.put("CINFO SUCCESS LENGTH", new Integer(0x06));
			adjustSettings.put("CINFO FAILURE LENGTH", new Integer(0x06));
		}
		
		static {
			// 0x66 is 102, giving a 104-byte reply. poll reads up to index 102, the last data byte
			// before the check byte at 103.
			informationRequestSettings = new HashMap<String, Object>();
			informationRequestSettings.put("CINFO SUCCESS", new byte[] {0x23, (byte) 0x8A});
			informationRequestSettings.put("CINFO SUCCESS LENGTH", new Integer(0x66));
			informationRequestSettings.put("CINFO FAILURE LENGTH", new Integer(0x06));
		}

		static {
			// 0x14 is 20, giving a 22-byte reply whose two four-byte counters sit at indexes 5 to
			// 12.
			lampInformationRequestSettings = new HashMap<String, Object>();
			lampInformationRequestSettings.put("CINFO SUCCESS", new byte[] {0x23, (byte) 0x8C});
			lampInformationRequestSettings.put("CINFO SUCCESS LENGTH", new Integer(0x14));
			lampInformationRequestSettings.put("CINFO FAILURE LENGTH", new Integer(0x06));
		}
		
		static {
			// Nine bytes after the prefix give an 11-byte reply. poll takes the remaining amount
			// from index 5.
			lampInformationRequest2Settings = new HashMap<String, Object>();
			lampInformationRequest2Settings.put("CINFO SUCCESS", new byte[] {0x23, (byte) 0x94});
			lampInformationRequest2Settings.put("CINFO SUCCESS LENGTH", new Integer(0x09));
			lampInformationRequest2Settings.put("CINFO FAILURE LENGTH", new Integer(0x06));
		}
		static {
			// 0x0C is 12, giving a 14-byte reply with the two filter counters at indexes 5 to 12.
			filterInformationRequestSettings = new HashMap<String, Object>();
			filterInformationRequestSettings.put("CINFO SUCCESS", new byte[] {0x23, (byte) 0x95});
			filterInformationRequestSettings.put("CINFO SUCCESS LENGTH", new Integer(0x0C));
			filterInformationRequestSettings.put("CINFO FAILURE LENGTH", new Integer(0x06));
		}

		static {
			// Like input switch, the reply carries one result byte at index 5, which
			// setSendKeycode requires to be 0x00.
			sendKeyCodeSettings = new HashMap<String, Object>();
			sendKeyCodeSettings.put("CINFO SUCCESS", new byte[] {0x22, 0x0F});
			sendKeyCodeSettings.put("CINFO SUCCESS LENGTH", new Integer(0x05));
			sendKeyCodeSettings.put("CINFO FAILURE LENGTH", new Integer(0x06));
		}
		
		static {
			// 0x11 is 17, giving a 19-byte reply. Index 5 is the adjustable flag, and indexes 12
			// and 13 are the current value that requestGainParameter reads.
			gainPrarameterSettings = new HashMap<String, Object>();
			gainPrarameterSettings.put("CINFO SUCCESS", new byte[] {0x23, 0x04});
			gainPrarameterSettings.put("CINFO SUCCESS LENGTH", new Integer(0x11));
			gainPrarameterSettings.put("CINFO FAILURE LENGTH", new Integer(0x06));
		}
		static {
			// The reply carries one result byte at index 5, which setFactoryDefault checks.
			factoryDefaultSettings = new HashMap<String, Object>();
			factoryDefaultSettings.put("CINFO SUCCESS", new byte[] {0x23, 0x33});
			factoryDefaultSettings.put("CINFO SUCCESS LENGTH", new Integer(0x05));
			factoryDefaultSettings.put("CINFO FAILURE LENGTH", new Integer(0x06));
		}
		
		static {
			// 0x24 is 36, giving a 38-byte reply whose 32 name bytes occupy indexes 5 to 36.
			modelNameRequestSettings = new HashMap<String, Object>();
			modelNameRequestSettings.put("CINFO SUCCESS", new byte[] {0x20, (byte) 0x85});
			modelNameRequestSettings.put("CINFO SUCCESS LENGTH", new Integer(0x24));
			modelNameRequestSettings.put("CINFO FAILURE LENGTH", new Integer(0x06));
		}
		
		static {
			// freeze_COMMAND begins with 0x01, so its reply prefix begins with 0x21. The reply
			// carries one result byte at index 5.
			freezeSettings = new HashMap<String, Object>();
			freezeSettings.put("CINFO SUCCESS", new byte[] {0x21, (byte) 0x98});
			freezeSettings.put("CINFO SUCCESS LENGTH", new Integer(0x05));
			freezeSettings.put("CINFO FAILURE LENGTH", new Integer(0x06));
		}

		static {
			// 0x14 is 20, giving a 22-byte reply. poll reads indexes 5, 6 and 13 from it.
			projectorInformationRequestSettings = new HashMap<String, Object>();
			projectorInformationRequestSettings.put("CINFO SUCCESS", new byte[] {0x20, (byte) 0xBF});
			projectorInformationRequestSettings.put("CINFO SUCCESS LENGTH", new Integer(0x14));
			projectorInformationRequestSettings.put("CINFO FAILURE LENGTH", new Integer(0x06));
		}
		
		static {
			// Eight bytes in all; poll takes the lamp mode from index 6.
			lampModeRequestSettings = new HashMap<String, Object>();
			lampModeRequestSettings.put("CINFO SUCCESS", new byte[] {0x23, (byte) 0xB0});
			lampModeRequestSettings.put("CINFO SUCCESS LENGTH", new Integer(0x06));
			lampModeRequestSettings.put("CINFO FAILURE LENGTH", new Integer(0x06));
		}
		
		static {
			// Eight bytes in all; the four commonSet setters check only index 5.
			commomSetSettings = new HashMap<String, Object>();
			commomSetSettings.put("CINFO SUCCESS", new byte[] {0x23, (byte) 0xB1});
			commomSetSettings.put("CINFO SUCCESS LENGTH", new Integer(0x06));
			commomSetSettings.put("CINFO FAILURE LENGTH", new Integer(0x06));
		}
		
		//picture and color adjust values
		private Short pincushionVertical; 
		private Short pincushionBalance;
		private Short digitalZoomZoom; 
		private Short digitalZoomHorizontalPosition; 
		private Short digitalZoomVerticalPosition; 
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
     * initConstants runs inside this constructor, after the superclass constructor but before the
     * subclass's own field initializers. An override therefore must not rely on subclass fields
     * that are initialized in their declarations.
     */
    public GenericNECProjector(ByteChannel communicationChannel, long pollingPeriod) throws IOException {
        super(communicationChannel, pollingPeriod);
        initConstants();
    }

    /**
     * An exception from the superclass constructor propagates before initConstants is reached, so
     * no constants are set up for a failed connection.
     */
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
        // A new list is created on every call. A subclass should therefore call this method before
        // adding its own state names, because calling it afterwards would discard them.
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
        // Model and ModelName are separate entries, one for each of the two fields and getters.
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
        // IsLampEco is added last, but getStateProperties sorts the names, so the insertion order
        // never reaches callers.
        currentStates.add("IsLampEco");

    }

    /**
     * toArray copies the list, so sorting leaves currentStates in insertion order. Strings sort by
     * UTF-16 code unit, which puts "ColorCorDualBlue" before "ColorCorrection2Blue" because 'D' is
     * lower than 'r'. The call throws NullPointerException if initDefaultConstants has not run.
     */
    @Override
    public String[] getStateProperties() {
        String[] response = currentStates.toArray(new String[currentStates.size()]);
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
        // The new array is one byte longer than both parts together. Its last slot stays 0 until
        // the check byte is written into it, so the loop below can stop one short of the end.
        for (int i = 0; i < beginning.length; i++) {
            newOne[i] = beginning[i];
        }
        for (int i = 0; i < rest.length; i++) {
            newOne[i + beginning.length] = rest[i];
        }
        // appending checksum (byte sum, wraps around)
        byte check = 0;
        // Summing stops before the last slot. Only the low eight bits survive: the gain request 03
        // 04 00 00 03 00 FF 00 sums to 0x109 and yields 0x09.
        for (int i = 0; i < newOne.length - 1; i++) {
            check += newOne[i];
        }
        newOne[newOne.length - 1] = check;
        return newOne;
    }

    /**
     * Returns a pair whose first element is true when the reply must count as a failure, with the
     * text describing why. The check byte is tested first, then the success prefix from the
     * settings map.
     */
    @Override
    protected Pair<Boolean, String> isLogicalException(byte[] message, byte[] answere, Map<String, Object> customisationParameter) {
        // check checksum
        byte check = 0;
        // The reply is checked with the same modulo-256 sum that composeCommand uses, taken over
        // every byte except the last. For example, a reply 22 00 01 02 00 must end in 0x25 to
        // pass.
        for (int i = 0; i < answere.length - 1; i++) {
            check += answere[i];
        }
        // A wrong check byte is reported before the prefix is examined. The message prints both
        // bytes as signed decimals, so 0xA5 appears as -91.
        if (answere[answere.length - 1] != check) {
            return new Pair<Boolean, String>(true, "the checksum was not correct. It should have been " + check + " but was " + answere[answere.length - 1]);
        }
        // check success
        // reading which is the currect success-bit-combination
        byte[] successBegin = ((byte[]) customisationParameter.get("CINFO SUCCESS"));
        // reading the Projector value
        boolean success = true;
        // Using &= without a break compares every prefix byte. Any mismatch, such as a reply
        // starting with 0x23 where 0x22 is expected, leaves success false. The reply is at least
        // as long as the prefix because gatherResponse reads the prefix first.
        for (int i = 0; i < successBegin.length; i++) {
            success &= successBegin[i] == answere[i];
        }
        // return correct value
        if (success) {
            // A false first element marks the reply as accepted, and the message is then null.
            return new Pair<Boolean, String>(false, null);
        } else {
            // A capacity of four characters per reply byte is only a starting size; the
            // StringBuilder grows as needed.
            StringBuilder outString = new StringBuilder(4 * answere.length);
            outString.append("the Projector has returned:");

            for (int i = 0; i < answere.length; i++) {
                outString.append(" ");
                outString.append(Toolbox.byteToString(answere[i]));
            }
            // For a rejected reply, the message lists every reply byte, each converted by
            // Toolbox.byteToString and preceded by a space.
            return new Pair<Boolean, String>(true, outString.toString());
        }
    }

    /**
     * Reads one reply in two steps: first as many bytes as the expected prefix, then a length
     * chosen by whether that prefix matched. Reading by count rather than by delimiter means a
     * wrong length in a settings map either leaves bytes unread or waits for bytes that never
     * come.
     */
    @Override
    protected byte[] gatherResponse(Map<String, Object> customisationParameter) throws IOException {
        // reading which is the currect success-bit-combination
        byte[] successBegin = ((byte[]) customisationParameter.get("CINFO SUCCESS"));

        // gathering the common success
        byte[] begin = gatherResponseByNumberOfBytes(successBegin.length);
        // check success
        boolean success = true;
        // Whether the prefix matches decides how many bytes follow. For power on, 0x22 0x00
        // matches and 4 bytes follow; any other prefix is followed by 6.
        for (int i = 0; i < successBegin.length; i++) {
            success &= successBegin[i] == begin[i];
        }
        // gathering rest (error/data)
        int length;
        // Both keys must hold Integer values. A missing key gives null, and unboxing it throws
        // NullPointerException.
        if (success) {
            length = (Integer) customisationParameter.get("CINFO SUCCESS LENGTH");
        } else {
            length = (Integer) customisationParameter.get("CINFO FAILURE LENGTH");
        }
        byte[] rest = gatherResponseByNumberOfBytes(length);
        // The array is sized from length rather than from rest.length, and filled with the prefix
        // first and then the rest. A power-on success therefore becomes a six-byte array.
        byte[] returnArray = new byte[length + begin.length];
        for (int i = 0; i < begin.length; i++) {
            returnArray[i] = begin[i];
        }
        for (int i = 0; i < rest.length; i++) {
            returnArray[i + begin.length] = rest[i];
        }
        return returnArray;
    }
    
    /**
     * Polls the projector with the request frames of the NEC command set and decodes the replies
     * into the state fields. A reply has the form ID1+0x20, ID2, projector ID, model code, data
     * length, data, check byte, so DATA01 is at index 5. Runs on the polling thread, possibly before
     * initConstants, so it reads only the static tables and the state fields. The gain parameter
     * requests are sent only while the power is on.
     */
    @Override
    protected Pair<String[], List<Exception>> poll() {
        // event collects the names of states whose value changed during this call. exception
        // collects failures, so one failing request does not stop the later ones.
        ArrayList<String> event = new ArrayList<String>();
        ArrayList<Exception> exception = new ArrayList<Exception>();
        byte[] answere;

        // common data: DATA04 power, DATA05 cooling, DATA07 selecting signal processing, DATA09 and
        // DATA10 signal type 1 and 2, DATA11 display signal type, DATA12-13 horizontal frequency
        // (0.01 kHz), DATA14-15 vertical frequency (0.01 Hz), DATA29 picture mute, DATA30 sound
        // mute, DATA31 on-screen mute, DATA32 forced on-screen mute, DATA33 on-screen display,
        // DATA36 test pattern, DATA37 test pattern colours (bit 0 red, 1 green, 2 blue), DATA38 PC
        // card, DATA39 USB mouse, DATA40 entry list customized, DATA65-81 user registration name
        try {
            // Indexes below are DATA numbers plus 4: DATA04 is read at 8 and DATA65 at 69. If this
            // request throws, no field in this block is touched and every one keeps its last
            // value.
            answere = sendMessageGatherResponse(commonDataRequest_COMMAND, commonDataRequestSettings);
            // Only 0x01 counts as on; every other DATA04 value is reported as off.
            power = update(event, POWER_STATE, power, (answere[8] == 0x01) ? POWERON : POWEROFF);
            isCooling = update(event, COOLING_STATE, isCooling, answere[9] == 0x01);
            selectingSignalProcessing = update(event, SELECTINGSIGNALPROCESSING_STATE, selectingSignalProcessing, answere[11] == 0x01);
            // Signal types 1 and 2 (DATA09 and DATA10) go to decodeInput as one pair. A pair with
            // no match stores null.
            input = update(event, INPUT_STATE, input, decodeInput(answere[13], answere[14]));
            indicationType = update(event, INDICATIONTYPE_STATE, indicationType, decodeIndicationType(answere[15]));
            // The two bytes are little-endian and the upper two arguments are zero, so the raw
            // value runs from 0 to 65535. Locale.ENGLISH fixes the decimal point, which keeps the
            // text, and therefore change detection, independent of the default locale.
            horizontalFrequency = update(event, HORIZONTALFREQUENCY_STATE, horizontalFrequency,
                    String.format(Locale.ENGLISH, "%.2f kHz", getIntegerFromByte(answere[16], answere[17], (byte) 0, (byte) 0) / 100.0));
            verticalFrequency = update(event, VERTICALFREQUENCY_STATE, verticalFrequency,
                    String.format(Locale.ENGLISH, "%.2f Hz", getIntegerFromByte(answere[18], answere[19], (byte) 0, (byte) 0) / 100.0));
            // Picture mute (DATA29) drives the inherited mute state, while sound mute (DATA30) has
            // its own Boolean field.
            mute = update(event, MUTE_STATE, mute, (answere[33] == 0x01) ? MUTEON : MUTEOFF);
            isSoundMuted = update(event, SOUND_STATE, isSoundMuted, answere[34] == 0x01);
            onScreenMute = update(event, ONSCREENMUTE_STATE, onScreenMute, answere[35] == 0x01);
            forcedOnScreenMute = update(event, FORCEDONSCREENMUTES_STATE, forcedOnScreenMute, answere[36] == 0x01);
            onScreenDisplay = update(event, ONSCREENDISPLAY_STATE, onScreenDisplay, answere[37] == 0x01);
            testPatternName = update(event, TESTPATTERNNAME_STATE, testPatternName, decodeTestPattern(answere[40]));
            // A new array is built on every poll. update compares contents with deepEquals, so an
            // unchanged colour set raises no event.
            testPatternColors = update(event, TESTPATTERNCOLORS_STATE, testPatternColors,
                    new boolean[] {(answere[41] & 0x01) != 0, (answere[41] & 0x02) != 0, (answere[41] & 0x04) != 0});
            pcCardInserted = update(event, PCCARDINSERTED_STATE, pcCardInserted, answere[42] == 0x01);
            usbMouseConnected = update(event, USBMOUSECONNECTED_STATE, usbMouseConnected, answere[43] == 0x01);
            entryListCustomized = update(event, ENTRYLISTCUSTOMIZED_STATE, entryListCustomized, answere[44] == 0x01);
            // DATA65 to DATA81 are 17 bytes starting at index 69.
            userRegistrationName = update(event, USERREGISTRATIONNAME_STATE, userRegistrationName, decodeString(answere, 69, 17));
        } catch (IOException e) {
            exception.add(e);
        } catch (Projector.ProjectorException e) {
            exception.add(e);
        }

        // projector information: DATA01 status of operation, DATA02 indicated contents, DATA09 freeze
        try {
            // This runs whether or not the common data request succeeded, because each try block
            // stands alone.
            answere = sendMessageGatherResponse(projectorInformationRequest_COMMAND, projectorInformationRequestSettings);
            statusOfOperation = update(event, STATUSOFOPERATIONS_STATE, statusOfOperation, decodeStatusOfOperation(answere[5]));
            indicatedContents = update(event, INDICATEDCONTENTS_STATE, indicatedContents, decodeIndicatedContents(answere[6]));
            // The nested conditional keeps the result a boxed Boolean, so null can be stored for
            // an unknown code.
            freeze = update(event, FREEZE_STATE, freeze, (answere[13] == FREEZEON_SYMBOL) ? Boolean.TRUE : (answere[13] == FREEZEOFF_SYMBOL) ? Boolean.FALSE : null);
        } catch (IOException e) {
            exception.add(e);
        } catch (Projector.ProjectorException e) {
            exception.add(e);
        }

        // model name: DATA01-32; the header carries the projector ID and the model code
        try {
            answere = sendMessageGatherResponse(modelNameRequest_COMMAND, modelNameRequestSettings);
            // Index 2 is the header's projector ID byte, stored unmasked as a signed Byte.
            projectorID = update(event, PROJECTORID_STATE, projectorID, answere[2]);
            modelName = update(event, MODELNAME_STATE, modelName, decodeString(answere, 5, 32));
            // The model code at index 3 is wrapped in a one-byte array so Arrays.equals can
            // compare it with each key by content. If no entry matches, model keeps its previous
            // value. If several match, the last one visited wins, and HashMap iteration order is
            // unspecified.
            for (Map.Entry<byte[], String> entry : modelNumberTranslator.entrySet())
                if (Arrays.equals(entry.getKey(), new byte[] {answere[3]}))
                    model = update(event, MODEL_STATE, model, entry.getValue());
        } catch (IOException e) {
            exception.add(e);
        } catch (Projector.ProjectorException e) {
            exception.add(e);
        }

        // information: DATA01-49 projector name, DATA83-86 lamp usage, DATA91-94 panel usage,
        // DATA95-98 projector usage (seconds)
        try {
            // The name runs from index 5 for up to 49 bytes and is cut at the first NUL.
            answere = sendMessageGatherResponse(informationRequest_COMMAND, informationRequestSettings);
            projectorName = update(event, PROJECTORNAME_STATE, projectorName, decodeString(answere, 5, 49));
            // DATA83-86 sit at indexes 87 to 90, least significant first. Dividing seconds by
            // 3600.0 gives hours, so 0x10 0x0E 0x00 0x00 (3600 seconds) stores 1.0. A top byte of
            // 0x80 or more makes the int, and thus the hours, negative.
            lampHours = update(event, LAMPHOURS_STATE, lampHours, getIntegerFromByte(answere[87], answere[88], answere[89], answere[90]) / 3600.0);
            panelUsageHours = update(event, PANELUSAGEHOURS_STATE, panelUsageHours, getIntegerFromByte(answere[95], answere[96], answere[97], answere[98]) / 3600.0);
            projectorUsageHours = update(event, PROJECTORUSAGEHOURS_STATE, projectorUsageHours, getIntegerFromByte(answere[99], answere[100], answere[101], answere[102]) / 3600.0);
        } catch (IOException e) {
            exception.add(e);
        } catch (Projector.ProjectorException e) {
            exception.add(e);
        }

        // lamp information: DATA01-04 time left until the lamp warning, DATA05-08 time left until
        // the lamp error (seconds); lamp information 2: DATA01 lamp remaining amount (%)
        try {
            // Both lamp requests share one try block. A failure of the first therefore skips the
            // second and leaves lampRemainingAmount unchanged for this cycle.
            answere = sendMessageGatherResponse(lampInformationRequest_COMMAND, lampInformationRequestSettings);
            lampWarningRemainingHours = update(event, LAMPWARNINGREMAININGHOURS_STATE, lampWarningRemainingHours, getIntegerFromByte(answere[5], answere[6], answere[7], answere[8]) / 3600.0);
            lampErrorRemainingHours = update(event, LAMPERRORREMAININGHOURS_STATE, lampErrorRemainingHours, getIntegerFromByte(answere[9], answere[10], answere[11], answere[12]) / 3600.0);
            answere = sendMessageGatherResponse(lampInformationRequest2_COMMAND, lampInformationRequest2Settings);
            // Index 5 here belongs to the lamp information 2 reply, because answere was reassigned
            // on the line above.
            lampRemainingAmount = update(event, LAMPREMAININGAMOUNT_STATE, lampRemainingAmount, answere[5]);
        } catch (IOException e) {
            exception.add(e);
        } catch (Projector.ProjectorException e) {
            exception.add(e);
        }

        // filter information: DATA01-04 filter usage, DATA05-08 time left until the filter warning (seconds)
        try {
            // Uses the same four-byte, seconds-to-hours conversion as the lamp counters.
            answere = sendMessageGatherResponse(filterInformationRequest_COMMAND, filterInformationRequestSettings);
            filterUsageHours = update(event, FILTERUSAGEHOURS_STATE, filterUsageHours, getIntegerFromByte(answere[5], answere[6], answere[7], answere[8]) / 3600.0);
            filterWarningRemainingHours = update(event, FILTERWARNINGREMAININGHOURS_STATE, filterWarningRemainingHours, getIntegerFromByte(answere[9], answere[10], answere[11], answere[12]) / 3600.0);
        } catch (IOException e) {
            exception.add(e);
        } catch (Projector.ProjectorException e) {
            exception.add(e);
        }

        // lamp mode: DATA01 the requested item (0x07), DATA02 0x00 normal, 0x01 eco
        try {
            answere = sendMessageGatherResponse(lampModeRequest_COMMAND, lampModeRequestSettings);
            // The mode is at index 6, not 5, because the byte before it repeats the requested
            // item.
            isLampEco = update(event, ISLAMPECO_STATE, isLampEco, answere[6] == 0x01);
        } catch (IOException e) {
            exception.add(e);
        } catch (Projector.ProjectorException e) {
            exception.add(e);
        }

        // Putting the literal first makes equals null-safe. While power is still null or not "on",
        // no gain request is sent and every gain field keeps its last value.
        if ("on".equals(power)) {
            // gain parameters, requested with the selector bytes of the matching adjust command
            Integer value;
            // These seven items share one try block, so the first failure skips the rest of the
            // group for this cycle.
            try {
                // The selector bytes match the ones the corresponding setters send, so poll reads
                // exactly the item a setter writes. Brightness, for example, is 0x00 0xFF 0x00 in
                // both places.
                brightness = update(event, "Brightness", brightness, requestGainParameter((byte) 0x0, (byte) 0xff, (byte) 0x0));
                contrast = update(event, "Contrast", contrast, requestGainParameter((byte) 0x1, (byte) 0xff, (byte) 0x0));
                color = update(event, COLOR_STATE, color, requestGainParameter((byte) 0x2, (byte) 0xff, (byte) 0x0));
                hue = update(event, HUE_STATE, hue, requestGainParameter((byte) 0x3, (byte) 0xff, (byte) 0x0));
                sharpness = update(event, "Sharpness", sharpness, requestGainParameter((byte) 0x4, (byte) 0xff, (byte) 0x0));
                volume = update(event, VOLUME_STATE, volume, requestGainParameter((byte) 0x5, (byte) 0x0, (byte) 0x0));
                // The aspect code is the low byte of the signed value. A non-adjustable item
                // returns null, and the aspect is then stored as null.
                value = requestGainParameter((byte) 0x18, (byte) 0x0, (byte) 0x0);
                aspect = update(event, ASPECT_STATE, aspect, (value == null) ? null : decodeAspect(value.byteValue()));
            } catch (IOException e) {
                exception.add(e);
            } catch (Projector.ProjectorException e) {
                exception.add(e);
            }
            // not every model knows these items, so each one is requested on its own
            try {
                bass = update(event, BASS_STATE, bass, requestGainParameter((byte) 0x5, (byte) 0x1, (byte) 0x0));
            } catch (IOException e) {
                exception.add(e);
            } catch (Projector.ProjectorException e) {
                exception.add(e);
            }
            try {
                treble = update(event, TREBLE_STATE, treble, requestGainParameter((byte) 0x5, (byte) 0x2, (byte) 0x0));
            } catch (IOException e) {
                exception.add(e);
            } catch (Projector.ProjectorException e) {
                exception.add(e);
            }
            try {
                // Vertical keystone is read first, so a failure there skips the horizontal value.
                verticalKeystone = update(event, "VerticalKeystone", verticalKeystone, requestGainParameter((byte) 0x15, (byte) 0x1, (byte) 0x0));
                horizontalKeystone = update(event, "HorizontalKeystone", horizontalKeystone, requestGainParameter((byte) 0x15, (byte) 0x0, (byte) 0x0));
            } catch (IOException e) {
                exception.add(e);
            } catch (Projector.ProjectorException e) {
                exception.add(e);
            }
            try {
                value = requestGainParameter((byte) 0x1d, (byte) 0xff, (byte) 0x0);
                // Values outside 0 to 3 decode to null, exactly as a non-adjustable item does.
                verticalDetail = update(event, VERTICALDETAIL_STATE, verticalDetail, (value == null) ? null : decodeVerticalDetail(value.byteValue()));
            } catch (IOException e) {
                exception.add(e);
            } catch (Projector.ProjectorException e) {
                exception.add(e);
            }
            try {
                value = requestGainParameter((byte) 0x25, (byte) 0x0, (byte) 0x0);
                vDDelayAdjustment = update(event, VDDELAYADJUSTMENT_STATE, vDDelayAdjustment, (value == null) ? null : decodeVDDelay(value.byteValue()));
                value = requestGainParameter((byte) 0x25, (byte) 0x1, (byte) 0x0);
                // Stored raw without a decode step, so any short value can appear.
                vDDelayFieldInvert = update(event, VDDELAYFIELDINVERT_STATE, vDDelayFieldInvert, (value == null) ? null : value.shortValue());
                value = requestGainParameter((byte) 0x25, (byte) 0x2, (byte) 0x0);
                vDDelayOffset = update(event, VDDELAYOFFSET_STATE, vDDelayOffset, (value == null) ? null : decodeVDDelay(value.byteValue()));
            } catch (IOException e) {
                exception.add(e);
            } catch (Projector.ProjectorException e) {
                exception.add(e);
            }
            try {
                value = requestGainParameter((byte) 0x33, (byte) 0x0, (byte) 0x0);
                clampTiming = update(event, CLAMPTIMING_STATE, clampTiming, (value == null) ? null : decodeClampTiming(value.byteValue()));
                value = requestGainParameter((byte) 0x33, (byte) 0x1, (byte) 0x0);
                clampTimingAdjust = update(event, CLAMPTIMINGADJUST_STATE, clampTimingAdjust, (value == null) ? null : value.shortValue());
            } catch (IOException e) {
                exception.add(e);
            } catch (Projector.ProjectorException e) {
                exception.add(e);
            }
        }

        // Returns null rather than an empty array when nothing changed. The exception list is
        // returned in both cases and may be empty.
        if (event.size() == 0)
            return new Pair<String[], List<Exception>>(null, exception);
        return new Pair<String[], List<Exception>>(event.toArray(new String[event.size()]), exception);
    }

    /**
     * Adds the state name to the events when the new value differs from the old one (arrays by
     * content) and returns the new value.
     */
    private static <T> T update(List<String> event, String state, T oldValue, T newValue) {
        // Objects.deepEquals treats two nulls as equal and compares arrays element by element. The
        // first read of any state (null to a value) therefore raises an event, and so does a value
        // going back to null.
        if (!Objects.deepEquals(oldValue, newValue))
            event.add(state);
        // Returning the new value lets callers assign and record in one expression. The field is
        // replaced even when no event is added.
        return newValue;
    }

    /**
     * Sends a gain parameter request for the item of the three selector bytes. Reply data: DATA01
     * 0x01 if the item can be adjusted, DATA02-03 upper limit, DATA04-05 lower limit, DATA06-07
     * default, DATA08-09 current value (low byte first). Returns null for an item that cannot be
     * adjusted.
     */
    private Integer requestGainParameter(byte... selector) throws IOException, Projector.ProjectorException {
        // The selector bytes are appended to gainPrarameter_COMMAND, and composeCommand adds the
        // check byte, giving a nine-byte request.
        byte[] answere = sendMessageGatherResponse(composeCommand(gainPrarameter_COMMAND, selector), gainPrarameterSettings);
        // Index 5 is DATA01. Any value other than 0x01 yields null, which the callers store as is.
        if (answere[5] != 0x01)
            return null;
        // DATA08-09 are indexes 12 and 13, low byte first. The cast to short makes the value
        // signed: 0xF6 0xFF gives 65526, which becomes -10.
        return Integer.valueOf((short) getIntegerFromByte(answere[12], answere[13], (byte) 0, (byte) 0));
    }

    /**
     * Reads a NUL-terminated ASCII text of at most length bytes from index start.
     */
    private static String decodeString(byte[] answere, int start, int length) {
        // end stops at the first 0 byte or after length bytes, whichever comes first. A text that
        // fills every byte therefore has no NUL and is cut by the limit.
        int end = start;
        while (end < start + length && answere[end] != 0)
            end++;
        // Bytes above 0x7F are not ASCII and decode to the replacement character. trim then drops
        // leading and trailing characters up to U+0020, so bytes 0x41 0x42 0x20 0x00 give "AB".
        return new String(answere, start, end - start, Charset.forName("US-ASCII")).trim();
    }

    /**
     * Returns the name whose question pair equals both bytes, or null when none does. Because the
     * pairs are unique, at most one test can succeed.
     */
    private static String decodeInput(byte question1, byte question2) {
        if (question1 == INPUTRGB_QUESTION_1 && question2 == INPUTRGB_QUESTION_2) return INPUTRGB;
        if (question1 == INPUTRGB2_QUESTION_1 && question2 == INPUTRGB2_QUESTION_2) return INPUTRGB2;
        if (question1 == INPUTVIDEO_QUESTION_1 && question2 == INPUTVIDEO_QUESTION_2) return INPUTVIDEO;
        if (question1 == INPUTRGBVIDEO_QUESTION_1 && question2 == INPUTRGBVIDEO_QUESTION_2) return INPUTRGBVIDEO;
        if (question1 == INPUTSVIDEO_QUESTION_1 && question2 == INPUTSVIDEO_QUESTION_2) return INPUTSVIDEO;
        if (question1 == INPUTRGBSVIDEO_QUESTION_1 && question2 == INPUTRGBSVIDEO_QUESTION_2) return INPUTRGBSVIDEO;
        if (question1 == INPUTCOMPONENT1_QUESTION_1 && question2 == INPUTCOMPONENT1_QUESTION_2) return INPUTCOMPONENT1;
        if (question1 == INPUTCOMPONENT2_QUESTION_1 && question2 == INPUTCOMPONENT2_QUESTION_2) return INPUTCOMPONENT2;
        if (question1 == INPUTCOMPONENT3_QUESTION_1 && question2 == INPUTCOMPONENT3_QUESTION_2) return INPUTCOMPONENT3;
        if (question1 == INPUTDVIHDMI_QUESTION_1 && question2 == INPUTDVIHDMI_QUESTION_2) return INPUTDVIHDMI;
        if (question1 == INPUTVIEWER_QUESTION_1 && question2 == INPUTVIEWER_QUESTION_2) return INPUTVIEWER;
        if (question1 == INPUTLAN_QUESTION_1 && question2 == INPUTLAN_QUESTION_2) return INPUTLAN;
        if (question1 == INPUTSLOT11_QUESTION_1 && question2 == INPUTSLOT11_QUESTION_2) return INPUTSLOT11;
        if (question1 == INPUTSLOT12_QUESTION_1 && question2 == INPUTSLOT12_QUESTION_2) return INPUTSLOT12;
        if (question1 == INPUTSLOT21_QUESTION_1 && question2 == INPUTSLOT21_QUESTION_2) return INPUTSLOT21;
        if (question1 == INPUTSLOT22_QUESTION_1 && question2 == INPUTSLOT22_QUESTION_2) return INPUTSLOT22;
        return null;
    }

    /**
     * A switch on a byte compiles because every case label is a byte constant. Codes without a
     * case return null.
     */
    private static String decodeIndicationType(byte symbol) {
        switch (symbol) {
            case INDICATIONSIGNALNTSC358_SYMBOL: return INDICATIONSIGNALNTSC358;
            case INDICATIONSIGNALNTSC443_SYMBOL: return INDICATIONSIGNALNTSC443;
            case INDICATIONSIGNALPAL_SYMBOL: return INDICATIONSIGNALPAL;
            case INDICATIONSIGNALPAL60_SYMBOL: return INDICATIONSIGNALPAL60;
            case INDICATIONSIGNALSECAM_SYMBOL: return INDICATIONSIGNALSECAM;
            case INDICATIONSIGNALBW60_SYMBOL: return INDICATIONSIGNALBW60;
            case INDICATIONSIGNALBW50_SYMBOL: return INDICATIONSIGNALBW50;
            case INDICATIONSIGNALPALNM_SYMBOL: return INDICATIONSIGNALPALNM;
            case INDICATIONSIGNALNTSC358LBX_SYMBOL: return INDICATIONSIGNALNTSC358LBX;
            case INDICATIONSIGNALNTSC358SQZ_SYMBOL: return INDICATIONSIGNALNTSC358SQZ;
            case INDICATIONSIGNALNTSC_SYMBOL: return INDICATIONSIGNALNTSC;
            case INDICATIONSIGNALPALM_SYMBOL: return INDICATIONSIGNALPALM;
            case INDICATIONSIGNALPALN_SYMBOL: return INDICATIONSIGNALPALN;
            default: return null;
        }
    }

    /**
     * Unlisted codes return null, the same value the field holds before the first read. A null
     * result on the first cycle therefore raises no event.
     */
    private static String decodeTestPattern(byte symbol) {
        switch (symbol) {
            case TESTPATTERNCROSSHATCH_SYMBOL: return TESTPATTERNCROSSHATCH;
            case TESTPATTERNGRAYBARS_SYMBOL: return TESTPATTERNGRAYBARS;
            case TESTPATTERNRASTER0_SYMBOL: return TESTPATTERNRASTER0;
            case TESTPATTERNRASTER25_SYMBOL: return TESTPATTERNRASTER25;
            case TESTPATTERNRASTER50_SYMBOL: return TESTPATTERNRASTER50;
            case TESTPATTERNRASTER100_SYMBOL: return TESTPATTERNRASTER100;
            case TESTPATTERNFOCUS_SYMBOL: return TESTPATTERNFOCUS;
            case TESTPATTERNRASTERBLUE_SYMBOL: return TESTPATTERNRASTERBLUE;
            case TESTPATTERNGRAYRASTER30_SYMBOL: return TESTPATTERNGRAYRASTER30;
            case TESTPATTERNGRAYRASTER10_SYMBOL: return TESTPATTERNGRAYRASTER10;
            case TESTPATTERNRAMPWBGR_SYMBOL: return TESTPATTERNRAMPWBGR;
            case TESTPATTERNBLUERASTER_SYMBOL: return TESTPATTERNBLUERASTER;
            case TESTPATTERNCROSSHATCH3_SYMBOL: return TESTPATTERNCROSSHATCH3;
            default: return null;
        }
    }

    /**
     * The symbol constants and texts come from the inherited types. A byte with no case returns
     * null.
     */
    private static String decodeStatusOfOperation(byte symbol) {
        switch (symbol) {
            case STATEOFOPERATIONIDLE_SYMBOL: return STATEOFOPERATIONIDLE;
            case STATEOFOPERATIONPOWERON_SYMBOL: return STATEOFOPERATIONPOWERON;
            case STATEOFOPERATIONCOOLING_SYMBOL: return STATEOFOPERATIONCOOLING;
            case STATEOFOPERATIONIDLEWITHERROR_SYMBOL: return STATEOFOPERATIONIDLEWITHERROR;
            default: return null;
        }
    }

    private static String decodeIndicatedContents(byte symbol) {
        switch (symbol) {
            case INDICATEDCONTENTPICTURESIGNALDISPLAYED_SYMBOL: return INDICATEDCONTENTPICTURESIGNALDISPLAYED;
            case INDICATEDCONTENTNOSIGNAL_SYMBOL: return INDICATEDCONTENTNOSIGNAL;
            case INDICATEDCONTENTVIEWERDISPLAYING_SYMBOL: return INDICATEDCONTENTVIEWERDISPLAYING;
            case INDICATEDCONTENTTESTPATTERNDISPLAYING_SYMBOL: return INDICATEDCONTENTTESTPATTERNDISPLAYING;
            case INDICATEDCONTENTLANDISPLAYING_SYMBOL: return INDICATEDCONTENTLANDISPLAYING;
            default: return null;
        }
    }

    /**
     * Maps the same eleven codes that setAspect sends back to their texts; any other value returns
     * null.
     */
    private static String decodeAspect(byte symbol) {
        switch (symbol) {
            case ASPECT5_4_SYMBOL: return ASPECT5_4;
            case ASPECT4_3_SYMBOL: return ASPECT4_3;
            case ASPECT16_9_SYMBOL: return ASPECT16_9;
            case ASPECT185_1_SYMBOL: return ASPECT185_1;
            case ASPECT235_1_SYMBOL: return ASPECT235_1;
            case ASPECTNORMAL_SYMBOL: return ASPECTNORMAL;
            case ASPECTFULL_SYMBOL: return ASPECTFULL;
            case ASPECTZOOM_SYMBOL: return ASPECTZOOM;
            case ASPECTCINEMA_SYMBOL: return ASPECTCINEMA;
            case ASPECTV_ZOOM_SYMBOL: return ASPECTV_ZOOM;
            case ASPECTSTADIUM_SYMBOL: return ASPECTSTADIUM;
            default: return null;
        }
    }

    /**
     * Codes 0 to 3 fall through to one return that widens the byte to an Integer; every other
     * value returns null.
     */
    private static Integer decodeVerticalDetail(byte symbol) {
        switch (symbol) {
            case VERTICALDETAILOFF_SYMBOL:
            case VERTICALDETAIL1_SYMBOL:
            case VERTICALDETAIL2_SYMBOL:
            case VERTICALDETAIL3_SYMBOL:
                return Integer.valueOf(symbol);
            default: return null;
        }
    }

    /**
     * Returns the code as a Short for 0 to 3 and null otherwise.
     */
    private static Short decodeVDDelay(byte symbol) {
        switch (symbol) {
            case VDDELAYDELAY1_SYMBOL:
            case VDDELAYDELAY2_SYMBOL:
            case VDDELAYDELAY3_SYMBOL:
            case VDDELAYDELAY4_SYMBOL:
                return Short.valueOf(symbol);
            default: return null;
        }
    }

    /**
     * Accepts 0 to 4, one more code than decodeVDDelay.
     */
    private static Short decodeClampTiming(byte symbol) {
        switch (symbol) {
            case CLAMPTIMINGMODE0_SYMBOL:
            case CLAMPTIMINGMODE1_SYMBOL:
            case CLAMPTIMINGMODE2_SYMBOL:
            case CLAMPTIMINGMODE3_SYMBOL:
            case CLAMPTIMINGMODE4_SYMBOL:
                return Short.valueOf(symbol);
            default: return null;
        }
    }
    
    // combines four bytes (least significant first) into an int
    private int getIntegerFromByte(byte b1, byte b2, byte b3, byte b4){
        // Masking with 0xFF undoes sign extension before shifting. Bytes 0x10, 0x0E, 0x00, 0x00
        // give 16 + 14 * 256 = 3600; without the mask, a byte of 0xF0 would add -16. A fourth byte
        // of 0x80 or more overflows into a negative int.
        return (b1 & 0xFF) + ((b2 & 0xFF) << 8) + ((b3 & 0xFF) << 16) + ((b4 & 0xFF) << 24);
    }
    
    @Override
    protected String[] getApplicablePower() {
        // Offers only the opposite of the cached power. A null power is treated like off and
        // offers "on".
        if ("on".equals(power)) return new String[] {"off"};
        else return new String[] {"on"};
    }
    
    @Override
    protected String[] getApplicableMute() {
        // Mute can only be chosen while power is on; otherwise the empty array offers nothing.
        if ("on".equals(power)) return new String[] {"on", "off"};
        else return new String[] {};
    }
    
    @Override
    protected String[] getApplicableAspect() {
        // These eleven texts are exactly the ones setAspect accepts, listed in the order of the
        // aspect codes 0x00 to 0x0A.
        if ("on".equals(power)) return new String[] {"5:4", "4:3", "16:9", "1.85:1", "2.35:1", "normal", "full", "zoom", "cinema", "tv zoom", "stadium"};
        else return new String[] {};
    }
    
    @Override
    protected String[] getApplicableInput() {
        // Every model gets these four inputs; model-specific inputs are appended below.
        String[] applInputs = new String[] {"rgb", "video", "s-video", "viewer"};
        
        // Without a decoded model, only the common four inputs are offered.
        if (model == null) return applInputs;
        
        // The first matching branch wins, so the test on the longer prefix comes before the
        // shorter prefix it begins with. Swapping them would give that model only the shorter
        // prefix's list. The two exact-name tests at the end apply only to models that no prefix
        // caught.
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
        // Each pair is a setter name with one argument value to offer. addAdditionalFunctions
        // merges the pairs into the inherited function trees.
        ArrayList<Pair<String, Object>> additionalCommands = new ArrayList<Pair<String,Object>>();

        // Every extra function depends on power being on. When power is off or unknown, only the
        // inherited trees are returned.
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

            // Each model block tests for null first, because model stays null until poll finds an
            // entry for the reported model code.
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

            // Modes 1 to 4 are offered here, although setClampTiming also accepts Mode 0.
            additionalCommands.add(new Pair<String, Object>("setClampTiming", "Clamp Timing Mode 1"));
            additionalCommands.add(new Pair<String, Object>("setClampTiming", "Clamp Timing Mode 2"));
            additionalCommands.add(new Pair<String, Object>("setClampTiming", "Clamp Timing Mode 3"));
            additionalCommands.add(new Pair<String, Object>("setClampTiming", "Clamp Timing Mode 4"));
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
            // These three texts must match the branches of setFactoryDefault exactly, including
            // the different capitalisation of "Entry list" and "Entry List".
            additionalCommands.add(new Pair<String, Object>("setFactoryDefault", "All data ( Including Entry list )"));
            additionalCommands.add(new Pair<String, Object>("setFactoryDefault", "All data ( No Including Entry List )"));
            additionalCommands.add(new Pair<String, Object>("setFactoryDefault", "Current signal"));
            additionalCommands.add(new Pair<String, Object>("setFreeze", true));
            additionalCommands.add(new Pair<String, Object>("setFreeze", false));
            additionalCommands.add(new Pair<String, Object>("setIsLampEco", true));
            additionalCommands.add(new Pair<String, Object>("setIsLampEco", false));
            // The orientation texts must match the branches of setOrientation character for
            // character.
            additionalCommands.add(new Pair<String, Object>("setOrientation", "Ceiling Front"));
            additionalCommands.add(new Pair<String, Object>("setOrientation", "Ceiling Rear"));
            additionalCommands.add(new Pair<String, Object>("setOrientation", "Desktop Front"));
            additionalCommands.add(new Pair<String, Object>("setOrientation", "Desktop Rear"));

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
                    // These are the five texts that setPowerManagement accepts.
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
                    additionalCommands.add(new Pair<String, Object>("setIsKeystoneAuto", true));
                    additionalCommands.add(new Pair<String, Object>("setIsKeystoneAuto", false));
                }
            }
        }
        
        // The inherited trees are built first, then the pairs are added to them.
        Tree[] applicable_funcs = addAdditionalFunctions(super.getApplicableFunctions(), additionalCommands);
        
        Tree[] applicable_return;
        if ("on".equals(power)) {
            ArrayList<Tree> newAdditionals = new ArrayList<Tree>();
            // setClampTimingAdjust takes no argument, so it is appended after the merged trees as
            // a ready-made node rather than passed in as a pair.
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
                    newAdditionals.add(new InnerNode(new LeafNode("setClampTimingAdjust")));
                }
            }
            // Arrays.copyOf extends the array with null slots, which the loop then fills. With no
            // extra node, the result has the same contents as the merged array.
            applicable_return = Arrays.copyOf(applicable_funcs, applicable_funcs.length + newAdditionals.size());
            for (int i = 0; i < newAdditionals.size(); i++)
                applicable_return[i + applicable_funcs.length] = newAdditionals.get(i);
        } else {
            applicable_return = applicable_funcs;
        }
        
        return applicable_return;
    }
    
    @Override
    @Attributes("human-invocable=1")
    public void setPower(final @P("power") String power) throws Projector.ProjectorException, IOException {
        // Only the exact texts "on" and "off" send a frame. Anything else throws before sending,
        // and a null argument throws NullPointerException from equals.
        if (power.equals("on")) this.sendMessageGatherResponse(powerOn_COMMAND, powerOnSettings);
        else {
            if (power.equals("off")) this.sendMessageGatherResponse(powerOff_COMMAND, powerOffSettings);
            else throw new Projector.ProjectorException("Unknown power-state: " + power, null, null);
        }
        // Polling restarts only after the send returned without an exception.
        startPolling();
    }

    @Override
    @Attributes("human-invocable=1")
    public void setMute(@P("mute") String mute) throws Projector.ProjectorException, IOException {
        // Follows the same pattern as setPower. The mute frames are complete, so no composeCommand
        // call is needed.
        if (mute.equals("on"))
            sendMessageGatherResponse(muteOn_COMMAND, muteOnSettings);
        else if (mute.equals("off"))
            sendMessageGatherResponse(muteOff_COMMAND, muteOffSettings);
        else
            throw new Projector.ProjectorException("Unknown mute-state: " + mute, null, null);
        startPolling();
    }

    @Override
    @Attributes("human-invocable=1")
    public void setInput(@P("input") String input) throws Projector.ProjectorException, IOException {
        byte[] answere;
        // Each branch appends one terminal byte to inputSwitch_COMMAND, giving a seven-byte frame
        // that includes the check byte. Names are case-sensitive, so "rgb" is accepted and "RGB"
        // is rejected.
        if (input.equals("component1"))
            answere = sendMessageGatherResponse(composeCommand(inputSwitch_COMMAND, INPUTCOMPONENT1_TERMINAL), inputSwitchSettings);
        else if (input.equals("component2"))
            answere = sendMessageGatherResponse(composeCommand(inputSwitch_COMMAND, INPUTCOMPONENT2_TERMINAL), inputSwitchSettings);
        else if (input.equals("component3"))
            answere = sendMessageGatherResponse(composeCommand(inputSwitch_COMMAND, INPUTCOMPONENT3_TERMINAL), inputSwitchSettings);
        else if (input.equals("dvi/hdmi"))
            answere = sendMessageGatherResponse(composeCommand(inputSwitch_COMMAND, INPUTDVIHDMI_TERMINAL), inputSwitchSettings);
        else if (input.equals("lan"))
            answere = sendMessageGatherResponse(composeCommand(inputSwitch_COMMAND, INPUTLAN_TERMINAL), inputSwitchSettings);
        else if (input.equals("rgb"))
            answere = sendMessageGatherResponse(composeCommand(inputSwitch_COMMAND, INPUTRGB_TERMINAL), inputSwitchSettings);
        else if (input.equals("rgb2"))
            answere = sendMessageGatherResponse(composeCommand(inputSwitch_COMMAND, INPUTRGB2_TERMINAL), inputSwitchSettings);
        else if (input.equals("rgb(s-video)"))
            answere = sendMessageGatherResponse(composeCommand(inputSwitch_COMMAND, INPUTRGBSVIDEO_TERMINAL), inputSwitchSettings);
        else if (input.equals("rgb(video)"))
            answere = sendMessageGatherResponse(composeCommand(inputSwitch_COMMAND, INPUTRGBVIDEO_TERMINAL), inputSwitchSettings);
        else if (input.equals("Slot1-1"))
            answere = sendMessageGatherResponse(composeCommand(inputSwitch_COMMAND, INPUTSLOT11_TERMINAL), inputSwitchSettings);
        else if (input.equals("Slot1-2"))
            answere = sendMessageGatherResponse(composeCommand(inputSwitch_COMMAND, INPUTSLOT12_TERMINAL), inputSwitchSettings);
        else if (input.equals("Slot2-1"))
            answere = sendMessageGatherResponse(composeCommand(inputSwitch_COMMAND, INPUTSLOT21_TERMINAL), inputSwitchSettings);
        else if (input.equals("Slot2-2"))
            answere = sendMessageGatherResponse(composeCommand(inputSwitch_COMMAND, INPUTSLOT22_TERMINAL), inputSwitchSettings);
        else if (input.equals("s-video"))
            answere = sendMessageGatherResponse(composeCommand(inputSwitch_COMMAND, INPUTSVIDEO_TERMINAL), inputSwitchSettings);
        else if (input.equals("video"))
            answere = sendMessageGatherResponse(composeCommand(inputSwitch_COMMAND, INPUTVIDEO_TERMINAL), inputSwitchSettings);
        else if (input.equals("viewer"))
            answere = sendMessageGatherResponse(composeCommand(inputSwitch_COMMAND, INPUTVIEWER_TERMINAL), inputSwitchSettings);
        else
            throw new Projector.ProjectorException("Unknown input: " + input, null, null);
        // Index 5 is the reply's result byte. Anything other than 0x00 throws, and polling is then
        // not restarted.
        if (answere[5] != 0x0)
            throw new Projector.ProjectorException("NEC switching input failed", null, null);
        startPolling();
    }

    @Override
    public void setAspect(@P("aspect") String aspect) throws Projector.ProjectorException, IOException {
        int command;
        // The code is held in an int only to fit the genericAdjustCommand signature; every code is
        // below 0x0B.
        if (aspect.equals("5:4"))
            command = ASPECT5_4_SYMBOL;
        else if (aspect.equals("4:3"))
            command = ASPECT4_3_SYMBOL;
        else if (aspect.equals("16:9"))
            command = ASPECT16_9_SYMBOL;
        else if (aspect.equals("1.85:1"))
            command = ASPECT185_1_SYMBOL;
        else if (aspect.equals("2.35:1"))
            command = ASPECT235_1_SYMBOL;
        else if (aspect.equals("normal"))
            command = ASPECTNORMAL_SYMBOL;
        else if (aspect.equals("full"))
            command = ASPECTFULL_SYMBOL;
        else if (aspect.equals("zoom"))
            command = ASPECTZOOM_SYMBOL;
        else if (aspect.equals("cinema"))
            command = ASPECTCINEMA_SYMBOL;
        else if (aspect.equals("tv zoom"))
            command = ASPECTV_ZOOM_SYMBOL;
        else if (aspect.equals("stadium"))
            command = ASPECTSTADIUM_SYMBOL;
        else
            throw new Projector.ProjectorException("Unknown aspect: " + aspect, null, null);

        // Item 0x18/0x00/0x00 is the same item poll reads for the aspect.
        genericAdjustCommand(command, "aspect", (byte) 0x18, (byte) 0x0, (byte) 0x0);
    }

    @Override
    public void setOnScreenMute(@P("newMute") boolean newMute) throws IOException, Projector.ProjectorException {
        // Unlike setMute, this method neither checks a result byte nor restarts polling.
        if (newMute)
            sendMessageGatherResponse(onScreenMuteOn_COMMAND, onScreenMuteOnSettings);
        else
            sendMessageGatherResponse(onScreenMuteOff_COMMAND, onScreenMuteOffSettings);
    }

    // Appends the value as two little-endian bytes to the given command bytes and sends an adjust command.
    private void genericAdjustCommand(int newValue, String valueName, byte... additionalCommand)
            throws Projector.ProjectorException, IOException {
        // Casting to short and comparing with the original int detects values outside -32768 to
        // 32767. For example, 40000 casts to -25536, differs from the original, and throws before
        // anything is sent.
        short realnewValue = (short) newValue;
        if (realnewValue != newValue)
            throw new Projector.ProjectorException("NEC: Invalid new " + valueName + ", must fit in 2 bytes(a short)",
                    null, null);
        // The low byte goes first: 300 (0x012C) becomes 0x2C then 0x01, and -1 becomes 0xFF 0xFF.
        byte lowerByte = (byte) realnewValue;
        byte upperByte = (byte) (realnewValue >> 8);
        // Copying into an array two slots longer keeps the selector bytes and leaves room for the
        // value. The caller's array is not changed.
        byte[] correctEnd = Arrays.copyOf(additionalCommand, additionalCommand.length + 2);
        correctEnd[additionalCommand.length] = lowerByte;
        correctEnd[additionalCommand.length + 1] = upperByte;
        // composeCommand appends the check byte, so the frame is adjust_COMMAND, three selector
        // bytes, two value bytes and the check byte: 11 bytes in all.
        byte[] answere = sendMessageGatherResponse(composeCommand(adjust_COMMAND, correctEnd), adjustSettings);
        // Both result bytes must be zero. A nonzero value in either throws and skips startPolling.
        if (answere[5] != 0x0 || answere[6] != 0x0)
            throw new Projector.ProjectorException("NEC: Error while adjusting the " + valueName + ".", null, null);
        startPolling();
    }

    @Override
    public void setBrightness(@P("brightness") int brightness) throws Projector.ProjectorException, IOException {
        // The selector is 0x00 0xFF 0x00. Contrast, colour, hue and sharpness use 0x01, 0x02, 0x03
        // and 0x04 as the first byte, with the same second and third bytes.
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
            lowerByte = VERTICALDETAILOFF_SYMBOL;
        else if (verticalDetail.equals("Vertical Detail 1"))
            lowerByte = VERTICALDETAIL1_SYMBOL;
        else if (verticalDetail.equals("Vertical Detail 2"))
            lowerByte = VERTICALDETAIL2_SYMBOL;
        else if (verticalDetail.equals("Vertical Detail 3"))
            lowerByte = VERTICALDETAIL3_SYMBOL;
        else
            throw new Projector.ProjectorException("NEC: Invalid new vertical detail level", null, null);
        // Built directly rather than through genericAdjustCommand, with the level as the low byte
        // and 0x00 as the high byte. Level 1 gives 03 10 00 00 05 1D FF 00 01 00 with check byte
        // 0x35.
        byte[] answere = sendMessageGatherResponse(composeCommand(adjust_COMMAND, (byte) 0x1d, (byte) 0xff, (byte) 0x0,
                lowerByte, (byte) 0x0), adjustSettings);
        // Applies the same zero check on both result bytes as genericAdjustCommand.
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
        // The audio items share the first selector byte 0x05. The second byte picks volume (0x00),
        // bass (0x01), treble (0x02) or balance (0x03).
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
        // The keystone items share the first selector byte 0x15; vertical is 0x01 and horizontal
        // is 0x00, the same selectors poll uses.
        genericAdjustCommand(vKeystone, "vertical keystone", (byte) 0x15, (byte) 0x1, (byte) 0x0);
    }

    @Override
    public void setHorizontalKeystone(@P("hKeystone") int hKeystone) throws Projector.ProjectorException, IOException {
        genericAdjustCommand(hKeystone, "horizontal keystone", (byte) 0x15, (byte) 0x0, (byte) 0x0);
    }

    @Override
    public void setVDDelay(@P("delay") String delay) throws Projector.ProjectorException, IOException {
        int command;
        if (delay.equals("delay 1"))
            command = VDDELAYDELAY1_SYMBOL;
        else if (delay.equals("delay 2"))
            command = VDDELAYDELAY2_SYMBOL;
        else if (delay.equals("delay 3"))
            command = VDDELAYDELAY3_SYMBOL;
        else if (delay.equals("delay 4"))
            command = VDDELAYDELAY4_SYMBOL;
        else
            throw new Projector.ProjectorException("Unknown delay: " + delay, null, null);
        // The second selector byte is 0xFF here, whereas setVDDelayAdjustment uses 0x00 and
        // setVDDelayOffset uses 0x02. poll reads 0x00, 0x01 and 0x02 but not 0xFF.
        genericAdjustCommand(command, "VD delay", (byte) 0x25, (byte) 0xff, (byte) 0x0);
    }

    @Override
    public void setVDDelayAdjustment(@P("delay") String delay) throws Projector.ProjectorException, IOException {
        int command;
        if (delay.equals("delay 1"))
            command = VDDELAYDELAY1_SYMBOL;
        else if (delay.equals("delay 2"))
            command = VDDELAYDELAY2_SYMBOL;
        else if (delay.equals("delay 3"))
            command = VDDELAYDELAY3_SYMBOL;
        else if (delay.equals("delay 4"))
            command = VDDELAYDELAY4_SYMBOL;
        else
            throw new Projector.ProjectorException("Unknown delay: " + delay, null, null);
        genericAdjustCommand(command, "VD delay", (byte) 0x25, (byte) 0x0, (byte) 0x0);
    }

    @Override
    public void setVDDelayFieldInvert(@P("invert") boolean invert) throws Projector.ProjectorException, IOException {
        int command = 0;
        if (invert)
            command = 1;
        // The boolean becomes 1 or 0 on item 0x25/0x01.
        genericAdjustCommand(command, "VD delay", (byte) 0x25, (byte) 0x1, (byte) 0x0);
    }

    @Override
    public void setVDDelayOffset(@P("delay") String delay) throws Projector.ProjectorException, IOException {
        int command;
        if (delay.equals("delay 1"))
            command = VDDELAYDELAY1_SYMBOL;
        else if (delay.equals("delay 2"))
            command = VDDELAYDELAY2_SYMBOL;
        else if (delay.equals("delay 3"))
            command = VDDELAYDELAY3_SYMBOL;
        else if (delay.equals("delay 4"))
            command = VDDELAYDELAY4_SYMBOL;
        else
            throw new Projector.ProjectorException("Unknown delay: " + delay, null, null);
        genericAdjustCommand(command, "aspect", (byte) 0x25, (byte) 0x2, (byte) 0x0);
    }

    @Override
    public void setClampTiming(@P("timing") String timing) throws Projector.ProjectorException, IOException {
        int command;
        // Accepts "Clamp Timing Mode 0" to "Clamp Timing Mode 4", which map to codes 0x00 to 0x04.
        if (timing.equals("Clamp Timing Mode 0"))
            command = CLAMPTIMINGMODE0_SYMBOL;
        else if (timing.equals("Clamp Timing Mode 1"))
            command = CLAMPTIMINGMODE1_SYMBOL;
        else if (timing.equals("Clamp Timing Mode 2"))
            command = CLAMPTIMINGMODE2_SYMBOL;
        else if (timing.equals("Clamp Timing Mode 3"))
            command = CLAMPTIMINGMODE3_SYMBOL;
        else if (timing.equals("Clamp Timing Mode 4"))
            command = CLAMPTIMINGMODE4_SYMBOL;
        else
            throw new Projector.ProjectorException("Unknown clamp timing: " + timing, null, null);
        genericAdjustCommand(command, "clamp timing", (byte) 0x33, (byte) 0x0, (byte) 0x0);
    }

    @Override
    public void setClampTimingAdjust() throws Projector.ProjectorException, IOException {
        // Always writes the value 5 to item 0x33/0x01, since the method has no parameter.
        genericAdjustCommand(5, "clamp timing", (byte) 0x33, (byte) 0x1, (byte) 0x0);
    }

    @Override
    public void setSendKeycode(@P("key") String key) throws IOException, Projector.ProjectorException {
        // The key byte from keyCodeTranslator is followed by 0x00, the second data byte the length
        // field announces. Unlike the adjust setters, this method does not restart polling.
        byte[] answere = sendMessageGatherResponse(composeCommand(sendKeyCode_COMMAND,
                keyCodeTranslator.get(key).byteValue(), (byte) 0x0), sendKeyCodeSettings);
        // Index 5 is the result byte of the seven-byte reply.
        if (answere[5] != 0x0)
            throw new Projector.ProjectorException("NEC: Error while sending a key code", null, null);
    }

    @Override
    public void setFactoryDefault(@P("defaultValue") String defaultValue) throws Projector.ProjectorException,
            IOException {
        byte cmd;
        // The texts are compared exactly, including the spaces inside the parentheses.
        if (defaultValue.equals("All data ( Including Entry list )"))
            cmd = FACTORYDEFAULTALLINCLUDINGENTRYLIST_SYMBOL;
        else if (defaultValue.equals("All data ( No Including Entry List )"))
            cmd = FACTORYDEFAULTALLNOINCLUDINGENTRYLIST_SYMBOL;
        else if (defaultValue.equals("Current signal"))
            cmd = FACTORYDEFAULTCURRENTSIGNAL_SYMBOL;
        else
            throw new Projector.ProjectorException("NEC: Unknown factory default: " + defaultValue, null, null);
        // The reset code and a trailing 0x00 fill the two data bytes.
        byte[] answere = sendMessageGatherResponse(composeCommand(factoryDefault_COMMAND, cmd, (byte) 0x0),
                factoryDefaultSettings);
        if (answere[5] != 0x0)
            throw new Projector.ProjectorException("NEC: Error while resetting projector to factory default: "
                    + defaultValue, null, null);
    }

    @Override
    public void setFreeze(@P("freeze") boolean freeze) throws Projector.ProjectorException, IOException {
        byte cmd;
        // true sends 0x01 and false sends 0x02, the same values poll decodes.
        if (freeze)
            cmd = FREEZEON_SYMBOL;
        else
            cmd = FREEZEOFF_SYMBOL;
        byte[] answere = sendMessageGatherResponse(composeCommand(freeze_COMMAND, cmd), freezeSettings);
        if (answere[5] != 0x0)
            throw new Projector.ProjectorException("NEC: Error while setting freeze to: " + freeze, null, null);
    }

    @Override
    public void setIsLampEco(@P("eco") boolean eco) throws IOException, Projector.ProjectorException {
        byte cmd;
        // Sends 0x01 for eco and 0x00 for normal, the same values poll reads from the lamp mode
        // reply.
        if (eco)
            cmd = 0x1;
        else
            cmd = 0x0;
        // Item 0x07 matches the data byte of lampModeRequest_COMMAND, so the setting written here
        // is the one poll reads back.
        byte[] answere = sendMessageGatherResponse(composeCommand(commonSet_COMMAND, (byte) 0x7, cmd),
                commomSetSettings);
        if (answere[5] != 0x0)
            throw new Projector.ProjectorException("NEC: Error while setting eco-mode to: " + eco, null, null);
    }
    
    @Override
    public void setOrientation(@P("orientation") String orientation) throws IOException, Projector.ProjectorException {
        // commonSet_COMMAND with a 0xa value
        byte cmd;
        // The orientation codes are inherited constants. The four texts match the ones
        // getApplicableFunctions offers.
        if (orientation.equals("Ceiling Front"))
            cmd = ORIENTATIONCEILINGFRONT_SYMBOL;
        else if (orientation.equals("Ceiling Rear"))
            cmd = ORIENTATIONCEILINGREAR_SYMBOL;
        else if (orientation.equals("Desktop Front"))
            cmd = ORIENTATIONDESKTOPFRONT_SYMBOL;
        else if (orientation.equals("Desktop Rear"))
            cmd = ORIENTATIONDESKTOPREAR_SYMBOL;
        else
            throw new Projector.ProjectorException("NEC: Unknown orientation: " + orientation, null, null);
        // The frame carries item 0x0A followed by the orientation code.
        byte[] answere = sendMessageGatherResponse(composeCommand(commonSet_COMMAND, (byte) 0xa, cmd), commomSetSettings);
        if (answere[5] != 0x0)
            throw new Projector.ProjectorException("NEC: Error while setting orientation to: " + orientation, null,
                    null);
    }
    
    @Override
    public void setPowerManagement(@P("powerManagement") String powerManagement) throws IOException,
            Projector.ProjectorException {
        byte cmd;
        if (powerManagement.equals("Off"))
            cmd = POWERMANAGEMENTOFF_SYMBOL;
        else if (powerManagement.equals("0:05"))
            cmd = POWERMANAGEMENT005_SYMBOL;
        else if (powerManagement.equals("0:10"))
            cmd = POWERMANAGEMENT010_SYMBOL;
        else if (powerManagement.equals("0:20"))
            cmd = POWERMANAGEMENT020_SYMBOL;
        else if (powerManagement.equals("0:30"))
            cmd = POWERMANAGEMENT030_SYMBOL;
        else
            throw new Projector.ProjectorException("NEC: Unknown power management configuration: " + powerManagement,
                    null, null);
        // The frame carries item 0x17 followed by one of the five codes. Any other text throws
        // before sending.
        byte[] answere = sendMessageGatherResponse(composeCommand(commonSet_COMMAND, (byte) 0x17, cmd), commomSetSettings);
        if (answere[5] != 0x0)
            throw new Projector.ProjectorException("NEC: Error while setting power management to: " + powerManagement,
                    null, null);
    }
    
    @Override
    public void setIsKeystoneAuto(@P("keystone") boolean keystone) throws IOException, Projector.ProjectorException {
        byte cmd;
        // The mapping is the reverse of setIsLampEco: true sends 0x00 and false sends 0x01.
        if (keystone)
            cmd = 0x0;
        else
            cmd = 0x1;
        // (byte) 0x93 is negative as a Java byte but is sent as the bit pattern 0x93, and the
        // check byte sums it the same way.
        byte[] answere = sendMessageGatherResponse(composeCommand(commonSet_COMMAND, (byte) 0x93, cmd), commomSetSettings);
        if (answere[5] != 0x0)
            throw new Projector.ProjectorException("NEC: Error while setting keystone mode to: "
                    + ((keystone) ? "auto" : "manuell"), null, null);
    }

    @Override
    public Integer getBrightness() {
        // Each getter returns the cached field without contacting the projector. Values change
        // only when poll runs, and the gain values only while power was on.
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
        // Holds 0 to 3, or null, as produced by decodeVerticalDetail.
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

    @Override
    public String getHorizontalFrequency() {
        // Returns text that is already formatted with its unit, not a number.
        return horizontalFrequency;
    }

    @Override
    public String getVerticalFrequency() {
        return verticalFrequency;
    }

    @Override
    public String getModel() {
        // Result of the model code lookup in poll; it stays null until an entry matches.
        return model;
    }

    @Override
    public String getModelName() {
        return modelName;
    }

    @Override
    public Byte getProjectorID() {
        // Raw header byte, so IDs above 127 come back negative.
        return projectorID;
    }

    @Override
    public String getUserRegistrationName() {
        return userRegistrationName;
    }

    @Override
    public boolean[] getTestPatternColors() {
        // Returns the stored array itself, not a copy. Changing its elements changes the cached
        // value that the next poll compares against.
        return testPatternColors;
    }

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
        // Read only while power is on, together with the horizontal value in one try block.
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
        // null means the last DATA09 was neither 0x01 nor 0x02, or that no read has succeeded yet.
        return freeze;
    }

    @Override
    public Boolean getIsLampEco() {
        return isLampEco;
    }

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
        // Holds 0 to 3 from decodeVDDelay, or null.
        return vDDelayAdjustment;
    }

    @Override
    public Short getVDDelayFieldInvert() {
        // Holds the raw value, so any short can appear.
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
        // Holds 0 to 4, or null, as limited by decodeClampTiming.
        return clampTiming;
    }

    @Override
    public Short getClampTimingAdjust() {
        // Raw value read back from item 0x33/0x01, the item setClampTimingAdjust writes.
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

	/**
	 * This field is separate from isLampEco, which holds the value poll reads from the lamp mode
	 * reply.
	 */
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

	@Override
	public String getTestPatternName() {
		// Name decoded from DATA36 of the common data reply, or null for a code that
		// decodeTestPattern does not list.
		return this.testPatternName;
	}
}
