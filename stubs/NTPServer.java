/*
 * Stand-in for the lab's time server (timeserver.example, outside the project): a plain SNTP
 * server on loopback whose clock runs a given number of milliseconds ahead of this machine's.
 * It answers each client request (mode 3) with a server reply (mode 4) carrying the client's
 * transmit time as originate time and its own clock as receive and transmit time.
 *
 * Start: java stubs/NTPServer.java <port> [offset ms]   (NTPSync's client asks port 123)
 */
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;

public class NTPServer {
	/** seconds from 1900 (NTP's era) to 1970 */
	private static final long SECONDS_1900_TO_1970 = 2208988800L;

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		long ahead = args.length > 1 ? Long.parseLong(args[1]) : 0;
		try (DatagramSocket socket = new DatagramSocket(port, InetAddress.getLoopbackAddress())) {
			System.out.println("NTP stand-in on " + port + ", " + ahead + " ms ahead");
			byte[] buffer = new byte[48];
			while (true) {
				DatagramPacket request = new DatagramPacket(buffer, buffer.length);
				socket.receive(request);
				if (request.getLength() < 48 || (buffer[0] & 7) != 3)
					continue;
				long received = System.currentTimeMillis() + ahead;
				ByteBuffer reply = ByteBuffer.allocate(48);
				reply.put((byte) (buffer[0] & 0x38 | 4)).put((byte) 1).put(buffer[2]).put((byte) -20);
				reply.putInt(0).putInt(0).put("LOCL".getBytes());
				reply.putLong(ntpTime(received));
				reply.put(buffer, 40, 8);
				reply.putLong(ntpTime(received));
				reply.putLong(ntpTime(System.currentTimeMillis() + ahead));
				socket.send(new DatagramPacket(reply.array(), 48, request.getSocketAddress()));
			}
		}
	}

	/** the 64-bit NTP timestamp of a Java time: seconds since 1900 and their binary fraction */
	private static long ntpTime(long millis) {
		long seconds = millis / 1000 + SECONDS_1900_TO_1970;
		return seconds << 32 | (millis % 1000 << 32) / 1000;
	}
}
