/*
 * Stand-in for an NEC projector (LT245, MT1065 and the other models GenericNECProjector drives)
 * reached over TCP, as the lab reached its serial projectors through a serial-to-TCP server.
 *
 * Speaks the binary NEC control frames: ID1 ID2 P.ID M.ID LEN DATA... CKS, where CKS is the low
 * byte of the sum of all bytes before it. A good reply starts with ID1+0x20 and ID2, an error
 * reply with ID1+0xA0 and ID2 (LEN 2, two error bytes). The reply data follow the layout that
 * GenericNECProjector.poll() decodes. The projector state is kept in memory, changed by the set
 * commands and reported by the requests; in standby the picture adjustments are refused.
 * Every state change is printed on stdout.
 *
 * Start: java stubs/StandInNECProjector.java <port>
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class StandInNECProjector {

	private static final byte PROJECTOR_ID = 0x00;
	private static final byte MODEL_CODE = 0x0A;

	// state
	private boolean power = false;
	private long poweredSince = 0;
	private long powerOffAt = -10000;
	private long lampSeconds = 1234 * 3600L;
	private long projectorSeconds = 2000 * 3600L;
	private byte signal1 = 0x01, signal2 = 0x01; // rgb
	private boolean pictureMute = false, soundMute = false, onScreenMute = false;
	private boolean freeze = false, eco = false;
	private final Map<Integer, Short> gains = new HashMap<Integer, Short>();
	private final Map<Integer, Byte> commonSettings = new HashMap<Integer, Byte>();
	private final String modelName = "LT245";
	private final String projectorName = "Lab projector";

	public static void main(String[] args) throws IOException {
		new StandInNECProjector().serve(Integer.parseInt(args[0]));
	}

	private StandInNECProjector() {
		resetGains();
	}

	private void resetGains() {
		gains.clear();
		gains.put(key(0x00, 0xff, 0x00), (short) 50); // brightness
		gains.put(key(0x01, 0xff, 0x00), (short) 50); // contrast
		gains.put(key(0x02, 0xff, 0x00), (short) 50); // color
		gains.put(key(0x03, 0xff, 0x00), (short) 50); // hue
		gains.put(key(0x04, 0xff, 0x00), (short) 10); // sharpness
		gains.put(key(0x05, 0x00, 0x00), (short) 20); // volume
		gains.put(key(0x05, 0x01, 0x00), (short) 0); // bass
		gains.put(key(0x05, 0x02, 0x00), (short) 0); // treble
		gains.put(key(0x05, 0x03, 0x00), (short) 0); // balance
		gains.put(key(0x15, 0x00, 0x00), (short) 0); // horizontal keystone
		gains.put(key(0x15, 0x01, 0x00), (short) 0); // vertical keystone
		gains.put(key(0x18, 0x00, 0x00), (short) 1); // aspect 4:3
		gains.put(key(0x1d, 0xff, 0x00), (short) 0); // vertical detail off
		gains.put(key(0x25, 0xff, 0x00), (short) 0); // VD delay
		gains.put(key(0x25, 0x00, 0x00), (short) 0); // VD delay adjustment
		gains.put(key(0x25, 0x01, 0x00), (short) 0); // VD delay field invert
		gains.put(key(0x25, 0x02, 0x00), (short) 0); // VD delay offset
		gains.put(key(0x33, 0x00, 0x00), (short) 1); // clamp timing
		gains.put(key(0x33, 0x01, 0x00), (short) 0); // clamp timing adjust
	}

	private static int key(int a, int b, int c) {
		return ((a & 0xff) << 16) | ((b & 0xff) << 8) | (c & 0xff);
	}

	private void serve(int port) throws IOException {
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		System.out.println("NEC projector stand-in listening on port " + port);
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
			while (true) {
				byte[] header = readFully(in, 5);
				if (header == null)
					return;
				byte[] rest = readFully(in, (header[4] & 0xff) + 1);
				if (rest == null)
					return;
				byte[] frame = new byte[5 + rest.length];
				System.arraycopy(header, 0, frame, 0, 5);
				System.arraycopy(rest, 0, frame, 5, rest.length);
				byte[] reply;
				synchronized (this) {
					reply = answer(frame);
				}
				out.write(reply);
				out.flush();
			}
		} catch (IOException e) {
			// connection closed
		}
	}

	private static byte[] readFully(InputStream in, int n) throws IOException {
		byte[] b = new byte[n];
		int got = 0;
		while (got < n) {
			int r = in.read(b, got, n - got);
			if (r < 0)
				return null;
			got += r;
		}
		return b;
	}

	private static byte checksum(byte[] b, int length) {
		int sum = 0;
		for (int i = 0; i < length; i++)
			sum += b[i];
		return (byte) sum;
	}

	private static byte[] reply(byte[] frame, int... data) {
		byte[] r = new byte[6 + data.length];
		r[0] = (byte) (frame[0] + 0x20);
		r[1] = frame[1];
		r[2] = PROJECTOR_ID;
		r[3] = MODEL_CODE;
		r[4] = (byte) data.length;
		for (int i = 0; i < data.length; i++)
			r[5 + i] = (byte) data[i];
		r[r.length - 1] = checksum(r, r.length - 1);
		return r;
	}

	private static byte[] error(byte[] frame, int err1, int err2) {
		byte[] r = new byte[] { (byte) (frame[0] + 0xA0), frame[1], PROJECTOR_ID, MODEL_CODE, 0x02, (byte) err1, (byte) err2, 0 };
		r[7] = checksum(r, 7);
		return r;
	}

	private static void put32(int[] data, int index, long value) {
		for (int i = 0; i < 4; i++)
			data[index + i] = (int) ((value >> (8 * i)) & 0xff);
	}

	private static void putText(int[] data, int index, String text) {
		byte[] b = text.getBytes(StandardCharsets.US_ASCII);
		for (int i = 0; i < b.length; i++)
			data[index + i] = b[i];
	}

	private boolean cooling() {
		return !power && System.currentTimeMillis() - powerOffAt < 3000;
	}

	private long lampSecondsNow() {
		return lampSeconds + (power ? (System.currentTimeMillis() - poweredSince) / 1000 : 0);
	}

	private static void log(String text) {
		System.out.println(text);
		System.out.flush();
	}

	private byte[] answer(byte[] frame) {
		int n = frame.length;
		if (frame[n - 1] != checksum(frame, n - 1))
			return error(frame, 0x00, 0x01);
		int id1 = frame[0] & 0xff, id2 = frame[1] & 0xff;
		int len = frame[4] & 0xff;
		int d1 = len > 0 ? frame[5] & 0xff : -1;
		int d2 = len > 1 ? frame[6] & 0xff : -1;
		switch ((id1 << 8) | id2) {
		case 0x0200: // power on
			if (!power) {
				power = true;
				poweredSince = System.currentTimeMillis();
			}
			log("power=on");
			return reply(frame);
		case 0x0201: // power off
			if (power) {
				lampSeconds = lampSecondsNow();
				power = false;
				powerOffAt = System.currentTimeMillis();
			}
			log("power=off");
			return reply(frame);
		case 0x0210:
		case 0x0211: // picture mute
			pictureMute = id2 == 0x10;
			log("mute=" + (pictureMute ? "on" : "off"));
			return reply(frame);
		case 0x0214:
		case 0x0215: // on-screen mute
			onScreenMute = id2 == 0x14;
			log("onScreenMute=" + onScreenMute);
			return reply(frame);
		case 0x0203: { // input switch: DATA01 0x01, DATA02 terminal
			int[] pair = terminal(d2);
			if (pair == null)
				return reply(frame, 0xff);
			signal1 = (byte) pair[0];
			signal2 = (byte) pair[1];
			log("input=" + Integer.toHexString(d2));
			return reply(frame, 0x00);
		}
		case 0x020F: // key code
			log("key=" + Integer.toHexString(d1));
			return reply(frame, 0x00);
		case 0x0198: // freeze
			if (d1 != 0x01 && d1 != 0x02)
				return reply(frame, 0x01);
			freeze = d1 == 0x01;
			log("freeze=" + freeze);
			return reply(frame, 0x00);
		case 0x0310: { // adjust: three selector bytes, value low, value high
			if (!power)
				return error(frame, 0x02, 0x0D);
			int k = key(frame[5], frame[6], frame[7]);
			if (!gains.containsKey(k))
				return error(frame, 0x01, 0x00);
			short value = (short) ((frame[8] & 0xff) | ((frame[9] & 0xff) << 8));
			gains.put(k, value);
			log("adjust " + Integer.toHexString(k) + "=" + value);
			return reply(frame, 0x00, 0x00);
		}
		case 0x0304: { // gain parameter request: three selector bytes
			if (!power)
				return error(frame, 0x02, 0x0D);
			Short value = gains.get(key(frame[5], frame[6], frame[7]));
			int[] data = new int[13];
			if (value != null) {
				data[0] = 0x01;
				data[1] = 0xff; data[2] = 0x00; // upper limit 255
				data[3] = 0x00; data[4] = 0x00; // lower limit 0
				data[5] = 0x32; data[6] = 0x00; // default 50
				data[7] = value & 0xff;
				data[8] = (value >> 8) & 0xff;
			}
			return reply(frame, data);
		}
		case 0x0333: // factory default
			resetGains();
			log("factoryDefault=" + d1);
			return reply(frame, 0x00);
		case 0x03B1: // common set: item, value
			commonSettings.put(d1, (byte) d2);
			if (d1 == 0x07)
				eco = d2 == 0x01;
			log("commonSet " + Integer.toHexString(d1) + "=" + d2);
			return reply(frame, 0x00, 0x00);
		case 0x03B0: // lamp mode request
			return reply(frame, d1, (d1 == 0x07 && eco) ? 0x01 : 0x00);
		case 0x00C0: { // common data
			int[] data = new int[128];
			data[3] = power ? 0x01 : 0x00;
			data[4] = cooling() ? 0x01 : 0x00;
			data[6] = 0x00;
			data[8] = signal1;
			data[9] = signal2;
			data[10] = 0x02; // PAL
			int h = power ? 4836 : 0, v = power ? 6000 : 0;
			data[11] = h & 0xff; data[12] = h >> 8;
			data[13] = v & 0xff; data[14] = v >> 8;
			data[28] = pictureMute ? 1 : 0;
			data[29] = soundMute ? 1 : 0;
			data[30] = onScreenMute ? 1 : 0;
			data[31] = 0;
			data[32] = power ? 1 : 0;
			data[35] = 0x02; // cross hatch
			data[36] = 0x07; // red, green, blue
			putText(data, 64, "Lab");
			return reply(frame, data);
		}
		case 0x00BF: { // projector information
			int[] data = new int[16];
			data[0] = power ? 0x04 : (cooling() ? 0x05 : 0x00);
			data[1] = power ? 0x00 : 0x01;
			data[2] = signal1;
			data[3] = signal2;
			data[4] = 0x02;
			data[5] = pictureMute ? 1 : 0;
			data[6] = soundMute ? 1 : 0;
			data[7] = onScreenMute ? 1 : 0;
			data[8] = freeze ? 0x01 : 0x02;
			return reply(frame, data);
		}
		case 0x0085: { // model name
			int[] data = new int[32];
			putText(data, 0, modelName);
			return reply(frame, data);
		}
		case 0x038A: { // information
			int[] data = new int[98];
			putText(data, 0, projectorName);
			put32(data, 82, lampSecondsNow());
			put32(data, 86, 300 * 3600L);
			put32(data, 90, 1500 * 3600L);
			put32(data, 94, projectorSeconds);
			return reply(frame, data);
		}
		case 0x038C: { // lamp information
			int[] data = new int[16];
			put32(data, 0, Math.max(0, 1900 * 3600L - lampSecondsNow()));
			put32(data, 4, Math.max(0, 2000 * 3600L - lampSecondsNow()));
			return reply(frame, data);
		}
		case 0x0394: // lamp information 2
			return reply(frame, (int) Math.max(0, 100 - lampSecondsNow() * 100 / (2000 * 3600L)), 0, 0, 0, 0);
		case 0x0395: { // filter information
			int[] data = new int[8];
			put32(data, 0, 300 * 3600L);
			put32(data, 4, 100 * 3600L);
			return reply(frame, data);
		}
		default:
			return error(frame, 0x00, 0x00);
		}
	}

	// signal type 1 and 2 for an input terminal
	private static int[] terminal(int t) {
		switch (t) {
		case 0x01: return new int[] { 1, 1 };
		case 0x02: return new int[] { 2, 1 };
		case 0x06: return new int[] { 1, 2 };
		case 0x07: return new int[] { 2, 2 };
		case 0x0B: return new int[] { 1, 3 };
		case 0x0C: return new int[] { 2, 3 };
		case 0x10: return new int[] { 1, 4 };
		case 0x11: return new int[] { 2, 4 };
		case 0x12: return new int[] { 3, 4 };
		case 0x1A: return new int[] { 1, 6 };
		case 0x1F: return new int[] { 1, 7 };
		case 0x20: return new int[] { 2, 7 };
		case 0x24: return new int[] { 1, 8 };
		case 0x25: return new int[] { 2, 8 };
		case 0x29: return new int[] { 1, 9 };
		case 0x2A: return new int[] { 2, 9 };
		default: return null;
		}
	}
}
