/*
 * Stand-in for a Canon XEED SX80 projector reached over TCP (the lab reached it through a
 * serial-to-TCP server).
 *
 * Speaks the text protocol that CanonXEED_SX80 sends, one command per line ended by CR:
 * "GET X" is answered with "g:X=V", "X=V" and "POWER ON"/"POWER OFF" with "i:OK", and anything
 * else with "e:...". The projector state is kept in memory and changed by the set commands.
 * Every state change is printed on stdout.
 *
 * Start: java stubs/StandInCanonProjector.java <port>
 * (the CanonXEED_SX80 main program connects to projector-host.example:7001)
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as the projector over a loopback TCP port, handling each connection on its own thread
 * against one shared, lock-guarded state. That state lives only in memory, so every start begins
 * from the fixed values set in the constructor. Unlike a real projector, the switch to POWER ON
 * takes effect at once. BRI, CONT and SHARP accept any integer without a range limit.
 */
public class StandInCanonProjector {

	private static final List<String> INPUTS = Arrays.asList("D-RGB", "HDMI", "A-RGB1", "A-RGB2", "COMP", "VIDEO", "SVIDEO", "USB");
	private static final List<String> ASPECTS = Arrays.asList("4:3", "16:9", "ZOOM", "TRUE", "AUTO");
	private static final List<String> LAMPS = Arrays.asList("NORMAL", "SILENT");
	private static final List<String> IMAGES = Arrays.asList("STANDARD", "PRESENTATION", "SRGB", "MOVIE");
	private static final List<String> ONOFF = Arrays.asList("ON", "OFF");

	private final Map<String, String> state = new LinkedHashMap<String, String>();

	public static void main(String[] args) throws IOException {
		new StandInCanonProjector().serve(Integer.parseInt(args[0]));
	}

	private StandInCanonProjector() {
		state.put("POWER", "OFF");
		state.put("BLANK", "OFF");
		state.put("ASPECT", "4:3");
		state.put("INPUT", "A-RGB1");
		state.put("BRI", "0");
		state.put("CONT", "0");
		state.put("SHARP", "0");
		state.put("LAMP", "NORMAL");
		state.put("IMAGE", "STANDARD");
	}

	private void serve(int port) throws IOException {
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		System.out.println("Canon projector stand-in listening on port " + port);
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
				out.write((reply + "\r").getBytes(StandardCharsets.UTF_8));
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
		return new String(b.toByteArray(), StandardCharsets.UTF_8);
	}

	private String answer(String command) {
		String upper = command.toUpperCase();
		if (upper.startsWith("GET ")) {
			String property = upper.substring(4).trim();
			if (!state.containsKey(property))
				return "e:0002 unknown property " + property;
			return "g:" + property + "=" + state.get(property);
		}
		if (upper.startsWith("POWER ")) {
			String value = upper.substring(6).trim();
			if (!ONOFF.contains(value))
				return "e:0003 invalid value " + value;
			return set("POWER", value);
		}
		int eq = upper.indexOf('=');
		if (eq < 0)
			return "e:0001 unknown command " + command;
		String property = upper.substring(0, eq).trim();
		String value = upper.substring(eq + 1).trim();
		if (!state.containsKey(property) || property.equals("POWER"))
			return "e:0002 unknown property " + property;
		if (!"ON".equals(state.get("POWER")))
			return "e:0004 not possible in standby";
		boolean valid;
		switch (property) {
		case "BLANK": valid = ONOFF.contains(value); break;
		case "ASPECT": valid = ASPECTS.contains(value); break;
		case "INPUT": valid = INPUTS.contains(value); break;
		case "LAMP": valid = LAMPS.contains(value); break;
		case "IMAGE": valid = IMAGES.contains(value); break;
		default: valid = value.matches("-?\\d+"); break;
		}
		if (!valid)
			return "e:0003 invalid value " + value;
		return set(property, value);
	}

	private String set(String property, String value) {
		state.put(property, value);
		System.out.println(property.toLowerCase() + "=" + value.toLowerCase());
		System.out.flush();
		return "i:OK";
	}
}
