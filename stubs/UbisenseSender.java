/*
 * Stand-in for the Ubisense receiver PC, which sends the lab's tag sightings as UDP datagrams to
 * UbisenseAdapter(port). It reads commands from standard input (or from the arguments after
 * "--", separated by ";") and sends one datagram per command, in the layout UbisenseAdapter parses:
 * magic 0xE298, a 2-byte type code, then the payload (big-endian).
 *
 *   java stubs/UbisenseSender.java PORT [HOST]          (HOST defaults to 127.0.0.1)
 *   location TAG X Y Z [ERROR]   location message; TAG like 001-002-003-004
 *   button TAG ORANGE BLUE       button message (ORANGE/BLUE: true|false)
 *   calibration                  calibration message (carries no tag)
 *   sleep MS                     pause between datagrams
 *
 * Example: printf 'location 001-002-003-004 1.5 2.0 0.9\n' | java stubs/UbisenseSender.java 23610
 */
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UbisenseSender {

	private static final int MAGIC_0 = 0xE298;
	private static final int LOCATION = 0x026A;
	private static final int BUTTON = 0x00BD;
	private static final int CALIBRATION = 0x02CD;

	private static int slot = 0;

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		InetAddress host = InetAddress.getByName(args.length > 1 && !args[1].equals("--") ? args[1] : "127.0.0.1");
		List<String> commands = new ArrayList<>();
		int dashes = Arrays.asList(args).indexOf("--");
		if (dashes >= 0) {
			for (String c : String.join(" ", Arrays.copyOfRange(args, dashes + 1, args.length)).split(";")) {
				commands.add(c);
			}
		}
		try (DatagramSocket socket = new DatagramSocket()) {
			if (dashes >= 0) {
				for (String c : commands) {
					run(c, socket, host, port);
				}
			} else {
				BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
				String line;
				while ((line = in.readLine()) != null) {
					run(line, socket, host, port);
				}
			}
		}
	}

	private static void run(String command, DatagramSocket socket, InetAddress host, int port)
			throws IOException, InterruptedException {
		String[] w = command.trim().split("\\s+");
		if (w[0].isEmpty()) {
			return;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(MAGIC_0);
		switch (w[0]) {
		case "location":
			out.writeShort(LOCATION);
			out.writeInt(0); // top 4 bytes of the tag id
			writeTag(out, w[1]);
			out.writeInt(1); // flags: bit 0 = valid location
			out.writeFloat(Float.parseFloat(w[2]));
			out.writeFloat(Float.parseFloat(w[3]));
			out.writeFloat(Float.parseFloat(w[4]));
			out.writeFloat(1.0f); // gdop
			out.writeFloat(w.length > 5 ? Float.parseFloat(w[5]) : 0.1f);
			out.writeInt(slot++);
			out.writeInt(4); // slot interval
			out.writeInt(0); // slot delay
			out.writeInt(1); // cell
			break;
		case "button":
			out.writeShort(BUTTON);
			writeTag(out, w[1]);
			out.writeInt(slot++);
			out.writeBoolean(Boolean.parseBoolean(w[2]));
			out.writeBoolean(Boolean.parseBoolean(w[3]));
			break;
		case "calibration":
			out.writeShort(CALIBRATION);
			break;
		case "sleep":
			Thread.sleep(Long.parseLong(w[1]));
			return;
		default:
			System.err.println("unknown command: " + command);
			return;
		}
		byte[] data = bytes.toByteArray();
		socket.send(new DatagramPacket(data, data.length, host, port));
		System.out.println("sent " + command.trim());
	}

	private static void writeTag(DataOutputStream out, String tag) throws IOException {
		for (String part : tag.split("-")) {
			out.writeByte(Integer.parseInt(part));
		}
	}
}
