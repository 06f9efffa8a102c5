/*
 * Drives a projector by sending fixed command byte sequences, either over a host and port or over
 * a given ByteChannel, and never reads anything back. Each setter matches its argument without
 * regard to case and sends the matching sequence. Only when that send returns does it store the
 * value in a local field and fire a ProjectorEvent carrying power, mute, input and "Unavailable"
 * for aspect. Since poll reports nothing, the getters and the getApplicable methods reflect only
 * what this object last sent, starting from UNKNOWN.
 */
package de.milaro.devices.projectors.implementations;

import de.milaro.core.base.annotation.Attributes;
import de.milaro.core.base.annotation.P;
import de.milaro.core.base.type.Pair;
import de.milaro.devices.projectors.AbstractProjector;
import de.milaro.devices.projectors.ProjectorEvent;

import java.io.IOException;
import java.nio.channels.ByteChannel;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class AcerProjector extends AbstractProjector {
	private static byte[] powerOnBytes = { 0x05, 0x00, 0x06, 0x00, 0x00, 0x03, 0x00, 0x04, 0x00 };
	private static byte[] powerOffBytes = { 0x05, 0x00, 0x06, 0x00, 0x00, 0x03, 0x00, 0x05, 0x00 };
	private static byte[] muteBytes = { 0x05, 0x00, 0x06, 0x00, 0x00, 0x03, 0x00, (byte) 0xEE, 0x13 };
	private static byte[] UnmuteBytes = { 0x05, 0x00, 0x06, 0x00, 0x00, 0x03, 0x00, (byte) 0xEF, 0x13 };
	private static byte[] VGA1Bytes = { 0x05, 0x00, 0x06, 0x00, 0x00, 0x03, 0x00, (byte) 0xCD, 0x13 };
	private static byte[] VGA2Bytes = { 0x05, 0x00, 0x06, 0x00, 0x00, 0x03, 0x00, (byte) 0xCE, 0x13 };
	private static byte[] HDMIBytes = { 0x05, 0x00, 0x06, 0x00, 0x00, 0x03, 0x00, (byte) 0xCF, 0x13 };
	private static byte[] VideoBytes = { 0x05, 0x00, 0x06, 0x00, 0x00, 0x03, 0x00, (byte) 0xD0, 0x13 };
	private static byte[] SVideoBytes = { 0x05, 0x00, 0x06, 0x00, 0x00, 0x03, 0x00, (byte) 0xD1, 0x13 };

	public static final String UNKNOWN = "Unknown";

	public static final String INPUT_VGA1 = "VGA1";
	public static final String INPUT_VGA2 = "VGA2";
	public static final String INPUT_HDMI = "HDMI";
	public static final String INPUT_VIDEO = "Video";
	public static final String INPUT_SVIDEO = "SVideo";

	/**
	 * All three start as UNKNOWN and change only after the matching setter's send returns; while
	 * they are UNKNOWN, getApplicablePower and getApplicableMute offer both "on" and "off".
	 */
	private String curPower = UNKNOWN;
	private String curInput = UNKNOWN;
	private String curMute = UNKNOWN;

	/**
	 * Constructor. Connects to device using the given parameters.
	 * 
	 * @param host
	 * @param port
	 * @param reconnectTrys
	 * @param reconnectDelay
	 *            delay in milliseconds
	 * @param pollingPeriode
	 *            polling period in milliseconds
	 * @throws IOException
	 * @throws ProjectorException
	 */
	public AcerProjector(String host, int port, int reconnectTrys, long reconnectDelay, long pollingPeriode)
			throws IOException, ProjectorException {
		super(host, port, reconnectTrys, reconnectDelay, pollingPeriode);
	}

	/**
	 * @param channel
	 *            channel that is used for interaction
	 * @param pollingPeriode
	 *            polling period in milliseconds
	 * @throws IOException
	 */
	public AcerProjector(ByteChannel channel, long pollingPeriode) throws IOException {
		super(channel, pollingPeriode);
	}

	@Override
	@Attributes("human-invocable=1")
	public void setPower(@P("power") String power) throws ProjectorException, IOException {
		// Matching ignores case, and curPower stores the lowercase form, which getApplicablePower
		// compares case-sensitively.
		if ("on".equalsIgnoreCase(power))
			sendMessage(powerOnBytes);
		else if ("off".equalsIgnoreCase(power))
			sendMessage(powerOffBytes);
		else
			throw new ProjectorException("Unknown power-state. Can't change to this input", null, null);
		// This is reached only after sendMessage returns, so if the send throws, curPower keeps
		// its previous value and no event is fired.
		curPower = power.toLowerCase();

		fireEvent(new ProjectorEvent(new String[] { "Power" }, ProjectorEvent.ProjectorEventType.ProjectorEvent, System
				.currentTimeMillis(), curPower, curMute, curInput, "Unavailable"));
	}

	@Override
	@Attributes("human-invocable=1")
	public void setMute(@P("mute") String mute) throws ProjectorException, IOException {
		if ("on".equalsIgnoreCase(mute))
			sendMessage(muteBytes);
		else if ("off".equalsIgnoreCase(mute))
			sendMessage(UnmuteBytes);
		else
			throw new ProjectorException("Unknown mute-state. Can't change to this input", null, null);
		// Lower-casing means setMute("ON") stores "on", which getApplicableMute then matches and
		// answers with only "off".
		curMute = mute.toLowerCase();

		fireEvent(new ProjectorEvent(new String[] { "Mute" }, ProjectorEvent.ProjectorEventType.ProjectorEvent, System
				.currentTimeMillis(), curPower, curMute, curInput, "Unavailable"));
	}

	@Override
	@Attributes("human-invocable=1")
	public void setInput(@P("input") String input) throws ProjectorException, IOException {
		if (INPUT_VGA1.equalsIgnoreCase(input))
			sendMessage(VGA1Bytes);
		else if (INPUT_VGA2.equalsIgnoreCase(input))
			sendMessage(VGA2Bytes);
		else if (INPUT_HDMI.equalsIgnoreCase(input))
			sendMessage(HDMIBytes);
		else if (INPUT_VIDEO.equalsIgnoreCase(input))
			sendMessage(VideoBytes);
		else if (INPUT_SVIDEO.equalsIgnoreCase(input))
			sendMessage(SVideoBytes);
		else
			throw new ProjectorException("Unknown input. Can't change to this input", null, null);
		// Unlike power and mute, the caller's casing is kept, so setInput("hdmi") stores "hdmi"
		// rather than INPUT_HDMI.
		curInput = input;

		fireEvent(new ProjectorEvent(new String[] { "Input" }, ProjectorEvent.ProjectorEventType.ProjectorEvent, System
				.currentTimeMillis(), curPower, curMute, curInput, "Unavailable"));
	}

	@Override
	public void setAspect(@P("aspect") String aspect) throws ProjectorException, IOException {
		// aspect is not supported by this device
	}

	@Override
	public String getPower() {
		return curPower;
	}

	@Override
	public String getMute() {
		return curMute;
	}

	@Override
	public String getInput() {
		return curInput;
	}

	@Override
	public String getAspect() {
		return "Unavailable";
	}

	@Override
	protected Pair<String[], List<Exception>> poll() {
		// No state is read from the device, so every poll reports a null event array, meaning no
		// change, and an empty exception list.
		return new Pair<String[], List<Exception>>(null, new LinkedList<Exception>());
	}

	@Override
	protected Pair<Boolean, String> isLogicalException(byte[] message, byte[] answere,
			Map<String, Object> customisationInfo) {
		// No answers are gathered from the device, so nothing is ever reported as a logical error.
		return new Pair<Boolean, String>(new Boolean(false), "");
	}

	@Override
	protected byte[] gatherResponse(Map<String, Object> customisationInfo) throws IOException {
		// no responses are read from this device
		return new byte[0];
	}

	/**
	 * Offers the opposite of the stored power state. For example, after setPower("On") curPower is
	 * "on", so only "off" is returned; before any successful setPower, both values are returned.
	 */
	@Override
	protected String[] getApplicablePower() {
		if (curPower.equals("on"))
			return new String[] { "off" };
		else if (curPower.equals("off"))
			return new String[] { "on" };
		else
			return new String[] { "on", "off" };
	}

	@Override
	protected String[] getApplicableMute() {
		if (curMute.equals("on"))
			return new String[] { "off" };
		else if (curMute.equals("off"))
			return new String[] { "on" };
		else
			return new String[] { "on", "off" };
	}

	@Override
	protected String[] getApplicableAspect() {
		return new String[] {};
	}

	@Override
	protected String[] getApplicableInput() {
		// The same five inputs are always returned in this fixed order, whatever the current input
		// or power state.
		LinkedList<String> applicableIinputs = new LinkedList<String>();
		applicableIinputs.add(INPUT_VGA1);
		applicableIinputs.add(INPUT_VGA2);
		applicableIinputs.add(INPUT_HDMI);
		applicableIinputs.add(INPUT_SVIDEO);
		applicableIinputs.add(INPUT_VIDEO);
		return applicableIinputs.toArray(new String[applicableIinputs.size()]);
	}
}
