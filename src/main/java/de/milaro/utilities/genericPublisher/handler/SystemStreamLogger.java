/*
 * Unless the logSystemStreams property is "0" or "false", copies everything written to System.out
 * and System.err, and everything read from System.in, into three temporary files deleted on exit.
 * The original streams are kept, and the replacements write to both the original and the file. The
 * files are then offered as stdOut.txt, stdErr.txt and stdIn.txt to any report built from
 * Report.GET_REPORT_DATA.
 */
package de.milaro.utilities.genericPublisher.handler;

import de.milaro.core.base.type.Pair;
import de.milaro.core.base.type.io.DuplicatingPrintStream;
import de.milaro.core.base.type.io.LoggingInputStream;
import de.milaro.utilities.genericPublisher.GenericPublisher;
import de.milaro.utilities.genericPublisher.TaskHandler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Arrays;

public class SystemStreamLogger {
	/**
	 * Set by setUpLog; they stay null when logging is turned off or setup fails before reaching
	 * them.
	 */
	public static File				logFileOut;
	public static File				logFileErr;
	public static File				logFileIn;
	public static PrintStream	logOut;
	public static PrintStream	logErr;
	public static PrintStream	logIn;

	/**
	 * Static fields initialize in textual order before the static block, so these hold the streams
	 * from before the replacement.
	 */
	private static final PrintStream	origOut	= System.out;
	private static final PrintStream	origErr	= System.err;
	@SuppressWarnings ("resource")
	private static final InputStream	origIn	= System.in;

	static {
		// Only exactly "0" or "false" turn logging off; "False" or "no" leave it on.
		String doLogging = System.getProperty("logSystemStreams", "1");
		if (!"0".equals(doLogging) && !"false".equals(doLogging)) {
			try {
				setUpLog();
			} catch (IOException e) {
				e.printStackTrace();
			}
			TaskHandler reportData = new TaskHandler() {
				@Override
				public Object run(String task, Object... args) {
					// Flushes first so the files handed out hold all output buffered so far.
					logOut.flush();
					logErr.flush();
					logIn.flush();
					return Arrays.asList(new Pair<String, Object>("stdOut.txt", logFileOut),
							new Pair<String, Object>("stdErr.txt", logFileErr), new Pair<String, Object>(
									"stdIn.txt", logFileIn));
				}
			};
			// logIn is the last print stream assigned in setUpLog, so non-null means all three
			// exist.
			if (logIn != null) {
				GenericPublisher.registerTaskHandler(Report.GET_REPORT_DATA, reportData);
			}
		}
	}

	private static void setUpLog() throws IOException {
		logFileOut = File.createTempFile("GenericPublisherOut", ".txt");
		logFileOut.deleteOnExit();
		logFileErr = File.createTempFile("GenericPublisherErr", ".txt");
		logFileErr.deleteOnExit();
		logFileIn = File.createTempFile("GenericPublisherIn", ".txt");
		logFileIn.deleteOnExit();

		logOut = new PrintStream(logFileOut);
		logErr = new PrintStream(logFileErr);
		logIn = new PrintStream(logFileIn);

		PrintStream newOut = new DuplicatingPrintStream(origOut, logOut);
		PrintStream newErr = new DuplicatingPrintStream(origErr, logErr);
		@SuppressWarnings ("resource")
		InputStream newIn = new LoggingInputStream(origIn, logIn);

		System.setOut(newOut);
		System.setErr(newErr);
		System.setIn(newIn);
	}

}
