/*
 * Stand-in for an Extron MVX matrix switcher (MVX VGA A, MVX 44/48/84/88 VGA) reached over TCP
 * with Extron's SIS text commands, as sent and parsed by de.milaro.devices.extron.ExtronImpl,
 * ExtronMVX_VGA_AImpl and ExtronMVX_VGA_44_48_84_88Impl.
 *
 * It keeps the video and audio ties, video and audio mutes, input gains, output volumes and
 * levels, video delays, input/output/preset names, 32 presets (ties and names) and the lock mode,
 * and answers the driver's queries from them. Commands arrive unterminated ("1*2&"), escape
 * commands as ESC ... CR. Each answer goes to the connection that sent the command, followed by
 * CR LF. A change is also reported to every other connection, as the front panel messages of the
 * real unit are; lines typed on standard input are run as front panel commands (a line starting
 * with "ESC " is an escape command) and their answers go to all connections.
 *
 * Start: java stubs/ExtronSwitcher.java <port> [inputs outputs [temperatureF]]
 * (defaults: 16 inputs, 16 outputs, 95.0 F). It listens on 127.0.0.1 only.
 */

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExtronSwitcher {

	static final int PRESETS = 32;
	static final String FIRMWARE = "1.00";
	static final String COMMAND_CHARS = "&$!BZGg,.XQISV#";

	final int inputs, outputs;
	final double temperatureF;
	// index 0 of each tie array is unused; outputs are numbered from 1
	final int[][] presetVideo, presetAudio; // [0] is the current tie state
	final String[] presetNames = new String[PRESETS + 1];
	final String[] inputNames, outputNames;
	final boolean[] videoMute, audioMute;
	final int[] inputGain, outputVolume, outputLevel, videoDelay;
	int lockMode = 0;

	final List<Connection> connections = new CopyOnWriteArrayList<>();

	ExtronSwitcher(int inputs, int outputs, double temperatureF) {
		this.inputs = inputs;
		this.outputs = outputs;
		this.temperatureF = temperatureF;
		presetVideo = new int[PRESETS + 1][outputs + 1];
		presetAudio = new int[PRESETS + 1][outputs + 1];
		for (int p = 1; p <= PRESETS; p++)
			presetNames[p] = "[unassigned]";
		inputNames = new String[inputs + 1];
		for (int i = 1; i <= inputs; i++)
			inputNames[i] = "Input " + i;
		outputNames = new String[outputs + 1];
		for (int o = 1; o <= outputs; o++)
			outputNames[o] = "Output " + o;
		videoMute = new boolean[outputs + 1];
		audioMute = new boolean[outputs + 1];
		inputGain = new int[inputs + 1];
		outputVolume = new int[outputs + 1];
		java.util.Arrays.fill(outputVolume, 64);
		outputLevel = new int[outputs + 1];
		videoDelay = new int[outputs + 1];
	}

	/** The answer to one command and whether it changed the state (then others are told). */
	static final class Reply {
		final String text;
		final boolean change;

		Reply(String text, boolean change) {
			this.text = text;
			this.change = change;
		}
	}

	static Reply answer(String text) {
		return new Reply(text, false);
	}

	static Reply changed(String text) {
		return new Reply(text, true);
	}

	static String two(int n) {
		return String.format("%02d", n);
	}

	static String signed(int n) {
		return (n < 0 ? "-" : "+") + two(Math.abs(n));
	}

	static String typeName(char c) {
		return c == '&' ? "RGB" : c == '$' ? "Aud" : "All";
	}

	boolean validInput(int i) {
		return i >= 0 && i <= inputs;
	}

	boolean validOutput(int o) {
		return o >= 1 && o <= outputs;
	}

	/** ties input to output (0 = all outputs) in the given tie table for type &, $ or ! */
	void tie(int preset, int input, int output, char type) {
		for (int o = 1; o <= outputs; o++) {
			if (output != 0 && o != output)
				continue;
			if (type != '$')
				presetVideo[preset][o] = input;
			if (type != '&')
				presetAudio[preset][o] = input;
		}
	}

	static int[] numbers(String args) {
		if (args.isEmpty())
			return new int[0];
		String[] parts = args.split("\\*", -1);
		int[] ret = new int[parts.length];
		for (int i = 0; i < parts.length; i++)
			ret[i] = Integer.parseInt(parts[i]);
		return ret;
	}

	/** runs one plain command: its arguments followed by the command character */
	synchronized Reply command(String cmd) {
		char c = cmd.charAt(cmd.length() - 1);
		String args = cmd.substring(0, cmd.length() - 1);
		try {
			switch (c) {
			case '&':
			case '$':
			case '!': {
				if (!args.contains("*")) {
					// "5&": which input is tied to output 5
					int o = Integer.parseInt(args);
					if (!validOutput(o) || c == '!')
						return answer(c == '!' ? "E10" : "E12");
					return answer(two(c == '&' ? presetVideo[0][o] : presetAudio[0][o]));
				}
				int[] n = numbers(args.endsWith("*") ? args.substring(0, args.length() - 1) : args);
				if (!validInput(n[0]))
					return answer("E01");
				if (args.endsWith("*")) {
					tie(0, n[0], 0, c);
					return changed("In" + two(n[0]) + " " + typeName(c));
				}
				if (!validOutput(n[1]))
					return answer("E12");
				tie(0, n[0], n[1], c);
				return changed("Out" + two(n[1]) + " In" + two(n[0]) + " " + typeName(c));
			}
			case 'B':
			case 'Z': {
				boolean[] mute = c == 'B' ? videoMute : audioMute;
				String name = c == 'B' ? "Vmt" : "Amt";
				if (args.endsWith("*")) {
					// "1*B": all outputs
					int v = Integer.parseInt(args.substring(0, args.length() - 1));
					if (v != 0 && v != 1)
						return answer("E13");
					for (int o = 1; o <= outputs; o++)
						mute[o] = v == 1;
					return changed(name + v);
				}
				int[] n = numbers(args);
				if (!validOutput(n[0]))
					return answer("E12");
				if (n.length == 1)
					return answer(mute[n[0]] ? "1" : "0");
				if (n[1] != 0 && n[1] != 1)
					return answer("E13");
				mute[n[0]] = n[1] == 1;
				return changed(name + two(n[0]) + "*" + n[1]);
			}
			case 'G':
			case 'g': {
				// "3G" query, "3*5G" set +5, "3*5g" set -5, "3+G" and "3-G" step
				int in;
				if (args.endsWith("+") || args.endsWith("-")) {
					in = Integer.parseInt(args.substring(0, args.length() - 1));
					if (in < 1 || in > inputs)
						return answer("E01");
					int g = inputGain[in] + (args.endsWith("+") ? 1 : -1);
					if (g < -18 || g > 24)
						return answer("E13");
					inputGain[in] = g;
				} else {
					int[] n = numbers(args);
					in = n[0];
					if (in < 1 || in > inputs)
						return answer("E01");
					if (n.length == 1 && c == 'G')
						return answer(signed(inputGain[in]));
					if (n.length != 2)
						return answer("E10");
					int g = c == 'g' ? -n[1] : n[1];
					if (g < -18 || g > 24)
						return answer("E13");
					inputGain[in] = g;
				}
				return changed("In" + two(in) + " Aud" + signed(inputGain[in]));
			}
			case 'V': {
				// "3V" query, "3*31V" set, "3+V" and "3-V" step; steps 0 to 64
				int out;
				if (args.endsWith("+") || args.endsWith("-")) {
					out = Integer.parseInt(args.substring(0, args.length() - 1));
					if (!validOutput(out))
						return answer("E12");
					int v = outputVolume[out] + (args.endsWith("+") ? 1 : -1);
					if (v < 0 || v > 64)
						return answer("E13");
					outputVolume[out] = v;
				} else {
					int[] n = numbers(args);
					out = n[0];
					if (!validOutput(out))
						return answer("E12");
					if (n.length == 1)
						return answer(two(outputVolume[out]));
					if (n[1] < 0 || n[1] > 64)
						return answer("E13");
					outputVolume[out] = n[1];
				}
				return changed("Out" + two(out) + " Vol" + two(outputVolume[out]));
			}
			case '#': {
				// "3*1*40#" sets the audio output level of output 3, "3*40#" reads it
				int[] n = numbers(args);
				if (n[n.length - 1] != 40)
					return answer("E10");
				if (!validOutput(n[0]))
					return answer("E12");
				if (n.length == 2)
					return answer(String.valueOf(outputLevel[n[0]]));
				if (n[1] != 0 && n[1] != 1)
					return answer("E13");
				outputLevel[n[0]] = n[1];
				return changed("Out" + two(n[0]) + " Lvl" + n[1]);
			}
			case ',':
			case '.': {
				int p = Integer.parseInt(args);
				if (p < 1 || p > PRESETS)
					return answer("E11");
				if (c == ',') {
					presetVideo[p] = presetVideo[0].clone();
					presetAudio[p] = presetAudio[0].clone();
					return changed("Spr" + two(p));
				}
				presetVideo[0] = presetVideo[p].clone();
				presetAudio[0] = presetAudio[p].clone();
				return changed("Rpr" + two(p));
			}
			case 'X': {
				if (args.isEmpty())
					return answer(String.valueOf(lockMode));
				int m = Integer.parseInt(args);
				if (m < 0 || m > 2)
					return answer("E13");
				lockMode = m;
				return changed("Exe" + m);
			}
			case 'Q':
				return args.isEmpty() ? answer(FIRMWARE) : answer("E10");
			case 'I':
				return args.isEmpty() ? answer("V" + two(inputs) + "X" + two(outputs) + " A" + two(inputs) + "X"
						+ two(outputs)) : answer("E10");
			case 'S':
				return args.isEmpty() ? answer(String.format(Locale.US, "%05.1f", temperatureF)) : answer("E10");
			default:
				return answer("E10");
			}
		} catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
			return answer("E10");
		}
	}

	static final Pattern NAME = Pattern.compile("(\\d+)(?:,(.*))?N([IOG])");
	static final Pattern PRESET_TIES = Pattern.compile("(\\d+)(?:\\*1\\*([12]))?VC");
	static final Pattern PRESET_WRITE = Pattern.compile("[+*](\\d+)P(.*)");
	static final Pattern PRESET_TIE = Pattern.compile("(\\d+)\\*(\\d*)([&$!])");
	static final Pattern DELAY = Pattern.compile("(\\d+)(?:\\*(\\d+))?D");

	/** runs one escape command (the text between ESC and CR) */
	synchronized Reply escape(String cmd) {
		try {
			Matcher m;
			if (cmd.equals("ZZ")) {
				java.util.Arrays.fill(videoMute, false);
				java.util.Arrays.fill(audioMute, false);
				return changed("Zpz");
			}
			if (cmd.equals("ZG")) {
				for (int p = 1; p <= PRESETS; p++) {
					presetVideo[p] = new int[outputs + 1];
					presetAudio[p] = new int[outputs + 1];
					presetNames[p] = "[unassigned]";
				}
				return changed("Zpg");
			}
			if (cmd.equals("ZD")) {
				java.util.Arrays.fill(videoDelay, 0);
				return changed("Zpd");
			}
			if (cmd.equals("VM")) {
				StringBuilder sb = new StringBuilder();
				for (int o = 1; o <= outputs; o++)
					sb.append((videoMute[o] ? 1 : 0) + (audioMute[o] ? 2 : 0));
				return answer(sb.toString());
			}
			if ((m = NAME.matcher(cmd)).matches()) {
				int n = Integer.parseInt(m.group(1));
				String[] names = m.group(3).equals("I") ? inputNames : m.group(3).equals("O") ? outputNames : presetNames;
				if (n < 1 || n >= names.length)
					return answer(m.group(3).equals("I") ? "E01" : m.group(3).equals("O") ? "E12" : "E11");
				if (m.group(2) == null)
					return answer(names[n]);
				names[n] = m.group(2);
				return changed("Nm" + m.group(3).toLowerCase() + two(n) + "," + names[n]);
			}
			if ((m = PRESET_TIES.matcher(cmd)).matches()) {
				int p = Integer.parseInt(m.group(1));
				if (p < 0 || p > PRESETS)
					return answer("E11");
				if (m.group(2) != null)
					return answer(ties(m.group(2).equals("2") ? presetAudio[p] : presetVideo[p]));
				return answer(ties(presetVideo[p]) + " Vid " + ties(presetAudio[p]) + " Aud");
			}
			if ((m = PRESET_WRITE.matcher(cmd)).matches()) {
				int p = Integer.parseInt(m.group(1));
				if (p < 1 || p > PRESETS)
					return answer("E11");
				Matcher t = PRESET_TIE.matcher(m.group(2));
				int end = 0;
				List<int[]> ties = new ArrayList<>();
				while (t.find() && t.start() == end) {
					int in = Integer.parseInt(t.group(1));
					int out = t.group(2).isEmpty() ? 0 : Integer.parseInt(t.group(2));
					if (!validInput(in))
						return answer("E01");
					if (out != 0 && !validOutput(out))
						return answer("E12");
					ties.add(new int[] { in, out, t.group(3).charAt(0) });
					end = t.end();
				}
				if (end != m.group(2).length())
					return answer("E10");
				for (int[] tie : ties)
					tie(p, tie[0], tie[1], (char) tie[2]);
				return changed("Spr" + two(p));
			}
			if ((m = DELAY.matcher(cmd)).matches()) {
				int o = Integer.parseInt(m.group(1));
				if (!validOutput(o))
					return answer("E12");
				if (m.group(2) == null)
					return answer(String.valueOf(videoDelay[o]));
				int d = Integer.parseInt(m.group(2));
				if (d > 10)
					return answer("E13");
				videoDelay[o] = d;
				return changed("Out" + two(o) + " Dly" + two(d));
			}
			return answer("E10");
		} catch (NumberFormatException e) {
			return answer("E10");
		}
	}

	String ties(int[] tie) {
		StringBuilder sb = new StringBuilder();
		for (int o = 1; o <= outputs; o++)
			sb.append(o > 1 ? " " : "").append(two(tie[o]));
		return sb.toString();
	}

	/** sends the reply to the sender and, for a change, to all other connections */
	void deliver(Reply r, Connection from) {
		for (Connection c : connections)
			if (c == from || r.change)
				c.send(r.text);
	}

	/** splits a byte stream into commands; shared by the connections and standard input */
	final class Parser {
		final StringBuilder sb = new StringBuilder();
		boolean escape = false;

		/** returns the reply when c completed a command, else null */
		Reply feed(char c) {
			if (c == 0x1b) {
				sb.setLength(0);
				escape = true;
				return null;
			}
			if (escape) {
				if (c == '\r') {
					escape = false;
					String cmd = sb.toString();
					sb.setLength(0);
					return escape(cmd);
				}
				sb.append(c);
				return null;
			}
			if (c == '\r' || c == '\n' || c == ' ')
				return null;
			sb.append(c);
			if (COMMAND_CHARS.indexOf(c) >= 0) {
				String cmd = sb.toString();
				sb.setLength(0);
				return command(cmd);
			}
			if (!Character.isDigit(c) && c != '*' && c != '+' && c != '-') {
				sb.setLength(0);
				return answer("E10");
			}
			return null;
		}
	}

	final class Connection implements Runnable {
		final Socket socket;
		final OutputStream out;

		Connection(Socket socket) throws IOException {
			this.socket = socket;
			this.out = socket.getOutputStream();
		}

		synchronized void send(String line) {
			try {
				out.write((line + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
				out.flush();
			} catch (IOException e) {
				close();
			}
		}

		void close() {
			connections.remove(this);
			try {
				socket.close();
			} catch (IOException e) {
			}
		}

		@Override
		public void run() {
			Parser parser = new Parser();
			try (InputStream in = socket.getInputStream()) {
				int b;
				while ((b = in.read()) != -1) {
					Reply r = parser.feed((char) b);
					if (r != null)
						deliver(r, this);
				}
			} catch (IOException e) {
				// connection gone
			} finally {
				close();
			}
		}
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 1) {
			System.err.println("usage: java stubs/ExtronSwitcher.java <port> [inputs outputs [temperatureF]]");
			System.exit(2);
		}
		int port = Integer.parseInt(args[0]);
		int inputs = args.length > 2 ? Integer.parseInt(args[1]) : 16;
		int outputs = args.length > 2 ? Integer.parseInt(args[2]) : 16;
		double temp = args.length > 3 ? Double.parseDouble(args[3]) : 95.0;
		ExtronSwitcher sw = new ExtronSwitcher(inputs, outputs, temp);
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		System.out.println("Extron stand-in (" + inputs + "x" + outputs + ") listening on 127.0.0.1:" + port);
		System.out.flush();

		Thread panel = new Thread(() -> {
			// standard input acts as the front panel; its answers go to every connection
			try (BufferedReader r = new BufferedReader(new InputStreamReader(System.in))) {
				String line;
				while ((line = r.readLine()) != null) {
					Parser parser = sw.new Parser();
					String text = line.startsWith("ESC ") ? "\u001b" + line.substring(4) + "\r" : line;
					for (char c : text.toCharArray()) {
						Reply reply = parser.feed(c);
						if (reply != null) {
							System.out.println(reply.text);
							sw.deliver(new Reply(reply.text, true), null);
						}
					}
				}
			} catch (IOException e) {
			}
		}, "front panel");
		panel.setDaemon(true);
		panel.start();

		while (true) {
			Socket s = server.accept();
			Connection c = sw.new Connection(s);
			sw.connections.add(c);
			Thread t = new Thread(c, "connection " + s.getRemoteSocketAddress());
			t.setDaemon(true);
			t.start();
		}
	}
}
