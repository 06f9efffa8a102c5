/*
 * Stand-in for the EIB (KNX) bus gateway that de.milaro.devices.eib.gateway.EIBGateway connects to
 * over TCP (Config.EIB_GATEWAY_HOST / Config.EIB_GATEWAY_PORT). It is no part of MiLaRo: it stands
 * in for the gateway device and the bus behind it, so that the EIB devices, EIBLogger and their
 * tests can run without the lab.
 *
 * Start:   java stubs/EIBGatewayStandIn.java <port> [link ...]
 *
 * Text lines the clients send (as EIBGateway writes them):
 *   W<a>/<b>/<c>=<hex>  group write: the value is stored and sent to every client as a telegram,
 *                       then the links below act on it. No answer line.
 *   R<a>/<b>/<c>        group read: answered "OK"; if a value is stored for the address, its
 *                       telegram follows (sent to every client). A malformed line gets "ERR ...".
 * Telegram lines sent to the clients: "nn SSSS>GGGG=hex" (nn sequence number, SSSS sender and
 * GGGG group address in hex); answers to reads use '*' instead of '='.
 *
 * Links (arguments after the port), what the actuators on the bus would do:
 *   copy:W:S   a write on W is stored on the status address S too and sent as its telegram
 *   dim:C:S    4-bit relative dimming on C (bit 3 set = brighter, low 3 bits 0 = stop) moves the
 *              value of S step by step towards 255 or 0
 *   drive:U:P  a write on U moves the screen position P step by step: 1 towards 255 (bottom),
 *              0 towards 1 (top)
 *   stop:T:P   a write on T stops the movement of P
 *   value:G:hex  the value stored for G at start (what its device would answer to a read)
 *
 * Console (standard input), one command a line:
 *   send <ga> <hex>   a bus device (sensor) sends this value: stored and sent as a telegram
 *   set <ga> <hex>    stores the value without a telegram (answered on the next read)
 *   drop              closes all client connections (as when the gateway loses its link)
 *   list              prints the stored values
 *   quit              ends the stand-in
 */

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EIBGatewayStandIn {
	/** physical address of the gateway (1.1.255), sender of the echoed writes */
	private static final int GATEWAY_ADDRESS = 0x11FF;
	/** physical address of the bus devices (1.1.1), sender of answers and sensor telegrams */
	private static final int DEVICE_ADDRESS = 0x1101;
	private static final long RAMP_STEP_MILLIS = 100;
	private static final int RAMP_STEP = 16;

	private static final Pattern GROUP_ADDRESS = Pattern.compile("(\\d{1,2})/(\\d)/(\\d{1,3})");
	private static final Pattern WRITE = Pattern.compile("W(\\S+)=([0-9a-fA-F]+)");
	private static final Pattern READ = Pattern.compile("R(\\S+)");

	private final Object lock = new Object();
	private final Map<Integer, String> values = new TreeMap<Integer, String>();
	private final List<Client> clients = new ArrayList<Client>();
	private int sequence = 0;

	private final Map<Integer, List<Integer>> copyLinks = new HashMap<Integer, List<Integer>>();
	private final Map<Integer, List<Integer>> dimLinks = new HashMap<Integer, List<Integer>>();
	private final Map<Integer, List<Integer>> driveLinks = new HashMap<Integer, List<Integer>>();
	private final Map<Integer, List<Integer>> stopLinks = new HashMap<Integer, List<Integer>>();
	private final Map<Integer, ScheduledFuture<?>> ramps = new HashMap<Integer, ScheduledFuture<?>>();
	private final ScheduledExecutorService rampTimer = Executors.newSingleThreadScheduledExecutor();

	private ServerSocket server;

	private class Client implements Runnable {
		private final Socket socket;
		private final BufferedWriter out;

		Client(Socket socket) throws IOException {
			this.socket = socket;
			this.out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"));
		}

		/** called with lock held */
		void send(String line) {
			try {
				out.write(line + "\r\n");
				out.flush();
			} catch (IOException e) {
				close();
			}
		}

		void close() {
			try {
				socket.close();
			} catch (IOException e) {
				// already closed
			}
		}

		@Override
		public void run() {
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
				String line;
				while ((line = in.readLine()) != null) {
					line = line.trim();
					if (line.length() > 0)
						command(this, line);
				}
			} catch (IOException e) {
				// connection closed
			} finally {
				synchronized (lock) {
					clients.remove(this);
				}
				close();
				log("client " + socket.getRemoteSocketAddress() + " disconnected");
			}
		}
	}

	/** Parses "a/b/c" into the 16-bit group address (5/3/8 bits); -1 if malformed. */
	static int parseGroupAddress(String text) {
		Matcher m = GROUP_ADDRESS.matcher(text);
		if (!m.matches())
			return -1;
		int main = Integer.parseInt(m.group(1));
		int middle = Integer.parseInt(m.group(2));
		int sub = Integer.parseInt(m.group(3));
		if (main > 31 || middle > 7 || sub > 255)
			return -1;
		return main * 2048 + middle * 256 + sub;
	}

	static String formatGroupAddress(int ga) {
		return (ga / 2048) + "/" + (ga / 256 % 8) + "/" + (ga % 256);
	}

	private static void log(String text) {
		System.out.println(text);
	}

	/** Sends a telegram to all clients; called with lock held. */
	private void telegram(int sender, int ga, char separator, String data) {
		String line = String.format("%02x %04x>%04x%c%s", sequence, sender, ga, separator, data);
		sequence = (sequence + 1) % 256;
		log("-> " + line + "   (" + formatGroupAddress(ga) + " = " + data + ")");
		for (Client c : new ArrayList<Client>(clients))
			c.send(line);
	}

	private void command(Client client, String line) {
		log("<- " + line + "   (from " + client.socket.getRemoteSocketAddress() + ")");
		Matcher w = WRITE.matcher(line);
		Matcher r = READ.matcher(line);
		synchronized (lock) {
			if (w.matches() && parseGroupAddress(w.group(1)) >= 0) {
				int ga = parseGroupAddress(w.group(1));
				String data = w.group(2).toLowerCase();
				values.put(ga, data);
				telegram(GATEWAY_ADDRESS, ga, '=', data);
				applyLinks(ga, Long.parseLong(data, 16), data);
			} else if (r.matches() && parseGroupAddress(r.group(1)) >= 0) {
				int ga = parseGroupAddress(r.group(1));
				client.send("OK");
				// no device answers an address nobody has written
				if (values.containsKey(ga))
					telegram(DEVICE_ADDRESS, ga, '*', values.get(ga));
			} else {
				client.send("ERR unknown command " + line);
			}
		}
	}

	/** What the actuators do on a write; called with lock held. */
	private void applyLinks(int ga, long value, String data) {
		for (int status : links(copyLinks, ga)) {
			values.put(status, data);
			telegram(DEVICE_ADDRESS, status, '=', data);
		}
		for (int status : links(dimLinks, ga)) {
			if ((value & 7) == 0)
				stopRamp(status);
			else
				startRamp(status, (value & 8) != 0 ? 255 : 0);
		}
		for (int position : links(driveLinks, ga))
			startRamp(position, value == 1 ? 255 : 1);
		for (int position : links(stopLinks, ga))
			stopRamp(position);
	}

	private static List<Integer> links(Map<Integer, List<Integer>> map, int ga) {
		List<Integer> ret = map.get(ga);
		return ret == null ? new ArrayList<Integer>() : ret;
	}

	private long currentValue(int ga) {
		try {
			return values.containsKey(ga) ? Long.parseLong(values.get(ga), 16) : 0;
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** called with lock held */
	private void startRamp(final int ga, final long target) {
		stopRamp(ga);
		ramps.put(ga, rampTimer.scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				synchronized (lock) {
					long current = currentValue(ga);
					long next = current < target ? Math.min(target, current + RAMP_STEP) : Math.max(target, current - RAMP_STEP);
					if (next != current) {
						String data = String.format("%02x", next);
						values.put(ga, data);
						telegram(DEVICE_ADDRESS, ga, '=', data);
					}
					if (next == target)
						stopRamp(ga);
				}
			}
		}, RAMP_STEP_MILLIS, RAMP_STEP_MILLIS, TimeUnit.MILLISECONDS));
	}

	/** called with lock held */
	private void stopRamp(int ga) {
		ScheduledFuture<?> f = ramps.remove(ga);
		if (f != null)
			f.cancel(false);
	}

	private void addLink(String spec) {
		String[] parts = spec.split(":");
		if (parts[0].equals("value") && parts.length == 3 && parseGroupAddress(parts[1]) >= 0 && parts[2].matches("[0-9a-fA-F]+")) {
			values.put(parseGroupAddress(parts[1]), parts[2].toLowerCase());
			return;
		}
		int from = parts.length == 3 ? parseGroupAddress(parts[1]) : -1;
		int to = parts.length == 3 ? parseGroupAddress(parts[2]) : -1;
		Map<Integer, List<Integer>> map = null;
		if (parts[0].equals("copy"))
			map = copyLinks;
		else if (parts[0].equals("dim"))
			map = dimLinks;
		else if (parts[0].equals("drive"))
			map = driveLinks;
		else if (parts[0].equals("stop"))
			map = stopLinks;
		if (map == null || from < 0 || to < 0)
			throw new IllegalArgumentException("bad link " + spec + " (copy|dim|drive|stop:a/b/c:a/b/c or value:a/b/c:hex)");
		if (!map.containsKey(from))
			map.put(from, new ArrayList<Integer>());
		map.get(from).add(to);
	}

	private void console() {
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		try {
			while ((line = in.readLine()) != null) {
				String[] p = line.trim().split("\\s+");
				synchronized (lock) {
					if ((p[0].equals("send") || p[0].equals("set")) && p.length == 3
							&& parseGroupAddress(p[1]) >= 0 && p[2].matches("[0-9a-fA-F]+")) {
						int ga = parseGroupAddress(p[1]);
						values.put(ga, p[2].toLowerCase());
						if (p[0].equals("send"))
							telegram(DEVICE_ADDRESS, ga, '=', p[2].toLowerCase());
					} else if (p[0].equals("drop")) {
						log("dropping " + clients.size() + " client(s)");
						for (Client c : clients)
							c.close();
					} else if (p[0].equals("list")) {
						for (Map.Entry<Integer, String> e : values.entrySet())
							log(formatGroupAddress(e.getKey()) + " = " + e.getValue());
					} else if (p[0].equals("quit")) {
						System.exit(0);
					} else if (p[0].length() > 0) {
						log("commands: send <ga> <hex> | set <ga> <hex> | drop | list | quit");
					}
				}
			}
		} catch (IOException e) {
			// no console
		}
	}

	private void serve(int port) throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		log("EIB gateway stand-in listening on 127.0.0.1:" + port);
		Thread consoleThread = new Thread(new Runnable() {
			@Override
			public void run() {
				console();
			}
		}, "console");
		consoleThread.setDaemon(true);
		consoleThread.start();
		while (true) {
			Socket s = server.accept();
			Client c = new Client(s);
			synchronized (lock) {
				clients.add(c);
			}
			log("client " + s.getRemoteSocketAddress() + " connected");
			new Thread(c, "client " + s.getRemoteSocketAddress()).start();
		}
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 1) {
			System.err.println("usage: java stubs/EIBGatewayStandIn.java <port> [copy|dim|drive|stop:a/b/c:a/b/c | value:a/b/c:hex ...]");
			System.exit(2);
		}
		EIBGatewayStandIn gw = new EIBGatewayStandIn();
		for (int i = 1; i < args.length; i++)
			gw.addLink(args[i]);
		gw.serve(Integer.parseInt(args[0]));
	}
}
