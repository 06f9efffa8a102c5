/*
 * Drives this model by building plain or ESC/CR-framed commands, sending them through the
 * inherited sendMessageToExtron and checking replies against regular expressions, throwing
 * ExtronException on a mismatch. Volume travels as a fraction that fromVolume and toVolume turn
 * into device steps and back, and generateEvent adds OutputVolumeChanged events for incoming
 * volume reports. Input and output names are read once into per-list caches under their own locks;
 * setInputName and setOutputName patch an already-filled cache after the device confirms.
 */
package de.milaro.devices.extron;

import de.milaro.core.base.annotation.P;
import de.milaro.core.base.util.Toolbox;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

public class ExtronMVX_VGA_AImpl extends ExtronImpl implements ExtronMVX_VGA_A {

	public ExtronMVX_VGA_AImpl(final String host, final int port) {
		super(host, port);
	}
	
	/**
	 * Maps a 0..1 fraction to device steps by (v*100 - 4) / 1.5 rounded half up and floored at 0:
	 * 0.5 gives 30.67 + 0.5, cast to 31, and 1.0 gives 64.
	 */
	private int fromVolume(double volume) {
		return Math.max((int)((volume * 100.0 - 4.0) / 1.5 + 0.5), 0);
	}
	
	/**
	 * Inverse of fromVolume, except step 0 maps to 0.0 instead of 0.04; step 31 gives (46.5 + 4) /
	 * 100 = 0.505.
	 */
	private double toVolume(int data) {
		if (data == 0) return 0.0;
		return (data * 1.5 + 4.0) / 100.0;
	}

	@Override
	public void setAudioOutputVolume(@P("output")int output, @P("outputVolume") double outputVolume) throws ExtronException {
		double volume = outputVolume;
		if (volume < 0.0) {
			volume = 0.0;
		}
		if (volume > 1.0) {
			volume = 1.0;
		}
		int data = fromVolume(volume);
		// Volume 0.5 sends <output>*31V and expects Out0*<output> Vol0*31; the 0* parts also
		// accept zero-padded numbers.
		String response = sendMessageToExtron(output + "*" + data + "V", "Out0*" + output + " Vol");
		String expectedResponse = "Out0*" + output + " Vol0*" + data;
		if (Pattern.matches(expectedResponse, response) == false) {
			throw new ExtronException("unexpected answer (expected: " + expectedResponse + ", got: " + response + ")");	
		}
	}

	@Override
	public void incrementAudioOutputVolume(@P("output") int output) throws ExtronException {
		String response = sendMessageToExtron(output + "+V", "Out0*" + output + " Vol");
		// Any number after Vol is accepted, since the new step is not known in advance.
		String expectedResponse = "Out0*" + output + " Vol[0-9]*";
		if (Pattern.matches(expectedResponse, response) == false) {
			throw new ExtronException("unexpected answer (expected: " + expectedResponse + ", got: " + response + ")");
		}
	}

	@Override
	public void decrementAudioOutputVolume(@P("output") int output) throws ExtronException {
		String response = sendMessageToExtron(output + "-V", "Out0*" + output + " Vol");
		String expectedResponse = "Out0*" + output + " Vol[0-9]*";
		if (Pattern.matches(expectedResponse, response) == false) {
			throw new ExtronException("unexpected answer (expected: " + expectedResponse + ", got: " + response + ")");
		}
	}

	@Override
	public double getAudioOutputVolume(@P("output") int output)
			throws ExtronException {
		String response = sendMessageToExtron(output + "V");
		return toVolume(toInt(response));
	}
	
	@Override
	public void setPresetName(@P("preset") int preset, @P("name") String name) throws ExtronException {
		// The name is inserted as given between the comma and NG, with no escaping.
		byte[] data = Toolbox.toUTF8Bytes(" " + preset + "," + name + "NG ");
		data[0] = 0x1b;
		data[data.length - 1] = 0x0d;
		
		String response = sendMessageToExtron(data);
		String expectedResponse = "Nmg0*" + preset + ",.*";
		if (Pattern.matches(expectedResponse, response) == false) {
			throw new ExtronException("unexpected answer (expected: " + expectedResponse + ", got: " + response + ")");
		}
	}

	@Override
	public String getPresetName(@P("preset") int preset) throws ExtronException {
		byte[] data = Toolbox.toUTF8Bytes(" " + preset + "NG ");
		data[0] = 0x1b;
		data[data.length - 1] = 0x0d;
		
		String response = sendMessageToExtron(data);
		return response;
	}

	@Override
	public void setInputName(@P("input") int input, @P("name") String name) throws ExtronException {
		byte[] data = Toolbox.toUTF8Bytes(" " + input + "," + name + "NI ");
		data[0] = 0x1b;
		data[data.length - 1] = 0x0d;
		
		String response = sendMessageToExtron(data);
		String expectedResponse = "Nmi0*" + input + ",.*";
		if (Pattern.matches(expectedResponse, response) == false) {
			throw new ExtronException("unexpected answer (expected: " + expectedResponse + ", got: " + response + ")");
		}
		
		// Patches the cache filled by getInputNames, only when it exists and is long enough for
		// this input.
		synchronized(inputNameMutex) {
			if (inputNames != null && inputNames.length >= input) {
				inputNames[input-1] = name;
			}
		}
	}

	@Override
	public String getInputName(@P("input") int input) throws ExtronException {
		byte[] data = Toolbox.toUTF8Bytes(" " + input + "NI ");
		data[0] = 0x1b;
		data[data.length - 1] = 0x0d;
		
		String response = sendMessageToExtron(data);
		return response;
	}

	@Override
	public void setOutputName(@P("output") int output, @P("name") String name) throws ExtronException {
		byte[] data = Toolbox.toUTF8Bytes(" " + output + "," + name + "NO ");
		data[0] = 0x1b;
		data[data.length - 1] = 0x0d;
		
		String response = sendMessageToExtron(data);
		String expectedResponse = "Nmo0*" + output + ",.*";
		if (Pattern.matches(expectedResponse, response) == false) {
			throw new ExtronException("unexpected answer (expected: " + expectedResponse + ", got: " + response + ")");
		}
		synchronized(outputNameMutex) {
			if (outputNames != null && outputNames.length >= output) {
				outputNames[output-1] = name;
			}
		}
	}

	@Override
	public String getOutputName(@P("output") int output) throws ExtronException {
		byte[] data = Toolbox.toUTF8Bytes(" " + output + "NO ");
		data[0] = 0x1b;
		data[data.length - 1] = 0x0d;
		
		String response = sendMessageToExtron(data);
		return response;
	}

	@Override
	public double getDeviceTemperature() throws ExtronException {
		String response = sendMessageToExtron("S");
		// Only the last space-separated token of the status reply is read and parsed with the US
		// number format; 77 becomes (77 - 32) * 5 / 9 = 25.
		response = response.substring(response.lastIndexOf(" ") + 1);
		NumberFormat nf = NumberFormat.getInstance(Locale.US);
		try {
			// device reports Fahrenheit, converted to Celsius
			return (nf.parse(response).doubleValue() - 32.0) * 5.0 / 9.0;
		} catch (ParseException e) {
			throw new ExtronException("temperature \"" + response + "\" has invalid format", e);
		}
	}

	
	@Override
	protected void generateEvent(String line) {
		// The base class handles its own events first. A line Out2 Vol31 splits into Out2 and
		// Vol31, giving port 2 and volume toVolume(31) = 0.505, with no port type.
		super.generateEvent(line);
		String[] chunks = line.split("\\s");
		if (line.startsWith("Out") && chunks.length > 1 && chunks[1].startsWith("Vol")) {
			queueEvent(new ExtronEvent(ExtronEvent.Type.OutputVolumeChanged, toInt(chunks[0].substring(3)), new Double(toVolume(toInt(chunks[1].substring(3)))), null));
		}
	}

	@Override
	public int[] getPresetTies(@P("preset") int preset, @P("portType")PortType type) throws ExtronException {
		if (type == PortType.BOTH) {
			throw new IllegalArgumentException("port type == BOTH");
		}
		// Preset 4 with AUDIO sends 4*1*2VC framed with ESC and CR; VIDEO uses 1 in place of 2.
		byte[] data = Toolbox.toUTF8Bytes(" " + preset + "*1*" + (type == PortType.AUDIO ? 2 : 1) + "VC ");
		data[0] = 0x1b;
		data[data.length - 1] = 0x0d;
		String response = sendMessageToExtron(data);
		
		return getSpaceSeparatedNumbers(response);
	}

	@Override
	public void savePreset(@P("preset") final int preset, @P("videoBinds") final Map<Integer, Integer> videoBinds, @P("audioBinds") final Map<Integer, Integer> audioBinds) throws ExtronException {
		// Same encoding as in ExtronMVX_VGA_44_48_84_88Impl except that the prefix is + rather
		// than *: preset 3 with video {2=1} sends ESC +3P1*2& CR.
		String temp = " +" + preset + "P";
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
	
	
	/**
	 * Null until the first getInputNames or getOutputNames call; each list is guarded by its own
	 * mutex, so input and output lookups do not block each other.
	 */
	private String[] inputNames, outputNames;
	private Object inputNameMutex = new Object(), outputNameMutex = new Object();
	
	@Override
	public String[] getInputNames() throws ExtronException {
		synchronized(inputNameMutex) {
			if (inputNames == null) {
				// The count is read from the VIDEO inputs, and names are fetched by 1-based input
				// number into 0-based slots. The cached array itself is returned, so later
				// setInputName calls show through in it.
				int numberOfInputs = this.getNumberOfInputs(PortType.VIDEO);
				inputNames = new String[numberOfInputs];
				for (int i=1; i<=numberOfInputs; i++) {
					inputNames[i-1] = getInputName(i);
				}
			}
			return inputNames;
		}
	}

	@Override
	public String[] getOutputNames() throws ExtronException {
		synchronized(outputNameMutex) {
			if (outputNames == null) {
				// Same lazy fill as getInputNames, counting VIDEO outputs.
				int numberOfOutputs = this.getNumberOfOutputs(PortType.VIDEO);
				outputNames = new String[numberOfOutputs];
				for (int i=1; i<=numberOfOutputs; i++) {
					outputNames[i-1] = getOutputName(i);
				}
			}
			return outputNames;
		}
	}

}
