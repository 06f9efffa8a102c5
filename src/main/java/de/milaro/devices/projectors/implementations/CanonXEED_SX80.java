/*
 * Drives a projector over a line-based text protocol. Setters send "PROPERTY=VALUE\r", power sends
 * "POWER VALUE\r", getters send "GET PROPERTY\r", and every reply is read up to a carriage return.
 * poll queries power first and reads the other eight properties only while power is "on";
 * otherwise it clears their cached fields. It returns the names of changed properties together
 * with the exceptions it collected. The getApplicable methods build the offered commands from the
 * cached power and input, and each setter calls startPolling after it has sent its command.
 */
package de.milaro.devices.projectors.implementations;

import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.base.annotation.Attributes;
import de.milaro.core.base.annotation.P;
import de.milaro.core.base.annotation.timeout.MethodTimeout;
import de.milaro.core.base.event.Observable;
import de.milaro.core.base.event.Observer;
import de.milaro.core.base.filter.Filter;
import de.milaro.core.base.type.Pair;
import de.milaro.devices.projectors.AbstractProjector;
import de.milaro.devices.projectors.ProjectorEvent;

import java.io.IOException;
import java.nio.channels.ByteChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CanonXEED_SX80 extends AbstractProjector implements
		ICanonXEED_SX80 {

	private static final Logger LOGGER = LogManager
			.getLogger(CanonXEED_SX80.class);

	public final static String POWERON2OFF = "on2off";
	public final static String POWEROFF2ON = "off2on";
	public final static String POWERPMM = "pmm";
	public final static String POWERON2PMM = "on2pmm";
	public final static String POWERPMM2ON = "pmm2on";

	public final static String INPUTDRGB = "d-rgb";
	public final static String INPUTHDMI = "hdmi";
	public final static String INPUTARGB1 = "a-rgb1";
	public final static String INPUTARGB2 = "a-rgb2";
	public final static String INPUTCOMP = "comp";
	public final static String INPUTVIDEO = "video";
	public final static String INPUTSVIDEO = "svideo";
	public final static String INPUTUSB = "usb";

	public final static String ASPECTZOOM = "zoom";
	public final static String ASPECTTRUE = "true";
	public final static String ASPECTAUTO = "auto";

	public final static String IMAGEMODESTANDARD = "standard";
	public final static String IMAGEMODEPRESENTATION = "presentation";
	public final static String IMAGEMODESRGB = "srgb";
	public final static String IMAGEMODEMOVIE = "movie";

	public final static String LAMPMODENORMAL = "normal";
	public final static String LAMPMODESILENT = "silent";

	/**
	 * The full aspect list. getApplicableAspect returns it for hdmi, comp and any unrecognised or
	 * null input.
	 */
	public final static String[] aspects = { "4:3",
			"16:9", ASPECTZOOM, ASPECTTRUE, ASPECTAUTO };
	/**
	 * Besides on and off, the list holds transitional states, but getApplicablePower only ever
	 * offers "on" or "off".
	 */
	public final static String[] powers = { "on", "off", POWEROFF2ON,
			POWERON2OFF, POWERON2PMM, POWERPMM, POWERPMM2ON };
	public final static String[] mutes = { "on", "off" };
	public final static String[] inputs = { INPUTDRGB, INPUTHDMI, INPUTARGB1,
			INPUTARGB2, INPUTCOMP, INPUTVIDEO, INPUTSVIDEO, INPUTUSB };
	public final static String[] imageModes = { IMAGEMODESTANDARD,
			IMAGEMODEPRESENTATION, IMAGEMODESRGB, IMAGEMODEMOVIE };
	public final static String[] lampModes = { LAMPMODENORMAL, LAMPMODESILENT };

	/**
	 * Used to encode every command sent through sendMessage.
	 */
	private static Charset defaultEncoding = Charset.forName("UTF-8");


	/**
	 * These protocol keywords are uppercased when sent. They stay lowercase here so they match the
	 * lowercased replies that requestProperty checks with startsWith(property + "=").
	 */
	private final static String POWER = "power";
	private final static String BLANK = "blank";
	private final static String ASPECT = "aspect";
	private final static String INPUT = "input";
	private final static String BRIGHTNESS = "bri";
	private final static String CONTRAST = "cont";
	private final static String SHARPNESS = "sharp";
	private final static String LAMPMODE = "lamp";
	private final static String IMAGE = "image";
	
	/**
	 * These event names are reported by poll and also listed in stateProperties, so they must
	 * match the names used there.
	 */
	public final static String LAMPMODE_STATE = "LampMode";
	public final static String IMAGE_STATE = "ImageMode";

	public CanonXEED_SX80(ByteChannel channel, long pollingPeriode)
			throws IOException {
		super(channel, pollingPeriode);
		stateProperties = new String[] { "Power", "Mute", "Aspect",
				"Input", "Brightness", "Contrast",
				"Sharpness", LAMPMODE_STATE, IMAGE_STATE };
		// Sorts by String.compareTo, so for example "ImageMode" comes before "Input" because 'm' <
		// 'n'.
		Arrays.sort(stateProperties);
	}

	public CanonXEED_SX80(String host, int port, int reconnectTrys,
			long reconnectDelay, long pollingPeriode) throws IOException, ProjectorException {
		super(host, port, reconnectTrys, reconnectDelay, pollingPeriode);
		stateProperties = new String[] { "Power", "Mute", "Aspect",
				"Input", "Brightness", "Contrast",
				"Sharpness", LAMPMODE_STATE, IMAGE_STATE };
		Arrays.sort(stateProperties);
	}

	/**
	 * initialized method must be executed until the connection is established
	 * the first time
	 */
	@Override
	@MethodTimeout(90000L)
	public void waitForInitialization() {
		// The body only delegates, so the override adds nothing but the timeout annotation.
		super.waitForInitialization();
	}

	@Override
	protected Pair<String[], List<Exception>> poll() {
		// Each property query has its own try block, so one failed or unparsable reply is recorded
		// in exception and the remaining queries still run.
		ArrayList<String> event = new ArrayList<>();
		ArrayList<Exception> exception = new ArrayList<>();

		Object temp;
		try {
			temp = requestProperty(POWER);
			// requestProperty already lowercases the value, so the comparison with the cached
			// field is case-consistent. Example: the reply "g:POWER=ON\r" becomes "on".
			if (temp != null && !temp.equals(power)) {
				event.add("Power");
				power = ((String) temp).toLowerCase();
			}
		} catch (IOException e) {
			exception.add(e);
		} catch (ProjectorException e) {
			exception.add(e);
		}

		// This reads power after any update above. A failed query leaves the old value, and any
		// value other than "on" takes the clearing branch.
		if ("on".equals(power)) {
			try {
				temp = requestProperty(ASPECT);
				if (temp != null && !temp.equals(aspect)) {
					event.add("Aspect");
					aspect = ((String) temp).toLowerCase();
				}
			} catch (IOException e) {
				exception.add(e);
			} catch (ProjectorException e) {
				exception.add(e);
			}

			try {
				temp = requestProperty(INPUT);
				if (temp != null && !temp.equals(input)) {
					event.add("Input");
					input = ((String) temp).toLowerCase();
				}
			} catch (IOException e) {
				exception.add(e);
			} catch (ProjectorException e) {
				exception.add(e);
			}

			try {
				temp = requestProperty(BLANK);
				if (temp != null && !temp.equals(mute)) {
					event.add("Mute");
					mute = ((String) temp).toLowerCase();
				}
			} catch (IOException e) {
				exception.add(e);
			} catch (ProjectorException e) {
				exception.add(e);
			}

			try {
				// A null or non-numeric reply makes parseInt throw NumberFormatException, which is
				// caught below. When the cached value is still null, equals is false, so the first
				// successful reading always reports "Brightness".
				temp = new Integer(Integer.parseInt(requestProperty(BRIGHTNESS)));
				if (!temp.equals(brightness)) {
					event.add("Brightness");
					brightness = (Integer) temp;
				}
			} catch (IOException e) {
				exception.add(e);
			} catch (ProjectorException | NumberFormatException e) {
				exception.add(e);
			}
			
			try {
				temp = new Integer(Integer.parseInt(requestProperty(CONTRAST)));
				if (!temp.equals(contrast)) {
					event.add("Contrast");
					contrast = (Integer) temp;
				}
			} catch (IOException e) {
				exception.add(e);
			} catch (ProjectorException | NumberFormatException e) {
				exception.add(e);
			}
			
			try {
				temp = new Integer(Integer.parseInt(requestProperty(SHARPNESS)));
				if (!temp.equals(sharpness)) {
					event.add("Sharpness");
					sharpness = (Integer) temp;
				}
			} catch (IOException e) {
				exception.add(e);
			} catch (ProjectorException | NumberFormatException e) {
				exception.add(e);
			}
			
			try {
				temp = requestProperty(LAMPMODE);
				if (temp != null && !temp.equals(lampMode)) {
					event.add(LAMPMODE_STATE);
					lampMode = ((String) temp).toLowerCase();
				}
			} catch (IOException e) {
				exception.add(e);
			} catch (ProjectorException e) {
				exception.add(e);
			}
			
			try {
				temp = requestProperty(IMAGE);
				if (temp != null && !temp.equals(imageMode)) {
					event.add(IMAGE_STATE);
					imageMode = ((String) temp).toLowerCase();
				}
			} catch (IOException e) {
				exception.add(e);
			} catch (ProjectorException e) {
				exception.add(e);
			}
			
		} else {
			if (aspect != null)
				event.add("Aspect");
			aspect = null;
			if (imageMode != null)
				event.add(IMAGE_STATE);
			imageMode = null;
			if (input != null)
				event.add("Input");
			input = null;
			if (mute != null)
				event.add("Mute");
			mute = null;
			if (lampMode != null)
				event.add(LAMPMODE_STATE);
			lampMode = null;
			if (contrast != null)
				event.add("Contrast");
			contrast = null;
			if (sharpness != null)
				event.add("Sharpness");
			sharpness = null;
			if (brightness != null)
				event.add("Brightness");
			brightness = null;
		}

		// When nothing changed, the names slot is null even if exceptions were collected.
		if (event.size() == 0)
			return new Pair<String[], List<Exception>>(null, exception);

		return new Pair<>(event.toArray(new String[event.size()]),
				exception);
	}

	@Override
	public Tree[] getApplicableFunctions() {
		// Extra commands are added only while power is "on". The numeric setters carry "?" as
		// their value, while lamp and image modes get one entry per listed value.
		ArrayList<Pair<String, Object>> additionalCommands = new ArrayList<Pair<String, Object>>();

		if ("on".equals(power)) {
			additionalCommands.add(new Pair<String, Object>("setBrightness", "?"));
			additionalCommands.add(new Pair<String, Object>("setContrast", "?"));
			additionalCommands.add(new Pair<String, Object>("setSharpness", "?"));
			additionalCommands.add(new Pair<String, Object>("setLampMode", LAMPMODENORMAL));
			additionalCommands.add(new Pair<String, Object>("setLampMode", LAMPMODESILENT));
			additionalCommands.add(new Pair<String, Object>("setImageMode", IMAGEMODEMOVIE));
			additionalCommands.add(new Pair<String, Object>("setImageMode", IMAGEMODESRGB));
			additionalCommands.add(new Pair<String, Object>("setImageMode", IMAGEMODEPRESENTATION));
			additionalCommands.add(new Pair<String, Object>("setImageMode", IMAGEMODESTANDARD));
		}
		
		return addAdditionalFunctions(super.getApplicableFunctions(), 
				additionalCommands);
	}
	
	@Override
	protected String[] getApplicableAspect() {
		// The list depends on the cached input. Example: input "video" gives 4:3, 16:9 and zoom,
		// and "usb" gives only auto. When power is not "on", the list is empty.
		if (!"on".equals(power))
			return new String[] {};

		if (INPUTUSB.equals(input)) {
			return new String[] { ASPECTAUTO };
		} else if (INPUTDRGB.equals(input) || INPUTARGB1.equals(input)
				|| INPUTARGB2.equals(input)) {
			return new String[] { "4:3", "16:9",
					ASPECTTRUE, ASPECTAUTO };
		} else if (INPUTVIDEO.equals(input)) {
			return new String[] { "4:3", "16:9",
					ASPECTZOOM };
		} else if (INPUTSVIDEO.equals(input)) {
			return new String[] { "4:3", "16:9",
					ASPECTZOOM, ASPECTAUTO };
		} else if (INPUTHDMI.equals(input) || INPUTCOMP.equals(input)) {
			return aspects;
		}
		return aspects;
	}

	@Override
	protected String[] getApplicableInput() {
		if ("on".equals(power))
			return inputs;

		return new String[] {};
	}

	@Override
	protected String[] getApplicableMute() {
		if ("on".equals(power))
			return mutes;

		return new String[] {};
	}

	@Override
	protected String[] getApplicablePower() {
		// Only the opposite state is offered. Transitional or unknown power gives an empty list,
		// so no power command is offered while the projector is switching.
		if ("on".equals(power))
			return new String[] { "off" };
		if ("off".equals(power))
			return new String[] { "on" };

		return new String[] {};
	}

	/**
	 * aspect - Aspect 4:3, 16:9, zoom, true, auto.
	 */
	@Override
	public void setAspect(@P(value = "aspect") String aspect)
			throws IOException, ProjectorException {
		// Example: setAspect("16:9") sends "ASPECT=16:9\r".
		sendSetter(ASPECT, aspect, retryDelay);
		startPolling();
	}

	/**
	 * input - Input d-rgb, hdmi, a-rgb1, a-rgb2, comp, video, svideo, usb
	 */
	@Override
	@Attributes("human-invocable=1")
	public void setInput(@P(value = "input") String input)
			throws IOException, ProjectorException {
		// The value is uppercased on the wire; "a-rgb1" is sent as "INPUT=A-RGB1\r".
		sendSetter(INPUT, input, retryDelay);
		startPolling();
	}

	/**
	 * mute - on, off.
	 */
	@Override
	@Attributes("human-invocable=1")
	public void setMute(@P(value = "mute") String mute) throws IOException,
			ProjectorException {
		// Mute uses the projector's "blank" keyword, so setMute("on") sends "BLANK=ON\r".
		sendSetter(BLANK, mute, retryDelay);
		startPolling();
	}

	/**
	 * power - on, off.
	 */
	@Override
	@Attributes("human-invocable=1")
	public void setPower(@P(value = "power") String power)
			throws ProjectorException, IOException {
		String answer;
		for (int i = 0; i < maxRedoTrys; i++) {
			// Power uses a space instead of "=", e.g. "POWER OFF\r". A ProjectorException from
			// analyseAnswer leads to a sleep of retryDelay and another attempt, up to maxRedoTrys
			// attempts.
			answer = sendMessage(
					POWER.toUpperCase() + " " + power.toUpperCase() + "\r",
					defaultEncoding, null);
			try {
				analyseAnswer(answer);
				break;
			} catch (ProjectorException e) {
				if (i == maxRedoTrys)
					throw e;

				try {
					Thread.sleep(retryDelay);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			}
		}
		startPolling();
	}
	
	@Override
	public void setBrightness(@P(value = "brightness") int brightness)
			throws IOException, ProjectorException {
		// Example: brightness 12 is sent as "BRI=12\r".
		sendSetter(BRIGHTNESS, brightness + "", retryDelay);
		startPolling();
	}
	
	@Override
	public void setContrast(@P(value = "contrast") int contrast)
			throws IOException, ProjectorException {
		sendSetter(CONTRAST, contrast + "", retryDelay);
		startPolling();
	}

	@Override
	public void setSharpness(@P(value = "sharp") int sharp) throws IOException, ProjectorException {
		sendSetter(SHARPNESS, sharp + "", retryDelay);
		startPolling();
	}
	
	@Override
	public void setLampMode(@P(value = "mode") String mode) throws IOException, ProjectorException {
		sendSetter(LAMPMODE, mode, retryDelay);
		startPolling();
	}
	
	@Override
	public void setImageMode(@P(value = "mode") String mode) throws IOException, ProjectorException {
		sendSetter(IMAGE, mode, retryDelay);
		startPolling();
	}
	
	/**
	 * A null value means the property has not been read yet or the projector is not on. Only poll
	 * writes these fields.
	 */
	private Integer brightness = null;
	private Integer contrast = null;
	private Integer sharpness = null;
	private String lampMode = null;
	private String imageMode = null;
	
	public Integer getBrightness() {
		return brightness;
	}
	
	public Integer getContrast() {
		return contrast;
	}
	
	public Integer getSharpness() {
		return sharpness;
	}
	
	public String getLampMode() {
		return lampMode;
	}
	
	public String getImageMode() {
		return imageMode;
	}
	
	/**
	 * Uses the same retry loop as setPower, but takes the delay as a parameter and joins property
	 * and value with "=". The loop ends at the first reply that analyseAnswer accepts.
	 */
	private void sendSetter(String property, String value, long delay)
			throws IOException, ProjectorException {
		String answer;
		for (int i = 0; i < maxRedoTrys; i++) {
			answer = sendMessage(property.toUpperCase() + "=" + value.toUpperCase()
					+ "\r", defaultEncoding, null);
			try {
				analyseAnswer(answer);
				break;
			} catch (ProjectorException e) {
				if (i == maxRedoTrys)
					throw e;

				try {
					Thread.sleep(delay);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			}
		}
	}

	/**
	 * Example: "GET BRI\r" answered by "g:BRI=12\r" gives "bri=12" from analyseAnswer and "12"
	 * here. A null from analyseAnswer is logged and retried. A reply naming another property is
	 * retried too. A ProjectorException on the last attempt, including the mismatch thrown here,
	 * is rethrown. The method returns null when every attempt yields null.
	 */
	private String requestProperty(String property) throws IOException,
			ProjectorException {
		String answer;
		for (int i = 0; i < maxRedoTrys; i++) {
			String rawAnswer = sendMessage("GET " + property.toUpperCase() + "\r",
					defaultEncoding, null);
			try {
				answer = analyseAnswer(rawAnswer);

				if (answer == null) {
					LOGGER.warn("Projector answered unknown \"" + rawAnswer + "\" for property " + property);
					continue;
				}
				
				// This check guards against a reply that belongs to a different property.
				if (!answer.startsWith(property + "=")) {
					if (i == maxRedoTrys - 1)
						throw new ProjectorException(
								"no valid answer to projector getter was returned.",
								null, null);
					continue;
				}
				return answer.substring(property.length() + 1);
			} catch (ProjectorException e) {
				if (i == maxRedoTrys - 1)
					throw e;
			}
		}
		return null;
	}

	@Override
	protected byte[] gatherResponse(Map<String, Object> customisationInfo)
			throws IOException {
		// Reads up to 0x0D, the carriage return that ends every command. analyseAnswer relies on
		// that terminator being the last character it drops.
		return gatherResponseUntil(new byte[] { 0x0D });
	}

	@Override
	protected Pair<Boolean, String> isLogicalException(byte[] message,
			byte[] answere, Map<String, Object> customisationInfo) {
		// The whole reply is lowercased before the prefix checks. For example "I:BUSY\r" is
		// flagged as a logical error, and the lowercased text is returned with it.
		String answer = new String(answere);
		answer = answer.toLowerCase();
		if (answer.startsWith("e:") || answer.startsWith("i:busy"))
			return new Pair<Boolean, String>(new Boolean(true), answer);

		return new Pair<Boolean, String>(new Boolean(false), null);
	}

	/**
	 * analyse the projector answer from properties and set calls
	 * 
	 * @param answer
	 *            raw answer of the projector, including its last character
	 * @return answer of properties if answer contain one or null (successful
	 *         set call)
	 */
	private String analyseAnswer(String answer) throws ProjectorException {
		if (answer.startsWith("i:ok"))
			return null;

		else if (answer.startsWith("g:")) {
			// Drops the "g:" prefix and the trailing terminator, then lowercases. Example:
			// "g:INPUT=HDMI\r" gives "input=hdmi".
			return answer.substring(2, answer.length() - 1).toLowerCase();
		}
		// Any other reply also yields null, the same result as "i:ok".
		return null;
	}
	
	
	/**
	 * A manual run connects to port 7001 with 3 reconnect tries, a 5000 reconnect delay and a 5000
	 * polling period. It prints each event and its power value, waits for initialization, then
	 * blocks on System.in.read so polling keeps running until input arrives.
	 */
	public static void main(String[] args) throws Throwable {
		CanonXEED_SX80 canon = new CanonXEED_SX80(
				"projector-host.example", 7001, 3, 5000L, 5000L);
		System.out.println("CREATE");
		canon.addObserver(new Observer<ProjectorEvent>() {

			public void notify(Observable<? extends ProjectorEvent> sender,
					ProjectorEvent event, Filter filter) {
				System.out.println(event);
				System.out.println(event.getPower());
			}

		});
		System.out.println("WFI");
		canon.waitForInitialization();
		System.out.println("INIT");
		System.in.read();
	}
	
	
}
