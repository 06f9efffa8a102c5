/*
 * Drives one projector model over a byte channel with a text command protocol. Each outgoing
 * command is framed by sendMessage, and each reply is read and unframed by gatherResponse.
 * sendGetter and sendCommand sit on top of that pair for text requests. poll queries power first
 * and queries mute, input, picture, freeze and automatic shutdown only while power reads as on;
 * the last reading of each is cached in fields that the getters and getApplicable* methods read.
 * Every setter maps a human-readable value to a protocol code, sends it, then calls startPolling
 * so the cached state catches up with the device.
 */
package de.milaro.devices.projectors.implementations;

import de.milaro.core.base.abstracttree.InnerNode;
import de.milaro.core.base.abstracttree.LeafNode;
import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.base.annotation.Attributes;
import de.milaro.core.base.annotation.P;
import de.milaro.core.base.annotation.timeout.MethodTimeout;
import de.milaro.core.base.type.Pair;
import de.milaro.devices.projectors.AbstractProjector;
import de.milaro.devices.projectors.Projector;

import java.io.IOException;
import java.nio.channels.ByteChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PanasonicPT_AX100E extends AbstractProjector
	implements IPanasonicPT_AX100E {

	private static final Logger LOGGER = LogManager.getLogger(PanasonicPT_AX100E.class);

	/**
	 * Query codes sent by poll through sendGetter; the reply body is compared against the matching
	 * *_SYMBOL constants below.
	 */
	private static final String POWER="QPW";
	private static final String MUTE="QSH";
	private static final String INPUT="QIN";
	private static final String PICTURE="QPM";
	private static final String FREEZE="QFZ";
	private static final String AUTOSHUTDOWN="QOT";

	/**
	 * Power switching commands go out as bare strings, while the *_SYMBOL values are what the QPW
	 * query returns.
	 */
	private static final String POWERON_STRING="PON";
	private static final String POWERON_SYMBOL="001";
	private static final String POWEROFF_STRING="POF";
	private static final String POWEROFF_SYMBOL="000";

	/**
	 * A single toggle command, so setMute has to compare against the cached mute state before
	 * sending it.
	 */
	private static final String MUTE_OSZILATE="OSH";
	private static final String MUTE_ON_SYMBOL="1";
	private static final String MUTE_OFF_SYMBOL="0";

	private static final String INPUT_VIDEO_SYMBOL="VID";
	private static final String INPUT_PC_SYMBOL="RG1";
	private static final String INPUT_S_VIDEO_SYMBOL="SVD";
	private static final String INPUT_COMPONENT_SYMBOL="YUV";
	private static final String INPUT_HDMI_SYMBOL="HDM";

	private static final String PICTURE_NATURAL_SYMBOL="NAT";
	private static final String PICTURE_NORMAL_SYMBOL="NOR";
	private static final String PICTURE_DYNAMIC_SYMBOL="DYN";
	private static final String PICTURE_CINEMA1_SYMBOL="CN1";
	private static final String PICTURE_CINEMA2_SYMBOL="CN2";
	private static final String PICTURE_VIVIDCINEMA_SYMBOL="CN3";
	private static final String PICTURE_VIDEO_SYMBOL="VID";

	private static final String FREEZE_ON_SYMBOL="1";
	private static final String FREEZE_OFF_SYMBOL="0";

	private static final String AUTOSHUTDOWN_OFF_SYMBOL="0";
	private static final String AUTOSHUTDOWN_60_SYMBOL="1";
	private static final String AUTOSHUTDOWN_90_SYMBOL="2";
	private static final String AUTOSHUTDOWN_120_SYMBOL="3";
	private static final String AUTOSHUTDOWN_150_SYMBOL="4";
	private static final String AUTOSHUTDOWN_180_SYMBOL="5";
	private static final String AUTOSHUTDOWN_210_SYMBOL="6";
	private static final String AUTOSHUTDOWN_240_SYMBOL="7";

	private static final String MENU_UP_SYMBOL="OCU";
	private static final String MENU_DOWN_SYMBOL="OCD";
	private static final String MENU_LEFT_SYMBOL="OCL";
	private static final String MENU_RIGHT_SYMBOL="OCR";
	private static final String MENU_ENTER_SYMBOL="OEN";
	private static final String MENU_BACK_SYMBOL="OBK";

	/**
	 * Setter prefixes end with a colon and are concatenated directly with a symbol; for example,
	 * INPUT_SETTER plus INPUT_HDMI_SYMBOL gives "IIS:HDM".
	 */
	private static final String INPUT_SETTER="IIS:";
	private static final String PICTURE_SETTER="VPM:";
	private static final String FREEZE_SETTER="OFZ:";

	private static final String ASPECT_ROTATE="VS1";

	private static final String AUTOSHUTDOWN_SETTER="OOT:";

	private static final String RESET_SETTER="OST";

	/**
	 * State property names added to the ones inherited from the base class; both constructors
	 * include them in stateProperties.
	 */
	public static final String PICTURE_STATE="Picture";
	public static final String FREEZE_STATE="Freeze";
	public static final String AUTOSHUTDOWN_STATE="AutomaticShutdown";

	public static final String POWER_IDLE="IDLE";

	public static final String INPUT_VIDEO="video";
	public static final String INPUT_PC="pc";
	public static final String INPUT_S_VIDEO="s-video";
	public static final String INPUT_COMPONENT="component";
	public static final String INPUT_HDMI="hdmi";

	public static final String PICTURE_NATURAL="natural";
	public static final String PICTURE_NORMAL="normal";
	public static final String PICTURE_DYNAMIC="dynamic";
	public static final String PICTURE_CINEMA1="cinema 1";
	public static final String PICTURE_CINEMA2="cinema 2";
	public static final String PICTURE_VIVIDCINEMA="vivid cinema";
	public static final String PICTURE_VIDEO="video";

	public static final String FREEZE_ON="on";
	public static final String FREEZE_OFF="off";

	public static final String AUTOSHUTDOWN_OFF="off";
	public static final String AUTOSHUTDOWN_60="60 min";
	public static final String AUTOSHUTDOWN_90="90 min";
	public static final String AUTOSHUTDOWN_120="120 min";
	public static final String AUTOSHUTDOWN_150="150 min";
	public static final String AUTOSHUTDOWN_180="180 min";
	public static final String AUTOSHUTDOWN_210="210 min";
	public static final String AUTOSHUTDOWN_240="240 min";

	public static final String MENU_UP="up";
	public static final String MENU_DOWN="down";
	public static final String MENU_LEFT="left";
	public static final String MENU_RIGHT="right";
	public static final String MENU_ENTER="enter";
	public static final String MENU_BACK="back";

	/**
	 * Value lists for the setter parameters, in the same human-readable form the setters accept
	 * and poll stores.
	 */
	public static final String[] pictures= new String[] {PICTURE_CINEMA1,PICTURE_CINEMA2,PICTURE_DYNAMIC,PICTURE_NATURAL,PICTURE_NORMAL,PICTURE_VIDEO,PICTURE_VIVIDCINEMA};
	public static final String[] freezes=new String[] {FREEZE_ON,FREEZE_OFF};
	public static final String[] autoshutdowns=new String[] {AUTOSHUTDOWN_OFF,AUTOSHUTDOWN_60,AUTOSHUTDOWN_90,AUTOSHUTDOWN_120,AUTOSHUTDOWN_150
		,AUTOSHUTDOWN_180,AUTOSHUTDOWN_210,AUTOSHUTDOWN_240};
	public static final String[] menuCommands=new String[] {MENU_BACK,MENU_DOWN,MENU_ENTER,MENU_LEFT,MENU_RIGHT,MENU_UP};

	public static final String[] aspects=new String[] {"4:3","16:9"};
	public static final String[] powers=new String[] {POWERON,POWEROFF,POWER_IDLE};
	public static final String[] mutes=new String[] {MUTEON,MUTEOFF};
	public static final String[] inputs=new String[] {INPUT_COMPONENT,INPUT_HDMI,INPUT_PC,INPUT_S_VIDEO,INPUT_VIDEO};


	/**
	 * Every request is encoded with this charset, and every getter reply is decoded with it.
	 */
	private static Charset defaultEncoding=Charset.forName("UTF-8");


	/**
	 * Both constructors build the same stateProperties list, so a new state name must be added in
	 * both places.
	 */
	public PanasonicPT_AX100E(ByteChannel inputChannel, long pollingPeriode)
	throws IOException, ProjectorException {
		super(inputChannel,pollingPeriode);
		stateProperties = new String[] {POWER_STATE, INPUT_STATE, MUTE_STATE, PICTURE_STATE, FREEZE_STATE, AUTOSHUTDOWN_STATE};
		Arrays.sort(stateProperties); //binary search need this
	}

	public PanasonicPT_AX100E(
		final String host, final int port,
		final int reconnectTrys, final long reconnectDelay,
		final long pollingPeriode)
	throws IOException, ProjectorException {
		super(host,port,reconnectTrys,reconnectDelay,pollingPeriode);
		stateProperties = new String[] {POWER_STATE, INPUT_STATE, MUTE_STATE, PICTURE_STATE, FREEZE_STATE, AUTOSHUTDOWN_STATE};
		Arrays.sort(stateProperties); //binary search need this
	}

	/**
	 * Defines the calleable functions. Need to be extended if new Functions are
	 * made visible to the outside.
	 */
	public Tree[] getApplicableFunctions() {
		ArrayList<Pair<String, Object>> additionalCommands = new ArrayList<Pair<String,Object>>();
		if (POWERON.equals(power)) {
			additionalCommands.add(new Pair<String, Object>("setPicture", PICTURE_CINEMA1));
			 additionalCommands.add(new Pair<String, Object>("setPicture", PICTURE_CINEMA2));
			 additionalCommands.add(new Pair<String, Object>("setPicture", PICTURE_DYNAMIC));
			 additionalCommands.add(new Pair<String, Object>("setPicture", PICTURE_NATURAL));
			 additionalCommands.add(new Pair<String, Object>("setPicture", PICTURE_NORMAL));
			 additionalCommands.add(new Pair<String, Object>("setPicture", PICTURE_VIDEO));
			 additionalCommands.add(new Pair<String, Object>("setPicture", PICTURE_VIVIDCINEMA));
			 additionalCommands.add(new Pair<String, Object>("setFreeze", FREEZE_ON));
			 additionalCommands.add(new Pair<String, Object>("setFreeze", FREEZE_OFF));
		}
		Tree[] applicable_funcs= addAdditionalFunctions(super.getApplicableFunctions(),additionalCommands);
		Tree[] applicable_return;
		if (POWERON.equals(power)) {
			// Copying to a length one greater leaves the last slot null, and the next line fills
			// it.
			applicable_return=Arrays.copyOf(applicable_funcs,applicable_funcs.length+1);
			applicable_return[applicable_funcs.length]=new InnerNode(new LeafNode("setAspect"));
		} else {
			applicable_return=applicable_funcs;
		}
		return applicable_return;
	}

	/**
	 * Only overrides so that it can carry a 60000 ms timeout annotation; the waiting itself is
	 * done by the base class.
	 */
	public @MethodTimeout(60000) void waitForInitialization() {
		super.waitForInitialization();
	}

	@Override
	protected void sendMessage(byte[] message, Map<String, Object> customisationInfo) throws IOException {
		byte[] borderedMessage= new byte[message.length+2];
		for (int i=0; i<message.length;i++) {
			borderedMessage[i+1]=message[i];
		}
		borderedMessage[0]=0x02;
		borderedMessage[message.length+1]=0x03;
		super.sendMessage(borderedMessage, customisationInfo);
	}

	protected byte[] gatherResponse(Map<String, Object> customisationInfo)
	throws IOException {
		// Reads until the 0x03 terminator; the result is expected to still contain both frame
		// bytes.
		byte[] answere = gatherResponseUntil(new byte[] {0x03});
		// With two bytes or fewer there is no payload between the frame bytes, so an empty body is
		// returned and no frame check is done.
		if (answere.length <=2) {
			return new byte[0];
		} else if (answere[answere.length-1]!=0x03 || answere[0]!=0x02) {
			throw new IOException("PanasonicPT_AX100E: projector does not send a proper answere(not started with 0x02 or not ended by 0x03)");
		}
		// Strips the frame bytes; for example, 0x02 '0' '0' '1' 0x03 yields "001", which poll maps
		// to POWERON.
		return Arrays.copyOfRange(answere,1,answere.length-1);
	}

	protected Pair<Boolean, String> isLogicalException(byte[] message, byte[] answere, Map<String, Object> customisationInfo) {
		// An exact "ER401" reply body is reported as a logical error with a message. Any other
		// reply, including an empty one, counts as a normal answer.
		if (new String(answere).equals("ER401")) {
			return new Pair<Boolean, String>(new Boolean(true), "the projector returned ER401");
		}
		return new Pair<Boolean, String>(new Boolean(false), null);
	}

	private String sendGetter(String request) throws IOException,
	ProjectorException {
		// Passes null customisation info and decodes the unframed reply body; an empty reply
		// becomes an empty string, which then falls into each mapping's fallback branch.
		return new String(sendMessageGatherResponse(request.getBytes(defaultEncoding),null),defaultEncoding);
	}

	private void sendCommand(String command) throws IOException,
	ProjectorException {
		 // The reply is read so the exchange completes, but its content is discarded.
		 sendMessageGatherResponse(command.getBytes(defaultEncoding),null);
	}


	@Override
	protected Pair<String[], List<Exception>> poll() {
		ArrayList<String> event=new ArrayList<String>();
		ArrayList<Exception> exception=new ArrayList<Exception>();
		String temp;
		Object newValue;
		// power state
		try {
			temp = sendGetter(POWER);
			if (temp.equals(POWERON_SYMBOL)) {
				newValue = POWERON;
			} else if (temp.equals(POWEROFF_SYMBOL)) {
				newValue = POWEROFF;
			} else {
				// Any reply other than the on or off codes is treated as IDLE, including an empty
				// reply.
				newValue = POWER_IDLE;
			}
			if (!newValue.equals(power)) {
				event.add(POWER_STATE);
				power=(String) newValue;
			}
		} catch(IOException e) {
			exception.add(e);
			// A failed query leaves the power state unknown (null) and adds no change event for
			// it.
			power=null;
		} catch (ProjectorException e) {
			exception.add(e);
			power=null;
		}
		// This compares against the literal "on", not the POWERON constant; only when it matches
		// are the remaining states queried.
		if ("on".equals(power)) {
			// Mute
			try {
				temp = sendGetter(MUTE);
				if (temp.equals(MUTE_ON_SYMBOL)) {
					newValue = "on";
				} else if (temp.equals(MUTE_OFF_SYMBOL)) {
					newValue = "off";
				} else {
					// An unrecognised reply is stored as raw text, so it is still reported as a
					// change and can be seen by callers.
					newValue = temp;
				}
				if (!newValue.equals(mute)) {
					event.add(MUTE_STATE);
					mute=(String) newValue;
				}
			} catch(IOException e) {
				exception.add(e);
				mute=null;
			} catch (ProjectorException e) {
				exception.add(e);
				mute=null;
			}
			//Input
			try {
				temp = sendGetter(INPUT);
				if (temp.equals(INPUT_COMPONENT_SYMBOL)) {
					newValue = INPUT_COMPONENT;
				} else if (temp.equals(INPUT_HDMI_SYMBOL)) {
					newValue = INPUT_HDMI;
				} else if (temp.equals(INPUT_PC_SYMBOL)) {
					newValue = INPUT_PC;
				} else if (temp.equals(INPUT_S_VIDEO_SYMBOL)) {
					newValue = INPUT_S_VIDEO;
				} else if (temp.equals(INPUT_VIDEO_SYMBOL)) {
					newValue = INPUT_VIDEO;
				} else {
					newValue = temp;
				}
				// The input field is compared against the reply every poll, so an unchanged input
				// produces no event.
				if (!newValue.equals(input)) {
					event.add(INPUT_STATE);
					input=(String) newValue;
				}
			} catch(IOException e) {
				exception.add(e);
				input=null;
			} catch (ProjectorException e) {
				exception.add(e);
				input=null;
			}
			//Picture
			try {
				temp = sendGetter(PICTURE);
				if (temp.equals(PICTURE_CINEMA1_SYMBOL)) {
					newValue = PICTURE_CINEMA1;
				} else if (temp.equals(PICTURE_CINEMA2_SYMBOL)) {
					newValue = PICTURE_CINEMA2;
				} else if (temp.equals(PICTURE_DYNAMIC_SYMBOL)) {
					newValue = PICTURE_DYNAMIC;
				} else if (temp.equals(PICTURE_NATURAL_SYMBOL)) {
					newValue = PICTURE_NATURAL;
				} else if (temp.equals(PICTURE_NORMAL_SYMBOL)) {
					newValue = PICTURE_NORMAL;
				} else if (temp.equals(PICTURE_VIDEO_SYMBOL)) {
					newValue = PICTURE_VIDEO;
				} else if (temp.equals(PICTURE_VIVIDCINEMA_SYMBOL)) {
					newValue = PICTURE_VIVIDCINEMA;
				} else {
					newValue = temp;
				}
				if (!newValue.equals(picture)) {
					event.add(PICTURE_STATE);
					picture=(String) newValue;
				}
			} catch(IOException e) {
				exception.add(e);
				// On failure, the cached picture mode becomes unknown without an event, matching
				// how the other states are handled.
				picture=null;
			} catch (ProjectorException e) {
				exception.add(e);
				picture=null;
			}

			// Freeze
			try {
				temp = sendGetter(FREEZE);
				if (temp.equals(FREEZE_ON_SYMBOL)) {
					newValue = "on";
				} else if (temp.equals(FREEZE_OFF_SYMBOL)) {
					newValue = "off";
				} else {
					newValue = temp;
				}
				if (!newValue.equals(freeze)) {
					event.add(FREEZE_STATE);
					freeze=(String) newValue;
				}
			} catch(IOException e) {
				exception.add(e);
				freeze=null;
			} catch (ProjectorException e) {
				exception.add(e);
				freeze=null;
			}

			// AutomaticShutdown
			try {
				temp = sendGetter(AUTOSHUTDOWN);
				if (temp.equals(AUTOSHUTDOWN_OFF_SYMBOL)) {
					newValue = AUTOSHUTDOWN_OFF;
				} else if (temp.equals(AUTOSHUTDOWN_60_SYMBOL)) {
					newValue = AUTOSHUTDOWN_60;
				} else if (temp.equals(AUTOSHUTDOWN_90_SYMBOL)) {
					newValue = AUTOSHUTDOWN_90;
				} else if (temp.equals(AUTOSHUTDOWN_120_SYMBOL)) {
					newValue = AUTOSHUTDOWN_120;
				} else if (temp.equals(AUTOSHUTDOWN_150_SYMBOL)) {
					newValue = AUTOSHUTDOWN_150;
				} else if (temp.equals(AUTOSHUTDOWN_180_SYMBOL)) {
					newValue = AUTOSHUTDOWN_180;
				} else if (temp.equals(AUTOSHUTDOWN_210_SYMBOL)) {
					newValue = AUTOSHUTDOWN_210;
				} else if (temp.equals(AUTOSHUTDOWN_240_SYMBOL)) {
					newValue = AUTOSHUTDOWN_240;
				} else {
					newValue = temp;
				}
				if (!newValue.equals(automaticshutdown)) {
					event.add(AUTOSHUTDOWN_STATE);
					automaticshutdown=(String) newValue;
				}
			} catch(IOException e) {
				exception.add(e);
				automaticshutdown=null;
			} catch (ProjectorException e) {
				exception.add(e);
				automaticshutdown=null;
			}

		} else { // no additionall state infos in power off
			if (mute!=null) {
				event.add(MUTE_STATE);
			}
			mute=null;
			if (input!=null) {
				event.add(INPUT_STATE);
			}
			input=null;
			if (picture!=null) {
				event.add(PICTURE_STATE);
			}
			picture=null;
			if (freeze!=null) {
				event.add(FREEZE_STATE);
			}
			freeze=null;
			if (automaticshutdown!=null) {
				event.add(AUTOSHUTDOWN_STATE);
			}
			automaticshutdown=null;
		}
		// An empty event list returns a null array rather than an empty one, while the exception
		// list is always returned.
		if (event.size()==0) {
			return new Pair<String[], List<Exception>>(null,exception);
		} else {
			return new Pair<String[], List<Exception>>(event.toArray(new String[event.size()]),exception);

		}
	}

	public String getPicture() {
		return picture;
	}

	public String getFreeze() {
		return freeze;
	}

	public String getAutomaticShutdown() {
		return automaticshutdown;
	}

	/**
	 * Cached by poll; null means the value is unknown, a query failed, or power is not on.
	 */
	private String picture=null;
	private String freeze=null;
	private String automaticshutdown=null;

	/**
	 * The human-readable durations map to the digit codes 0 to 7; any other text is appended
	 * unchanged after the OOT: prefix. For example, "90 min" sends "OOT:2".
	 */
	public void setAutomaticShutdown(@P("shutdown") String shutdown)
	throws ProjectorException, IOException {
		if (shutdown.equals(AUTOSHUTDOWN_OFF)) {
			sendCommand(AUTOSHUTDOWN_SETTER+AUTOSHUTDOWN_OFF_SYMBOL);
		} else if (shutdown.equals(AUTOSHUTDOWN_60)) {
			sendCommand(AUTOSHUTDOWN_SETTER+AUTOSHUTDOWN_60_SYMBOL);
		} else if (shutdown.equals(AUTOSHUTDOWN_90)) {
			sendCommand(AUTOSHUTDOWN_SETTER+AUTOSHUTDOWN_90_SYMBOL);
		} else if (shutdown.equals(AUTOSHUTDOWN_120)) {
			sendCommand(AUTOSHUTDOWN_SETTER+AUTOSHUTDOWN_120_SYMBOL);
		} else if (shutdown.equals(AUTOSHUTDOWN_150)) {
			sendCommand(AUTOSHUTDOWN_SETTER+AUTOSHUTDOWN_150_SYMBOL);
		} else if (shutdown.equals(AUTOSHUTDOWN_180)) {
			sendCommand(AUTOSHUTDOWN_SETTER+AUTOSHUTDOWN_180_SYMBOL);
		} else if (shutdown.equals(AUTOSHUTDOWN_210)) {
			sendCommand(AUTOSHUTDOWN_SETTER+AUTOSHUTDOWN_210_SYMBOL);
		} else if (shutdown.equals(AUTOSHUTDOWN_240)) {
			sendCommand(AUTOSHUTDOWN_SETTER+AUTOSHUTDOWN_240_SYMBOL);
		}	else {
			sendCommand(AUTOSHUTDOWN_SETTER+shutdown);
		}
		// Polling is restarted after the command so the cached state is refreshed from the
		// projector.
		startPolling();
	}


	/**
	 * Each call sends the same aspect command with no argument. The command does not restart
	 * polling.
	 */
	public void setAspect() throws ProjectorException, IOException {
		sendCommand(ASPECT_ROTATE);
	}

	/**
	 * "on" and "off" map to 1 and 0 after the OFZ: prefix; any other value is sent as given after
	 * the prefix.
	 */
	public void setFreeze(@P("freezeMode")String  freezeMode)
	throws ProjectorException, IOException {
		if (freezeMode.equals(FREEZE_ON)) {
			sendCommand(FREEZE_SETTER+FREEZE_ON_SYMBOL);
		} else if (freezeMode.equals(FREEZE_OFF)) {
			sendCommand(FREEZE_SETTER+FREEZE_OFF_SYMBOL);
		} else {
			sendCommand(FREEZE_SETTER+freezeMode);
		}
		startPolling();
	}

	/**
	 * Each of the seven names maps to its three-letter code. For example, "cinema 2" sends
	 * "VPM:CN2", which goes out framed as 0x02 "VPM:CN2" 0x03.
	 */
	public void setPicture(@P("picturemode")String  picturemode)
	throws ProjectorException, IOException {
		if (picturemode.equals(PICTURE_CINEMA1)) {
			sendCommand(PICTURE_SETTER+PICTURE_CINEMA1_SYMBOL);
		} else if (picturemode.equals(PICTURE_CINEMA2)) {
			sendCommand(PICTURE_SETTER+PICTURE_CINEMA2_SYMBOL);
		} else if (picturemode.equals(PICTURE_DYNAMIC)) {
			sendCommand(PICTURE_SETTER+PICTURE_DYNAMIC_SYMBOL);
		} else if (picturemode.equals(PICTURE_NATURAL)) {
			sendCommand(PICTURE_SETTER+PICTURE_NATURAL_SYMBOL);
		} else if (picturemode.equals(PICTURE_NORMAL)) {
			sendCommand(PICTURE_SETTER+PICTURE_NORMAL_SYMBOL);
		} else if (picturemode.equals(PICTURE_VIDEO)) {
			sendCommand(PICTURE_SETTER+PICTURE_VIDEO_SYMBOL);
		} else if (picturemode.equals(PICTURE_VIVIDCINEMA)) {
			sendCommand(PICTURE_SETTER+PICTURE_VIVIDCINEMA_SYMBOL);
		}	else {
			sendCommand(PICTURE_SETTER+picturemode);
		}
		startPolling();
	}

	/**
	 * No aspect values are ever offered, because aspect is only reachable through the
	 * parameterless setAspect node in getApplicableFunctions.
	 */
	protected String[] getApplicableAspect() {
		return new String[0];
	}

	/**
	 * Input and mute choices exist only while power reads as on, matching poll, which queries
	 * those states only then.
	 */
	protected String[] getApplicableInput() {
		if (POWERON.equals(power)) {
			return inputs;
		} else {
			return new String[0];
		}
	}

	protected String[] getApplicableMute() {
		if (POWERON.equals(power)) {
			return mutes;
		} else {
			return new String[0];
		}
	}

	protected String[] getApplicablePower() {
		if (POWERON.equals(power)) {
			// Only the opposite state is offered, so IDLE and any unknown state offer POWERON.
			return new String[] {POWEROFF};
		} else {
			return new String[] {POWERON};
		}
	}



	public void setAspect(@P("aspect")String  aspect)
	throws ProjectorException, IOException {
		// aspect can only be toggled, see setAspect()
	}

	/**
	 * A known input name is sent as the IIS: prefix plus its code; an unknown name is appended
	 * unchanged after the prefix.
	 */
	@Attributes("human-invocable=1")
	public void setInput(@P("input")String  input)
	throws ProjectorException, IOException {
		if (input.equals(INPUT_COMPONENT)) {
			sendCommand(INPUT_SETTER+INPUT_COMPONENT_SYMBOL);
		} else if (input.equals(INPUT_HDMI)) {
			sendCommand(INPUT_SETTER+INPUT_HDMI_SYMBOL);
		} else if (input.equals(INPUT_PC)) {
			sendCommand(INPUT_SETTER+INPUT_PC_SYMBOL);
		} else if (input.equals(INPUT_S_VIDEO)) {
			sendCommand(INPUT_SETTER+INPUT_S_VIDEO_SYMBOL);
		}	else if (input.equals(INPUT_VIDEO)) {
			sendCommand(INPUT_SETTER+INPUT_VIDEO_SYMBOL);
		} else {
			sendCommand(INPUT_SETTER+input);
		}
		startPolling();
	}

	@Attributes("human-invocable=1")
	public void setMute(@P("mute")String  newmute)
	throws ProjectorException, IOException {
		// the projector only knows a toggle command for mute
		if (newmute.equals(MUTEON)) {
			if (!MUTEON.equals(mute)) {
				sendCommand(MUTE_OSZILATE);
			}
		} else if (newmute.equals(MUTEOFF)) {
			if (!MUTEOFF.equals(mute)) {
				sendCommand(MUTE_OSZILATE);
			}
		}	else {
			// An unrecognised value is sent as a raw command with no prefix, not as a mute state.
			sendCommand(newmute);
		}
		startPolling();
	}


	@Attributes("human-invocable=1")
	public void setPower(@P("power")String  power) throws ProjectorException,
	IOException {
		// The on and off values map to the PON and POF commands; any other string is sent
		// unchanged as a raw command.
		if (power.equals(POWERON)) {
			sendCommand(POWERON_STRING);
		} else if (power.equals(POWEROFF)) {
			sendCommand(POWEROFF_STRING);
		}	else {
			sendCommand(power);
		}
		startPolling();
	}

	/**
	 * Sends the reset command without restarting polling, so cached states refresh only on the
	 * next regular poll.
	 */
	public void setReset() throws IOException, ProjectorException {
		sendCommand(RESET_SETTER);
	}


	/**
	 * Menu navigation names map to their codes, and unknown text is sent as a raw command. This
	 * method does not restart polling.
	 */
	public void setMenuCommand(@P("command") String command) throws IOException, ProjectorException {
		if (command.equals(MENU_BACK)) {
			sendCommand(MENU_BACK_SYMBOL);
		} else if (command.equals(MENU_DOWN)) {
			sendCommand(MENU_DOWN_SYMBOL);
		} else if (command.equals(MENU_ENTER)) {
			sendCommand(MENU_ENTER_SYMBOL);
		} else if (command.equals(MENU_LEFT)) {
			sendCommand(MENU_LEFT_SYMBOL);
		} else if (command.equals(MENU_RIGHT)) {
			sendCommand(MENU_RIGHT_SYMBOL);
		} else if (command.equals(MENU_UP)) {
			sendCommand(MENU_UP_SYMBOL);
		}	else {
			sendCommand(command);
		}
	}
}
