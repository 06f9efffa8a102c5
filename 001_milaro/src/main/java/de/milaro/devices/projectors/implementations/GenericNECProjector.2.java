package de.milaro.devices.projectors.implementations;

import de.milaro.devices.projectors.AbstractProjector;
import java.util.HashMap;
import java.util.Map;

/**
 * Generic NEC projector. Holds the static lookup tables (model number translation, key code
 * translation and the per-command reply settings) and the private picture and color adjustment
 * fields.
 */
public abstract class GenericNECProjector extends AbstractProjector implements
		IGenericNECProjector {
	
	    //Translation table for Model Number
	    private static HashMap<byte[], String> modelNumberTranslator;
	    
			static {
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
	    
	    /*
	     * Key codes of some of the keys on the remote control.
	     * The code is assigned directly to the name of the key.
	     */
	    private static final Map<String, Byte> keyCodeTranslator;
	    static {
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
	    
	    
	    
	    //Validation Settings
		private static final Map<String, Object> powerOnSettings;

		private static final Map<String, Object> powerOffSettings;

		private static final Map<String, Object> muteOnSettings;

		private static final Map<String, Object> muteOffSettings;

		private static final Map<String, Object> inputSwitchSettings;
		
		private static final Map<String, Object> commonDataRequestSettings;

		private static final Map<String, Object> onScreenMuteOnSettings;

		private static final Map<String, Object> onScreenMuteOffSettings;

		private static final Map<String, Object> adjustSettings;
		
		private static final Map<String, Object> informationRequestSettings;

		private static final Map<String, Object> lampInformationRequestSettings;
		private static final Map<String, Object> lampInformationRequest2Settings;
		
		private static final Map<String, Object> filterInformationRequestSettings;

		private static final Map<String, Object> sendKeyCodeSettings;
		
		private static final Map<String, Object> gainPrarameterSettings;
		
		private static final Map<String, Object> factoryDefaultSettings;

		private static final Map<String, Object> modelNameRequestSettings;
		
		private static final Map<String, Object> freezeSettings;
		
		private static final Map<String, Object> projectorInformationRequestSettings;
		
		private static final Map<String, Object> lampModeRequestSettings;
		
		private static final Map<String, Object> commomSetSettings;
		
		

		static {
			powerOnSettings = new HashMap<String, Object>();
			powerOnSettings.put("CINFO SUCCESS", new byte[] {});
			powerOnSettings.put("CINFO SUCCESS LENGTH", new Integer(0x04));
			powerOnSettings.put("CINFO FAILURE LENGTH", new Integer(0x06));
		}

		static {
			powerOffSettings = new HashMap<String, Object>();
			powerOffSettings.put("CINFO SUCCESS", new byte[] {});
			powerOffSettings.put("CINFO SUCCESS LENGTH", new Integer(0x04));
			powerOffSettings.put("CINFO FAILURE LENGTH", new Integer(0x06));
		}

		static {
			muteOnSettings = new HashMap<String, Object>();
			muteOnSettings.put("CINFO SUCCESS", new byte[] {});
			muteOnSettings.put("CINFO SUCCESS LENGTH", new Integer(0x04));
			muteOnSettings.put("CINFO FAILURE LENGTH", new Integer(0x06));
		}

		static {
			muteOffSettings = new HashMap<String, Object>();
			muteOffSettings.put("CINFO SUCCESS", new byte[] {});
			muteOffSettings.put("CINFO SUCCESS LENGTH", new Integer(0x04));
			muteOffSettings.put("CINFO FAILURE LENGTH", new Integer(0x06));
		}

		static {
			inputSwitchSettings = new HashMap<String, Object>();
			inputSwitchSettings.put("CINFO SUCCESS", new byte[] {});
			inputSwitchSettings.put("CINFO SUCCESS LENGTH", new Integer(0x05));
			inputSwitchSettings.put("CINFO FAILURE LENGTH", new Integer(0x06));
		}
		
		static {
			commonDataRequestSettings = new HashMap<String, Object>();
			commonDataRequestSettings.put("CINFO SUCCESS", new byte[] {});
			commonDataRequestSettings.put("CINFO SUCCESS LENGTH", new Integer(0x84));
			commonDataRequestSettings.put("CINFO FAILURE LENGTH", new Integer(0x06));
		}

		static {
			onScreenMuteOnSettings = new HashMap<String, Object>();
			onScreenMuteOnSettings.put("CINFO SUCCESS", new byte[] {});
			onScreenMuteOnSettings.put("CINFO SUCCESS LENGTH", new Integer(0x04));
			onScreenMuteOnSettings.put("CINFO FAILURE LENGTH", new Integer(0x06));
		}

		static {
			onScreenMuteOffSettings = new HashMap<String, Object>();
			onScreenMuteOffSettings.put("CINFO SUCCESS", new byte[] {});
			onScreenMuteOffSettings.put("CINFO SUCCESS LENGTH", new Integer(0x04));
			onScreenMuteOffSettings.put("CINFO FAILURE LENGTH", new Integer(0x06));
		}

		static {
			adjustSettings = new HashMap<String, Object>();
			adjustSettings.put("CINFO SUCCESS", new byte[] {});
			adjustSettings.put("CINFO SUCCESS LENGTH", new Integer(0x06));
			adjustSettings.put("CINFO FAILURE LENGTH", new Integer(0x06));
		}
		
		static {
			informationRequestSettings = new HashMap<String, Object>();
			informationRequestSettings.put("CINFO SUCCESS", new byte[] {});
			informationRequestSettings.put("CINFO SUCCESS LENGTH", new Integer(0x66));
			informationRequestSettings.put("CINFO FAILURE LENGTH", new Integer(0x06));
		}

		static {
			lampInformationRequestSettings = new HashMap<String, Object>();
			lampInformationRequestSettings.put("CINFO SUCCESS", new byte[] {});
			lampInformationRequestSettings.put("CINFO SUCCESS LENGTH", new Integer(0x14));
			lampInformationRequestSettings.put("CINFO FAILURE LENGTH", new Integer(0x06));
		}
		
		static {
			lampInformationRequest2Settings = new HashMap<String, Object>();
			lampInformationRequest2Settings.put("CINFO SUCCESS", new byte[] {});
			lampInformationRequest2Settings.put("CINFO SUCCESS LENGTH", new Integer(0x09));
			lampInformationRequest2Settings.put("CINFO FAILURE LENGTH", new Integer(0x06));
		}
		static {
			filterInformationRequestSettings = new HashMap<String, Object>();
			filterInformationRequestSettings.put("CINFO SUCCESS", new byte[] {});
			filterInformationRequestSettings.put("CINFO SUCCESS LENGTH", new Integer(0x0C));
			filterInformationRequestSettings.put("CINFO FAILURE LENGTH", new Integer(0x06));
		}

		static {
			sendKeyCodeSettings = new HashMap<String, Object>();
			sendKeyCodeSettings.put("CINFO SUCCESS", new byte[] {});
			sendKeyCodeSettings.put("CINFO SUCCESS LENGTH", new Integer(0x05));
			sendKeyCodeSettings.put("CINFO FAILURE LENGTH", new Integer(0x06));
		}
		
		static {
			gainPrarameterSettings = new HashMap<String, Object>();
			gainPrarameterSettings.put("CINFO SUCCESS", new byte[] {});
			gainPrarameterSettings.put("CINFO SUCCESS LENGTH", new Integer(0x11));
			gainPrarameterSettings.put("CINFO FAILURE LENGTH", new Integer(0x06));
		}
		static {
			factoryDefaultSettings = new HashMap<String, Object>();
			factoryDefaultSettings.put("CINFO SUCCESS", new byte[] {});
			factoryDefaultSettings.put("CINFO SUCCESS LENGTH", new Integer(0x05));
			factoryDefaultSettings.put("CINFO FAILURE LENGTH", new Integer(0x06));
		}
		
		static {
			modelNameRequestSettings = new HashMap<String, Object>();
			modelNameRequestSettings.put("CINFO SUCCESS", new byte[] {});
			modelNameRequestSettings.put("CINFO SUCCESS LENGTH", new Integer(0x24));
			modelNameRequestSettings.put("CINFO FAILURE LENGTH", new Integer(0x06));
		}
		
		static {
			freezeSettings = new HashMap<String, Object>();
			freezeSettings.put("CINFO SUCCESS", new byte[] {});
			freezeSettings.put("CINFO SUCCESS LENGTH", new Integer(0x05));
			freezeSettings.put("CINFO FAILURE LENGTH", new Integer(0x06));
		}

		static {
			projectorInformationRequestSettings = new HashMap<String, Object>();
			projectorInformationRequestSettings.put("CINFO SUCCESS", new byte[] {});
			projectorInformationRequestSettings.put("CINFO SUCCESS LENGTH", new Integer(0x14));
			projectorInformationRequestSettings.put("CINFO FAILURE LENGTH", new Integer(0x06));
		}
		
		static {
			lampModeRequestSettings = new HashMap<String, Object>();
			lampModeRequestSettings.put("CINFO SUCCESS", new byte[] {});
			lampModeRequestSettings.put("CINFO SUCCESS LENGTH", new Integer(0x06));
			lampModeRequestSettings.put("CINFO FAILURE LENGTH", new Integer(0x06));
		}
		
		static {
			commomSetSettings = new HashMap<String, Object>();
			commomSetSettings.put("CINFO SUCCESS", new byte[] {});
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
	    
}
