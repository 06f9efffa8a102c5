/*
 * Sends this model's commands through the inherited sendMessageToExtron and checks each reply.
 * Most commands are built as a text template whose first and last space are overwritten with ESC
 * and CR bytes, while a few go as plain strings. Replies are matched either by regular expression
 * or exactly, and a mismatch becomes an ExtronException. Numeric replies are parsed with the
 * inherited toInt and getSpaceSeparatedNumbers.
 */
package de.milaro.devices.extron;

import de.milaro.core.base.annotation.P;
import de.milaro.core.base.util.Toolbox;

import java.util.Map;
import java.util.regex.Pattern;

public class ExtronMVX_VGA_44_48_84_88Impl extends ExtronImpl implements ExtronMVX_VGA_44_48_84_88 {

	public ExtronMVX_VGA_44_48_84_88Impl(String host, int port) {
		super(host, port);
	}

	@Override
	public void setVideoDelay(@P("port") int port, @P("secs") double secs) throws ExtronException {
		// Delay is clamped to 0 to 5 seconds and sent in half-second steps: 2.3 s rounds 4.6 to 5,
		// giving the command <port>*5D.
		if (secs < 0.0) secs = 0.0;
		if (secs > 5.0) secs = 5.0;
		long val = Math.round(secs * 2.0);
		byte[] data = Toolbox.toUTF8Bytes(" " + port + "*" + val + "D ");
		// A space is one byte in UTF-8, so index 0 and the last index are exactly the two
		// placeholder spaces.
		data[0] = 0x1b;
		data[data.length - 1] = 0x0d;
		String response = sendMessageToExtron(data);
		// Pattern.matches treats each 0* as zero or more zeros, so padded replies such as Out03
		// Dly05 match as well as Out3 Dly5.
		String expectedResponse = "Out0*" + port + " Dly0*" + val;
		if (Pattern.matches(expectedResponse, response) == false) {
			throw new ExtronException("unexpected answer (expected: " + expectedResponse + ", got: " + response + ")");
		}
	}

	@Override
	public double getVideoDelay(@P("port")int port) throws ExtronException {
		byte[] data = Toolbox.toUTF8Bytes(" " + port + "D ");
		data[0] = 0x1b;
		data[data.length - 1] = 0x0d;
		String response = sendMessageToExtron(data);
		// The reply holds the delay in half-second steps, so a reply of 5 becomes 2.5 seconds.
		return toInt(response) / 2.0;
	}

	@Override
	public void resetVideoDelays() throws ExtronException {
		byte[] data = Toolbox.toUTF8Bytes(" ZD ");
		data[0] = 0x1b;
		data[data.length - 1] = 0x0d;
		String response = sendMessageToExtron(data);
		String expectedResponse = "Zpd";
		if (response.equals(expectedResponse) == false) {
			throw new ExtronException("unexpected answer (expected: " + expectedResponse + ", got: " + response + ")");
		}
	}

	@Override
	public void setAudioOutputLevel(@P("output")int output, @P("level") int level) throws ExtronException {
		// Only 0 and 1 are accepted; any other level fails before a message is sent.
		if (level != 0 && level != 1) {
			throw new IllegalArgumentException("audio output level has to be either 0 or 1");
		}
		String response = sendMessageToExtron(output + "*" + level + "*40#");
		String expectedResponse = "Out0*" + output + " Lvl0*" + level;
		if (Pattern.matches(expectedResponse, response) == false) {
			throw new ExtronException("unexpected answer (expected: " + expectedResponse + ", got: " + response + ")");
		}
	}

	@Override
	public int getAudioOutputLevel(@P("output")int output) throws ExtronException {
		String response = sendMessageToExtron(output + "*40#");
		return toInt(response);
	}

	@Override
	public int[] getPresetTies(@P("preset") int preset, @P("type") PortType type) throws ExtronException {
		if (type == PortType.BOTH) {
			throw new IllegalArgumentException("port type == BOTH");
		}
		byte[] data = Toolbox.toUTF8Bytes(" " + preset + "VC ");
		data[0] = 0x1b;
		data[data.length - 1] = 0x0d;
		String response = sendMessageToExtron(data);
		// For AUDIO only the text after the first "Vid " marker is parsed; for VIDEO the whole
		// reply goes to getSpaceSeparatedNumbers.
		if (type == PortType.AUDIO) {
			if (response.contains("Vid ") == false) {
				throw new ExtronException("Extron preset ties return string \"" + response + "\" does not contain \"Vid \" as expected");
			}
			response = response.substring(response.indexOf("Vid ") + 4);
		}
		//else --> response stays the same!
		return getSpaceSeparatedNumbers(response);
	}

	@Override
	public void savePreset(final int preset, final Map<Integer, Integer> videoBinds, final Map<Integer, Integer> audioBinds) throws ExtronException {
		// Preset 3 with video {2=1} and empty audio builds " *3P1*2& ", sent as ESC *3P1*2& CR;
		// with both maps empty only ESC *3P CR is sent.
		String temp = " *" + preset + "P";
		for (Map.Entry<Integer, Integer> e : videoBinds.entrySet()) {
			temp += e.getValue().intValue() + "*" + e.getKey().intValue() + "&";
		}
		for (Map.Entry<Integer, Integer> e : audioBinds.entrySet()) {
			temp += e.getValue().intValue() + "*" + e.getKey().intValue() + "$";
		}
		temp += " ";
		byte[] data = Toolbox.toUTF8Bytes(temp);
		data[0] = 0x1b;
		data[data.length - 1] = 0x0d;
		
		String response = sendMessageToExtron(data, "Spr0*" + preset);
		String expectedResponse = "Spr0*" + preset;
		if (Pattern.matches(expectedResponse, response) == false) {
			throw new ExtronException("unexpected answer (expected: " + expectedResponse + ", got: " + response + ")");
		}
	}
}
