/*
 * Stand-in for an InFocus projector reached over TCP (the lab reached it through a
 * serial-to-TCP server).
 *
 * Speaks the text protocol that InFocusProjector sends, one command per line ended by LF:
 * "(FFFn)" sets function FFF (PWR power, BLK mute, SRC source, DKH/DKV keystone) to n and is
 * not answered; "(FFF?)" is answered with "(min-max,value)"; an unknown function or a value out
 * of range is answered with "?". The state is kept in memory and every change is printed on
 * stdout.
 *
 * Start: java stubs/StandInInFocusProjector.java <port>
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

public class StandInInFocusProjector {

	private final Map<String, int[]> ranges = new HashMap<String, int[]>();
	private final Map<String, Integer> values = new HashMap<String, Integer>();

	public static void main(String[] args) throws IOException {
		new StandInInFocusProjector().serve(Integer.parseInt(args[0]));
	}

	private StandInInFocusProjector() {
		define("PWR", 0, 1, 0);
		define("BLK", 0, 1, 0);
		define("SRC", 0, 9, 1);
		define("DKH", -40, 40, 0);
		define("DKV", -40, 40, 0);
	}

	private void define(String function, int min, int max, int value) {
		ranges.put(function, new int[] { min, max });
		values.put(function, value);
	}

	private void serve(int port) throws IOException {
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		System.out.println("InFocus projector stand-in listening on port " + port);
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
				if (reply != null) {
					out.write((reply + "\n").getBytes(StandardCharsets.UTF_8));
					out.flush();
				}
			}
		} catch (IOException e) {
			// connection closed
		}
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != '\n') {
			if (c < 0)
				return null;
			b.write(c);
		}
		return new String(b.toByteArray(), StandardCharsets.UTF_8);
	}

	private String answer(String command) {
		if (!command.startsWith("(") || !command.endsWith(")") || command.length() < 6)
			return "?";
		String function = command.substring(1, 4);
		String argument = command.substring(4, command.length() - 1);
		int[] range = ranges.get(function);
		if (range == null)
			return "?";
		if (argument.equals("?"))
			return "(" + range[0] + "-" + range[1] + "," + values.get(function) + ")";
		int value;
		try {
			value = Integer.parseInt(argument);
		} catch (NumberFormatException e) {
			return "?";
		}
		if (value < range[0] || value > range[1])
			return "?";
		values.put(function, value);
		System.out.println(function.toLowerCase() + "=" + value);
		System.out.flush();
		return null;
	}
}
