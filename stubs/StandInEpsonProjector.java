/*
 * Stand-in for an Epson EMP-82 projector reached over TCP (the lab reached it through a
 * serial-to-TCP server).
 *
 * Speaks the ESC/VP21-style text protocol that EpsonEMP_82 sends, one command per line ended by
 * CR: "CMD?" is answered with "CMD=V" CR ":", "CMD V" with ":", and a command the projector
 * cannot run with "ERR" CR ":". INC, DEC and INIT change the numeric settings. The projector
 * state is kept in memory; while the power is off only PWR is accepted. Every state change is
 * printed on stdout.
 *
 * Start: java stubs/StandInEpsonProjector.java <port>
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as the projector over a loopback TCP port, handling each connection on its own thread
 * against one shared, lock-guarded state. Every start begins from the fixed constructor values.
 * The lamp count starts at a fixed 420 hours and adds only whole hours powered since this process
 * began. KEY is only logged and changes nothing. A plain number for a numeric setting is stored as
 * given, even above 255, and only INC and DEC clamp to 0..255.
 */
public class StandInEpsonProjector {

	private static final Map<String, List<String>> ALLOWED = new HashMap<String, List<String>>();
	static {
		ALLOWED.put("SOURCE", Arrays.asList("10", "11", "14", "20", "21", "24", "40", "41", "42"));
		ALLOWED.put("MUTE", Arrays.asList("ON", "OFF"));
		ALLOWED.put("MSEL", Arrays.asList("00", "01", "02"));
		ALLOWED.put("AUTOKEYSTONE", Arrays.asList("ON", "OFF"));
		ALLOWED.put("ASPECT", Arrays.asList("10", "20"));
		ALLOWED.put("CMODE", Arrays.asList("01", "04", "05", "06", "08", "11", "14"));
		ALLOWED.put("LUMINANCE", Arrays.asList("00", "01"));
		ALLOWED.put("FREEZE", Arrays.asList("ON", "OFF"));
		ALLOWED.put("HREVERSE", Arrays.asList("ON", "OFF"));
		ALLOWED.put("VREVERSE", Arrays.asList("ON", "OFF"));
	}
	private static final List<String> NUMERIC = Arrays.asList("VOL", "BRIGHT", "CONTRAST", "TINT", "VKEYSTONE");

	private final Map<String, String> state = new LinkedHashMap<String, String>();
	private long lampHours = 420;
	private long poweredSince;

	public static void main(String[] args) throws IOException {
		new StandInEpsonProjector().serve(Integer.parseInt(args[0]));
	}

	private StandInEpsonProjector() {
		state.put("PWR", "00");
		state.put("SOURCE", "10");
		state.put("MUTE", "OFF");
		state.put("MSEL", "00");
		state.put("AUTOKEYSTONE", "ON");
		state.put("ASPECT", "10");
		state.put("CMODE", "04");
		state.put("LUMINANCE", "00");
		state.put("FREEZE", "OFF");
		state.put("HREVERSE", "OFF");
		state.put("VREVERSE", "OFF");
		for (String n : NUMERIC)
			state.put(n, "128");
	}

	private void serve(int port) throws IOException {
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		System.out.println("Epson projector stand-in listening on port " + port);
		System.out.flush();
		while (true) {
			final Socket socket = server.accept();
			Thread t = new Thread(() -> handle(socket));
			t.setDaemon(true);
			t.start();
		}
	}

	private void handle(Socket socket) {
		try (Socket s = socket) {
			InputStream in = s.getInputStream();
			OutputStream out = s.getOutputStream();
			String line;
			while ((line = readLine(in)) != null) {
				String reply;
				synchronized (this) {
					reply = answer(line.trim());
				}
				out.write(reply.getBytes(StandardCharsets.US_ASCII));
				out.flush();
			}
		} catch (IOException e) {
			// connection closed
		}
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != '\r') {
			if (c < 0)
				return null;
			b.write(c);
		}
		return new String(b.toByteArray(), StandardCharsets.US_ASCII);
	}

	private boolean on() {
		return "01".equals(state.get("PWR"));
	}

	private String answer(String command) {
		if (command.endsWith("?")) {
			String property = command.substring(0, command.length() - 1).trim();
			if (property.equals("LAMP"))
				return "LAMP=" + (lampHours + (on() ? (System.currentTimeMillis() - poweredSince) / 3600000 : 0)) + "\r:";
			if (!state.containsKey(property) || (!on() && !property.equals("PWR")))
				return "ERR\r:";
			return property + "=" + state.get(property) + "\r:";
		}
		int space = command.indexOf(' ');
		if (space < 0)
			return "ERR\r:";
		String property = command.substring(0, space);
		String value = command.substring(space + 1).trim();
		if (property.equals("PWR")) {
			if (value.equals("ON")) {
				if (!on())
					poweredSince = System.currentTimeMillis();
				return set("PWR", "01");
			}
			if (value.equals("OFF"))
				return set("PWR", "00");
			return "ERR\r:";
		}
		if (!on())
			return "ERR\r:";
		if (property.equals("KEY")) {
			System.out.println("key=" + value);
			System.out.flush();
			return ":";
		}
		if (NUMERIC.contains(property)) {
			int v = Integer.parseInt(state.get(property));
			if (value.equals("INC"))
				v = Math.min(255, v + 1);
			else if (value.equals("DEC"))
				v = Math.max(0, v - 1);
			else if (value.equals("INIT"))
				v = 128;
			else if (value.matches("\\d+"))
				v = Integer.parseInt(value);
			else
				return "ERR\r:";
			return set(property, Integer.toString(v));
		}
		List<String> allowed = ALLOWED.get(property);
		if (allowed == null || !allowed.contains(value))
			return "ERR\r:";
		return set(property, value);
	}

	private String set(String property, String value) {
		state.put(property, value);
		System.out.println(property.toLowerCase() + "=" + value);
		System.out.flush();
		return ":";
	}
}
