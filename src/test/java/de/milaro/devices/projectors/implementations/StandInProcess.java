package de.milaro.devices.projectors.implementations;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Runs a stand-in from stubs/ (or a program of the project) as its own process and collects the
 * lines it prints.
 */
public class StandInProcess implements Closeable {

	private final Process process;
	public final List<String> lines = new CopyOnWriteArrayList<String>();

	public StandInProcess(String name, int port) throws IOException {
		this(new ArrayList<String>(Arrays.asList("stubs/" + name + ".java", Integer.toString(port))));
	}

	/** the arguments of the java command, e.g. "stubs/Name.java" and its own */
	public StandInProcess(String... arguments) throws IOException {
		this(Arrays.asList(arguments));
	}

	public StandInProcess(List<String> arguments) throws IOException {
		List<String> command = new ArrayList<String>();
		command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		command.addAll(arguments);
		process = new ProcessBuilder(command).directory(new File(System.getProperty("basedir", ".")))
				.redirectErrorStream(true).start();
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
	}

	/** Waits up to 60 s for a line that contains text. */
	public StandInProcess awaitLine(String text) {
		if (!waitFor(() -> lines.stream().anyMatch(l -> l.contains(text)), 60000))
			throw new AssertionError("no line \"" + text + "\" in " + lines);
		return this;
	}

	public void writeToStdin(String text) throws IOException {
		process.getOutputStream().write(text.getBytes());
		process.getOutputStream().flush();
	}

	/** Waits up to millis for the process to end. */
	public boolean waitForExit(long millis) throws InterruptedException {
		return process.waitFor(millis, TimeUnit.MILLISECONDS);
	}

	public static boolean waitFor(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				return false;
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void close() {
		process.destroy();
		try {
			process.waitFor();
		} catch (InterruptedException e) {
			process.destroyForcibly();
		}
	}
}
