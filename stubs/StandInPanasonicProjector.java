/*
 * Stand-in for a Panasonic PT-AX100E projector reached over TCP (the lab reached it through a
 * serial-to-TCP server).
 *
 * Speaks the framed text protocol that PanasonicPT_AX100E sends: every message is STX (0x02),
 * the command, ETX (0x03). Queries (QPW, QSH, QIN, QPM, QFZ, QOT) are answered with the value,
 * commands (PON, POF, OSH, IIS:x, VPM:x, OFZ:x, OOT:x, VS1, OST, the menu keys) with an echo of
 * the command, and anything the projector cannot run with ER401. The state is kept in memory;
 * while the power is off only PON and QPW are accepted. Every state change is printed on stdout.
 *
 * Start: java stubs/StandInPanasonicProjector.java <port>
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
import java.util.List;

public class StandInPanasonicProjector {

	private static final List<String> INPUTS = Arrays.asList("VID", "RG1", "SVD", "YUV", "HDM");
	private static final List<String> PICTURES = Arrays.asList("NAT", "NOR", "DYN", "CN1", "CN2", "CN3", "VID");
	private static final List<String> ASPECTS = Arrays.asList("4:3", "16:9");
	private static final List<String> MENU = Arrays.asList("OCU", "OCD", "OCL", "OCR", "OEN", "OBK");

	private boolean power = false;
	private boolean mute = false;
	private String input = "RG1";
	private String picture = "NOR";
	private String freeze = "0";
	private String shutdown = "0";
	private int aspect = 0;

	public static void main(String[] args) throws IOException {
		new StandInPanasonicProjector().serve(Integer.parseInt(args[0]));
	}

	private void serve(int port) throws IOException {
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		System.out.println("Panasonic projector stand-in listening on port " + port);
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
			String message;
			while ((message = readFrame(in)) != null) {
				String reply;
				synchronized (this) {
					reply = answer(message);
				}
				out.write(0x02);
				out.write(reply.getBytes(StandardCharsets.UTF_8));
				out.write(0x03);
				out.flush();
			}
		} catch (IOException e) {
			// connection closed
		}
	}

	private static String readFrame(InputStream in) throws IOException {
		int c;
		while ((c = in.read()) != 0x02)
			if (c < 0)
				return null;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		while ((c = in.read()) != 0x03) {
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

	private String answer(String m) {
		if (m.equals("QPW"))
			return power ? "001" : "000";
		if (m.equals("PON")) {
			power = true;
			log("power=on");
			return m;
		}
		if (!power)
			return "ER401";
		switch (m) {
		case "POF":
			power = false;
			log("power=off");
			return m;
		case "QSH": return mute ? "1" : "0";
		case "QIN": return input;
		case "QPM": return picture;
		case "QFZ": return freeze;
		case "QOT": return shutdown;
		case "OSH":
			mute = !mute;
			log("mute=" + (mute ? "on" : "off"));
			return m;
		case "VS1":
			aspect = (aspect + 1) % ASPECTS.size();
			log("aspect=" + ASPECTS.get(aspect));
			return m;
		case "OST":
			picture = "NOR";
			freeze = "0";
			shutdown = "0";
			log("reset");
			return m;
		}
		if (MENU.contains(m)) {
			log("menu=" + m);
			return m;
		}
		String value = m.length() > 4 ? m.substring(4) : "";
		if (m.startsWith("IIS:") && INPUTS.contains(value)) {
			input = value;
			log("input=" + value);
			return m;
		}
		if (m.startsWith("VPM:") && PICTURES.contains(value)) {
			picture = value;
			log("picture=" + value);
			return m;
		}
		if (m.startsWith("OFZ:") && (value.equals("0") || value.equals("1"))) {
			freeze = value;
			log("freeze=" + value);
			return m;
		}
		if (m.startsWith("OOT:") && value.matches("[0-7]")) {
			shutdown = value;
			log("shutdown=" + value);
			return m;
		}
		return "ER401";
	}
}
