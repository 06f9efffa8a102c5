package de.milaro.devices.extron;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Runs the stand-in switcher stubs/ExtronSwitcher.java as its own process on 127.0.0.1; lines
 * written with frontPanel are commands typed at its front panel.
 */
class ExtronStandIn implements Closeable {

	private final Process process;

	ExtronStandIn(int port, int inputs, int outputs) throws IOException, InterruptedException {
		List<String> command = Arrays.asList(
				System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"stubs/ExtronSwitcher.java", Integer.toString(port), Integer.toString(inputs),
				Integer.toString(outputs));
		process = new ProcessBuilder(command).directory(new File(System.getProperty("basedir", ".")))
				.redirectErrorStream(true).start();
		LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<String>();
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
				String line;
				while ((line = in.readLine()) != null)
					lines.add(line);
			} catch (IOException e) {
				// process ended
			}
		});
		reader.setDaemon(true);
		reader.start();
		String first = lines.poll(60, TimeUnit.SECONDS);
		if (first == null || !first.contains("listening"))
			throw new IOException("stand-in switcher did not start: " + first);
	}

	void frontPanel(String line) throws IOException {
		OutputStream out = process.getOutputStream();
		out.write((line + "\n").getBytes(StandardCharsets.ISO_8859_1));
		out.flush();
	}

	@Override
	public void close() {
		process.destroy();
		try {
			process.waitFor(10, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			process.destroyForcibly();
		}
	}
}
