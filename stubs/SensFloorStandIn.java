/*
 * Stand-in for a SensFloor (capacitive sensor floor) on its serial port. It makes a pseudo
 * terminal pair with socat (Debian package socat); the driver (SensFloorImpl, through RXTX) opens
 * the first end, PORT, as its serial port, and this program plays the floor on the other end
 * (PORT.floor). Frames are the 17 bytes SensFloorImpl parses: 0xFD, GID(2), MODID(2), SENS, FTID,
 * DEF, PARA, DATA(8).
 *
 * What the floor does by itself:
 *   - answers a status request (DEF 0x04, PARA = block) with a status answer (DEF 0x08) holding
 *     that module's parameter block;
 *   - DEF 0x20 with PARA 3 and the password in DATA opens the module's configuration lock,
 *     DEF 0x20 with PARA 4..11 then writes that parameter block, PARA 2 stores the blocks and
 *     closes the lock, PARA 1 restores the factory blocks;
 *   - prints every frame it gets from the driver.
 * Commands read from standard input (all frames of one line are written at once, so a line with
 * several frames reaches the driver as one burst):
 *   sensor GID MODID V0 .. V7    sensor change; SENS bit i is set where Vi >= the activation
 *                                threshold of sensor i (parameter block 4, factory value 30)
 *   beacon GID MODID             beacon signal
 *   raw HEX                      any frame, 34 hex digits
 *   sleep MS
 *   quit
 * Commands are separated by ';' or new lines. The floor stops at the end of its input (so it ends
 * with whatever started it); keep its input open to let it run, e.g. (printf '...'; sleep 600) | ...
 *
 *   java stubs/SensFloorStandIn.java PORT [PASSWORD]    e.g. /dev/ttyUSB0 or /tmp/ttySF0;
 *                                                       PASSWORD: 8 hex digits, default 12345678
 * The driver finds PORT by RXTX's own scan of /dev (ttyS*, ttyUSB*, ...) or, for any other path,
 * through the system property -Dgnu.io.rxtx.SerialPorts=PORT (':'-separated list).
 */
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SensFloorStandIn {

	private static final byte START_FLAG = (byte) 0xfd;

	/** parameter blocks (0..17, 8 bytes each) per module, key GID << 16 | MODID */
	private final Map<Integer, byte[][]> blocks = new HashMap<>();

	private final Set<Integer> unlocked = new HashSet<>();

	private final byte[] password;

	private final OutputStream toDriver;

	private SensFloorStandIn(byte[] password, OutputStream toDriver) {
		this.password = password;
		this.toDriver = toDriver;
	}

	public static void main(String[] args) throws Exception {
		String port = args.length > 0 ? args[0] : "/dev/ttyUSB0";
		String pass = args.length > 1 ? args[1] : "12345678";
		String floorEnd = port + ".floor";
		Process socat = new ProcessBuilder("socat", "PTY,raw,echo=0,link=" + port,
				"PTY,raw,echo=0,link=" + floorEnd).inheritIO().start();
		Runtime.getRuntime().addShutdownHook(new Thread(socat::destroy));
		for (int i = 0; i < 100 && !(new File(port).exists() && new File(floorEnd).exists()); i++) {
			Thread.sleep(50);
		}
		if (!new File(floorEnd).exists()) {
			System.err.println("socat did not create " + port);
			System.exit(1);
		}
		InputStream fromDriver = new FileInputStream(floorEnd);
		OutputStream toDriver = new FileOutputStream(floorEnd);
		byte[] pw = new byte[8];
		System.arraycopy(hex(pass), 0, pw, 0, 4);
		SensFloorStandIn floor = new SensFloorStandIn(pw, toDriver);

		Thread reader = new Thread(() -> floor.serve(fromDriver), "floor");
		reader.setDaemon(true);
		reader.start();
		System.out.println("SensFloor stand-in on " + port);

		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null) {
			if (!floor.command(line)) {
				System.exit(0);
			}
		}
		System.exit(0);
	}

	/** Runs the commands of one line; returns false on quit. */
	private boolean command(String line) throws IOException, InterruptedException {
		ByteArrayOutputStream burst = new ByteArrayOutputStream();
		for (String command : line.split(";")) {
			String[] w = command.trim().split("\\s+");
			switch (w[0]) {
			case "":
				break;
			case "sensor": {
				int gid = Integer.parseInt(w[1]), modid = Integer.parseInt(w[2]);
				byte[] thresholds = blocks(gid, modid)[4];
				byte[] data = new byte[8];
				int sens = 0;
				for (int i = 0; i < 8; i++) {
					int v = Integer.parseInt(w[3 + i]);
					data[i] = (byte) v;
					if (v >= (thresholds[i] & 0xff)) {
						sens |= 1 << i;
					}
				}
				burst.write(frame(gid, modid, sens, 0x01, 0, data));
				break;
			}
			case "beacon":
				burst.write(frame(Integer.parseInt(w[1]), Integer.parseInt(w[2]), 0, 0x02, 0, new byte[8]));
				break;
			case "raw":
				burst.write(hex(w[1]));
				break;
			case "sleep":
				flush(burst);
				Thread.sleep(Long.parseLong(w[1]));
				break;
			case "quit":
				flush(burst);
				return false;
			default:
				System.err.println("unknown command: " + command);
			}
		}
		flush(burst);
		return true;
	}

	private void flush(ByteArrayOutputStream burst) throws IOException {
		if (burst.size() > 0) {
			send(burst.toByteArray());
			burst.reset();
		}
	}

	private synchronized void send(byte[] bytes) throws IOException {
		toDriver.write(bytes);
		toDriver.flush();
	}

	/** Reads the driver's frames and acts on them. */
	private void serve(InputStream fromDriver) {
		try {
			byte[] f = new byte[17];
			while (true) {
				int b = fromDriver.read();
				if (b < 0) {
					return;
				}
				if ((byte) b != START_FLAG) {
					continue;
				}
				f[0] = START_FLAG;
				for (int n = 1; n < 17;) {
					int r = fromDriver.read(f, n, 17 - n);
					if (r < 0) {
						return;
					}
					n += r;
				}
				handle(f.clone());
			}
		} catch (IOException e) {
			System.err.println("floor: " + e);
		}
	}

	private void handle(byte[] f) throws IOException {
		int gid = (f[1] & 0xff) << 8 | (f[2] & 0xff);
		int modid = (f[3] & 0xff) << 8 | (f[4] & 0xff);
		int def = f[7] & 0xff;
		int para = f[8] & 0xff;
		byte[] data = Arrays.copyOfRange(f, 9, 17);
		int key = gid << 16 | modid;
		System.out.println("got " + toHex(f));
		if (def == 0x04 && para < 18) {
			send(frame(gid, modid, 0, 0x08, para, blocks(gid, modid)[para]));
		} else if (def == 0x20 && para == 3) {
			if (Arrays.equals(data, password)) {
				unlocked.add(key);
			} else {
				System.out.println("wrong password for module " + gid + "/" + modid);
			}
		} else if (def == 0x20 && para >= 4 && para <= 11) {
			if (unlocked.contains(key)) {
				blocks(gid, modid)[para] = data;
			} else {
				System.out.println("module " + gid + "/" + modid + " is locked");
			}
		} else if (def == 0x20 && para == 2 && unlocked.contains(key)) {
			unlocked.remove(key);
			System.out.println("module " + gid + "/" + modid + " stored its parameters");
		} else if (def == 0x20 && para == 1) {
			blocks.remove(key);
		}
	}

	private byte[][] blocks(int gid, int modid) {
		return blocks.computeIfAbsent(gid << 16 | modid, k -> {
			byte[][] b = new byte[18][8];
			Arrays.fill(b[4], (byte) 30); // activation thresholds
			b[0] = new byte[] { 100, 100, 100, 100, 100, 100, 100, 100 }; // relative capacities
			return b;
		});
	}

	private static byte[] frame(int gid, int modid, int sens, int def, int para, byte[] data) {
		byte[] f = new byte[17];
		f[0] = START_FLAG;
		f[1] = (byte) (gid >> 8);
		f[2] = (byte) gid;
		f[3] = (byte) (modid >> 8);
		f[4] = (byte) modid;
		f[5] = (byte) sens;
		f[7] = (byte) def;
		f[8] = (byte) para;
		System.arraycopy(data, 0, f, 9, 8);
		return f;
	}

	private static byte[] hex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}

	private static String toHex(byte[] b) {
		StringBuilder s = new StringBuilder();
		for (byte x : b) {
			s.append(String.format("%02X", x));
		}
		return s.toString();
	}
}
