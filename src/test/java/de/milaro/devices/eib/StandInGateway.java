package de.milaro.devices.eib;

import de.milaro.devices.eib.gateway.EIBGateway;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs stubs/EIBGatewayStandIn.java as a process on 127.0.0.1 for the EIB tests and stops the
 * gateway clients the tests open on it.
 */
public class StandInGateway {
	private final Process process;
	private final Writer console;
	private final int port;
	private final List<EIBGateway> gateways = new ArrayList<EIBGateway>();

	public StandInGateway(int port, String... links) throws IOException, InterruptedException {
		this.port = port;
		List<String> cmd = new ArrayList<String>();
		cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		cmd.add("stubs/EIBGatewayStandIn.java");
		cmd.add(Integer.toString(port));
		cmd.addAll(Arrays.asList(links));
		process = new ProcessBuilder(cmd).redirectErrorStream(true)
				.redirectOutput(new File(System.getProperty("java.io.tmpdir"), "eib-standin-" + port + ".log")).start();
		console = new OutputStreamWriter(process.getOutputStream(), "UTF-8");
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			try {
				new Socket("127.0.0.1", port).close();
				return;
			} catch (IOException e) {
				if (System.currentTimeMillis() > end || !process.isAlive()) {
					process.destroyForcibly();
					throw e;
				}
				Thread.sleep(100);
			}
		}
	}

	/** a gateway client connected to the stand-in, stopped by {@link #close()} */
	public EIBGateway gateway() {
		EIBGateway gw = new EIBGateway("127.0.0.1", port);
		gw.setMinTimeBetweenCommands(0);
		gateways.add(gw);
		return gw;
	}

	/** a console command of the stand-in, e.g. "send 3/0/0 01"; waits a moment for it to be done */
	public void console(String line) throws IOException, InterruptedException {
		console.write(line + "\n");
		console.flush();
		Thread.sleep(200);
	}

	public void close() throws Exception {
		for (EIBGateway gw : gateways) {
			Field f = EIBGateway.class.getDeclaredField("keepListening");
			f.setAccessible(true);
			f.set(gw, false);
		}
		process.destroy();
		if (!process.waitFor(5, TimeUnit.SECONDS))
			process.destroyForcibly();
	}
}
