/*
 * Stand-in for an Acer P5403 projector reached over TCP (the lab reached it through a
 * serial-to-TCP server).
 *
 * Speaks the text protocol that AcerP5403 sends, one command per line ended by CR: the IR
 * commands "* 0 IR nnn" are answered with "*000" (done) or "*001" (invalid command), the lamp
 * query "* 0 Lamp ?" with "*000" and then "Lamp 1" or "Lamp 0". The state (lamp, input, aspect,
 * mute) is kept in memory; while the lamp is off only power on and off are accepted. Every state change
 * is printed on stdout.
 *
 * Start: java stubs/StandInAcerP5403Projector.java <port>
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class StandInAcerP5403Projector {

	private static final Map<String, String> INPUTS = new HashMap<String, String>();
	static {
		INPUTS.put("015", "d-sub1");
		INPUTS.put("017", "d-sub2");
		INPUTS.put("018", "s-video");
		INPUTS.put("050", "hdmi");
		INPUTS.put("019", "composite-video");
		INPUTS.put("020", "component-video");
	}

	private boolean lamp = false;
	private boolean mute = false;
	private String input = "d-sub1";
	private String aspect = "4:3";

	public static void main(String[] args) throws IOException {
		new StandInAcerP5403Projector().serve(Integer.parseInt(args[0]));
	}

	private void serve(int port) throws IOException {
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		System.out.println("Acer P5403 projector stand-in listening on port " + port);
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
				out.write(reply.getBytes(StandardCharsets.UTF_8));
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

	private static void log(String text) {
		System.out.println(text);
		System.out.flush();
	}

	private String answer(String command) {
		if (command.equals("* 0 Lamp ?"))
			return "*000\rLamp " + (lamp ? "1" : "0") + "\r";
		if (!command.startsWith("* 0 IR "))
			return "*001\r";
		String code = command.substring(7).trim();
		if (code.equals("001")) {
			lamp = true;
			log("power=on");
			return "*000\r";
		}
		if (code.equals("002")) {
			lamp = false;
			log("power=off");
			return "*000\r";
		}
		if (!lamp)
			return "*001\r";
		if (code.equals("014")) {
			log("resync");
		} else if (code.equals("030")) {
			mute = !mute;
			log("mute=" + (mute ? "on" : "off"));
		} else if (code.equals("021") || code.equals("022")) {
			aspect = code.equals("021") ? "16:9" : "4:3";
			log("aspect=" + aspect);
		} else if (INPUTS.containsKey(code)) {
			input = INPUTS.get(code);
			log("input=" + input);
		} else {
			return "*001\r";
		}
		return "*000\r";
	}
}
