/*
 * Stand-in for the generic Acer projector that AcerProjector drives over TCP (the lab reached it
 * through a serial-to-TCP server).
 *
 * The driver only writes: every command is a 9-byte frame 05 00 06 00 00 03 00 <code> <group>
 * and no answer is read. The stand-in reads these frames, keeps the state they set (power, mute,
 * input) and prints every state change on stdout; it sends nothing back.
 *
 * Start: java stubs/StandInAcerProjector.java <port>
 */
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class StandInAcerProjector {

	private static final byte[] HEADER = { 0x05, 0x00, 0x06, 0x00, 0x00, 0x03, 0x00 };

	private String power = "off";
	private String mute = "off";
	private String input = "VGA1";

	public static void main(String[] args) throws IOException {
		new StandInAcerProjector().serve(Integer.parseInt(args[0]));
	}

	private void serve(int port) throws IOException {
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		System.out.println("Acer projector stand-in listening on port " + port);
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
			byte[] frame = new byte[9];
			while (true) {
				int got = 0;
				while (got < 9) {
					int r = in.read(frame, got, 9 - got);
					if (r < 0)
						return;
					got += r;
				}
				synchronized (this) {
					apply(frame);
				}
			}
		} catch (IOException e) {
			// connection closed
		}
	}

	private void apply(byte[] frame) {
		for (int i = 0; i < HEADER.length; i++)
			if (frame[i] != HEADER[i]) {
				log("ignored frame with wrong header");
				return;
			}
		int code = ((frame[7] & 0xff) << 8) | (frame[8] & 0xff);
		switch (code) {
		case 0x0400: power = "on"; log("power=" + power); break;
		case 0x0500: power = "off"; log("power=" + power); break;
		case 0xEE13: mute = "on"; log("mute=" + mute); break;
		case 0xEF13: mute = "off"; log("mute=" + mute); break;
		case 0xCD13: input = "VGA1"; log("input=" + input); break;
		case 0xCE13: input = "VGA2"; log("input=" + input); break;
		case 0xCF13: input = "HDMI"; log("input=" + input); break;
		case 0xD013: input = "Video"; log("input=" + input); break;
		case 0xD113: input = "SVideo"; log("input=" + input); break;
		default: log("ignored unknown code " + Integer.toHexString(code));
		}
	}

	private static void log(String text) {
		System.out.println(text);
		System.out.flush();
	}
}
