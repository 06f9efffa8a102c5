package de.milaro.utilities.genericPublisher;

import de.milaro.core.base.type.Pair;
import de.milaro.utilities.optionparser.OptionParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * GenericPublisherMain is a wrapper that starts the GenericPublisher on a
 * commandline and allows control by "typing" in commands on stdin.
 */
public class GenericPublisherMain {
	/**
	 * When false, main returns after the command-line options instead of reading commands from
	 * stdin.
	 */
	public static boolean control = true;

	public static void main(String[] args) throws Exception {
		/* if the shutdown procedure is executed, stop reading stdin */
		final AtomicBoolean done = new AtomicBoolean(false);
		// Registered before any option runs, so a shutdown triggered by an option also ends both
		// loops. Closing System.in makes a blocked readLine return.
		GenericPublisher.registerTaskHandler(GenericPublisher.TASK_SHUTDOWN_FINAL, new TaskHandler() {
			@Override
			public Object run(String task, Object... args) {
				done.set(true);
				try {
					System.in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				return null;
			}
		});

		try {
			System.setSecurityManager(null);
		} catch (SecurityException e) {
			System.err.println("Could not disable security manager");
		}

		// Kept for the "get report data" task.
		GenericPublisher.commandLineArgs = args;
		GenericPublisher.startTime = System.currentTimeMillis();

		List<Pair<String, List<String>>> commands = OptionParser.parseArguments(args);
		args = null;

		int i = 0;
		while (i < commands.size()) {
			Pair<String, List<String>> command = commands.get(i++);
			try {
				GenericPublisher.parseOption(command.getFirst(), command.getSecond());
			} catch (Exception e) {
				Exception ex = GenericPublisher.optError(command.getFirst(), command.getSecond(), e.getMessage(), e.getCause());
				ex.printStackTrace();
				throw ex;
			}

			// If an option already shut the publisher down, the remaining options are skipped.
			if (done.get()) {
				System.out.println("Stopped.");
				return;
			}
		}

		if (!control) return;

		System.out.println("GenericPublisher started. Type 'help' to get a list of available commands.");

		BufferedReader inputReader = new BufferedReader(new InputStreamReader(System.in));
		while (!done.get()) {
			String line = "";
			try {
				line = inputReader.readLine();
			} catch (IOException e) {
				// The close done at final shutdown can make a blocked read fail; that ends the loop.
				if (done.get()) break;
				e.printStackTrace();
				// Any other read error ends main with an exception.
				throw new Exception(e);
			}
			// End of input, including the close done at final shutdown, ends the loop.
			if (line == null) break;

			try {
				GenericPublisher.parseOptions(line);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		System.out.println("Stopped.");
	}
}
