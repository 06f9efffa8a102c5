/*
 * Adds bug and other report sending to the publisher, both as handler methods and as task handlers
 * that the class registers when it is first loaded. On "gui created" it posts a menu with two
 * items to the console window; on GET_REPORT_DATA it adds a dump of every thread's stack. On "pre
 * shutdown" it sends the reports that sendReportOnExit has queued. Every sendReport overload ends
 * in the four-argument one, which gathers the results of all GET_REPORT_DATA handlers into a
 * name-to-content map and uploads them through RSSUpload. The exit queue finalReports is shared
 * across threads and is always locked on itself.
 */
package de.milaro.utilities.genericPublisher.handler;

import de.milaro.core.base.annotation.Attributes;
import de.milaro.core.base.annotation.P;
import de.milaro.core.base.type.Pair;
import de.milaro.core.base.util.CollectionUtils;
import de.milaro.utilities.consoleWrapper.ConsoleWrapper;
import de.milaro.utilities.genericPublisher.Exception;
import de.milaro.utilities.genericPublisher.GenericPublisher;
import de.milaro.utilities.genericPublisher.TaskHandler;
import de.milaro.utilities.optionparser.Handler.HandlerHelp;
import de.milaro.utilities.optionparser.Handler.HandlerMethod;
import de.milaro.utilities.rssupload.RSSUpload;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Exception in this file is the publisher's own de.milaro Exception, not java.lang.Exception, so its
 * catch blocks do not cover runtime exceptions.
 */
public class Report {

	private static final Logger LOGGER = LogManager.getLogger(Report.class);

	/**
	 * Task name that any class can register data providers under; SystemStreamLogger also
	 * registers here, so one report holds the stack dump plus the logged system streams.
	 */
	public static final String GET_REPORT_DATA = "get report data";

	/**
	 * Holds the arguments of a sendReport call that is put off until shutdown.
	 */
	private static class ReportInfo {
		String	desc;
		String	url;
		String	flag;
		String	from;

		public ReportInfo(String desc, String url, String flag, String from) {
			this.desc = desc;
			this.url = url;
			this.flag = flag;
			this.from = from;
		}
	}

	/**
	 * Filled by sendReportOnExit and read by the pre-shutdown handler; both sides synchronize on
	 * this list, so a report queued during shutdown cannot corrupt the loop.
	 */
	private static final ArrayList<ReportInfo>	finalReports	= new ArrayList<ReportInfo>();
	/**
	 * Concatenated into annotation attributes, so it must stay a compile-time constant string; the
	 * property name and its fallback are written inside the text.
	 */
	private static final String defaultMail = "($static-method java.lang.System.getProperty \"jnlp.defaultReportMail\" \"@reports.example\")";
	private static final String defaultUrl = "($static-method java.lang.System.getProperty \"jnlp.defaultReportUrl\" \"http://\")";

	static {
		// Returns without adding a menu when no console window exists, for example when running
		// without a GUI.
		Runnable guiR = new Runnable() {
			public void run() {
				ConsoleWrapper gui = GUIHandler.consoleWrapper;
				if (gui == null)
					return;
				JMenuBar menuBar = gui.getMenu();
				JMenu menu = new JMenu("Send Bug Report");
				JMenuItem send = new JMenuItem("Send Bug Report");
				JMenuItem sendFlag = new JMenuItem("Send Other Report");
				menu.add(send);
				menu.add(sendFlag);
				menuBar.add(menu);
				gui.updateMenu();

				send.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						GenericPublisher.showHandlerGUI("sendReport", 2);
					}
				});
				sendFlag.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						GenericPublisher.showHandlerGUI("sendReport", 3);
					}
				});
			}
		};

		// Swing components may only be changed on the event dispatch thread, so the menu setup is
		// posted there rather than run in the thread that fires "gui created".
		TaskHandler gui = new TaskHandler() {
			public Object run(String task, Object... args) {
				SwingUtilities.invokeLater(guiR);
				return null;
			}
		};

		// Splits threads so non-daemon ones, which keep the JVM alive, are listed first, then
		// returns one named file whose bytes use the platform default charset.
		TaskHandler stackTrace = new TaskHandler() {
			public Object run(String task, Object... args) {
				Map<Thread, StackTraceElement[]> traces = Thread.getAllStackTraces();
				ArrayList<Entry<Thread, StackTraceElement[]>> daemon = new ArrayList<Entry<Thread, StackTraceElement[]>>(
						traces.size());
				ArrayList<Entry<Thread, StackTraceElement[]>> nondaemon = new ArrayList<Entry<Thread, StackTraceElement[]>>(
						traces.size());
				for (Entry<Thread, StackTraceElement[]> entry : traces.entrySet()) {
					if (entry.getKey().isDaemon())
						daemon.add(entry);
					else
						nondaemon.add(entry);
				}
				StringBuilder sb = new StringBuilder();
				sb.append("Non-Daemon threads:\n\n");
				printTraces(nondaemon, sb);
				sb.append("Daemon threads:\n\n");
				printTraces(daemon, sb);
				return new Pair<String, byte[]>("stacktrace.txt",
						sb.toString().getBytes());
			}

			// Writes each thread's toString, then every frame on its own line indented by two
			// spaces, and a blank line after each thread.
			private void printTraces(ArrayList<Entry<Thread, StackTraceElement[]>> traces,
					StringBuilder sb) {
				for (Entry<Thread, StackTraceElement[]> entry : traces) {
					Thread t = entry.getKey();
					sb.append(t);
					for (StackTraceElement ste : entry.getValue())
						sb.append("\n  ").append(ste);
					sb.append("\n\n");
				}
			}
		};

		// sends the reports queued by sendReportOnExit
		TaskHandler preShutdown = new TaskHandler() {
			public Object run(String task, Object... args) {
				// A failing report is logged and the loop goes on, so one bad URL or flag does not
				// stop the other queued reports.
				synchronized (finalReports) {
					for (ReportInfo info : finalReports) {
						try {
							sendReport(info.desc, info.url, info.flag, info.from);
						} catch (Exception e) {
							LOGGER.error("Could not upload report URL=" + info.url + " Flag="
									+ info.flag, e);
						}
					}
				}
				return null;
			}
		};

		// Registration happens only once this class is initialized; before that none of these
		// handlers run.
		GenericPublisher.registerTaskHandler("gui created", gui);
		GenericPublisher.registerTaskHandler(GET_REPORT_DATA, stackTrace);
		GenericPublisher.registerTaskHandler("pre shutdown", preShutdown);
	}

	@HandlerMethod
	@HandlerHelp ("Uploads a bug report to a default address. Please add a short description.")
	public static void sendReport(@P("Description") @Attributes("multilines")
	final String desc, @P("From") @Attributes("default="+defaultMail) String from) throws Exception {
		// Fixes the flag to "bug" and takes the URL from the system property.
		sendReport(desc, "bug", from);
	}

	@HandlerMethod
	@HandlerHelp ("Uploads a report to a default address under the given flag (like \"bug\"). Please add a short description.")
	public static void sendReport(@P("Description") @Attributes("multilines")
	String desc, @P("Flag") String flag, @P("From") @Attributes("default="+defaultMail) String from) throws Exception {
		// Unlike defaultUrl, this path has no fallback: a missing property fails at once.
		String url = System.getProperty("jnlp.defaultReportUrl");
		if (url == null)
			throw new Exception("system property \"jnlp.defaultReportUrl\" not set - please specify an URL");
		sendReport(desc, url, flag, from);
	}

	@HandlerMethod
	@HandlerHelp ("Uploads a report to the given address. Please add a short description.")
	public static void sendReport(@P("Description") @Attributes("multilines")
	final String desc, @P("URL") @Attributes("default="+defaultUrl) String url, @P("Flag") String flag,
			@P("From") @Attributes("default="+defaultMail) String from) throws Exception {
		// Checked before any data is gathered, so an empty URL or flag costs no stack dump or
		// upload.
		if (url == null || url.isEmpty() || flag == null || flag.isEmpty())
			throw new Exception("Flag and URL must be set");
		try {
			ArrayList<Pair<String, ?>> dataList = new ArrayList<Pair<String, ?>>();
			// Results from all GET_REPORT_DATA handlers, single Pairs or lists of them, end up in
			// one flat list of Pairs.
			CollectionUtils.flatten(GenericPublisher.executeTask(GET_REPORT_DATA), dataList);
			HashMap<String, Object> data = new HashMap<String, Object>();
			// Null entries are skipped; if two providers use the same name, the later one in the
			// list replaces the earlier in the map.
			for (Pair<String, ?> p : dataList) {
				if (p != null)
					data.put(p.getFirst(), p.getSecond());
			}
			Pair<Integer, String> response = RSSUpload.uploadReport(data, url, flag,
					GUIHandler.title, from, desc, new RSSUpload.UploadCallback() {
						@Override
						public void creating(File file) {
							System.out.println("Creating report file " + file.getAbsolutePath());
						}

						@Override
						public void uploading(File file) {
							System.out.println(">Created report file " + file.getAbsolutePath());
						}
					});
			// The multiline anchor prefixes every response line, so "ok\ndone" prints as "> ok\n>
			// done".
			System.out.println(response.getSecond().replaceAll("(?m)^", "> "));
			int code = response.getFirst();
			// Any status other than 200 counts as failure, including other 2xx codes.
			if (code != 200)
				throw new Exception("Server returned status code "
						+ code);
		} catch (IOException e) {
			// Wraps the I/O failure in the publisher's Exception, which the exit and timer callers
			// catch and log.
			throw new Exception("Could not create report file", e);
		}
	}

	@HandlerMethod
	@HandlerHelp ("Uploads a report to a default address  when the GenericPublisher shuts down. Please add a short description.")
	public static void sendReportOnExit(@P("Description") @Attributes("multilines")
	String desc, @P("Flag") String flag, @P("From") @Attributes("default="+defaultMail) String from)
			throws Exception {
		String url = System.getProperty("jnlp.defaultReportUrl");
		if (url == null)
			throw new Exception("system property \"jnlp.defaultReportUrl\" not set - please specify an URL");
		sendReportOnExit(desc, url, flag, from);
	}

	@HandlerMethod
	@HandlerHelp ("Uploads a report to the given address when the GenericPublisher shuts down. Please add a short description.")
	public static void sendReportOnExit(@P("Description") @Attributes("multilines")
	String desc, @P("URL") @Attributes("default="+defaultUrl) String url, @P("Flag") String flag,
			@P("From") @Attributes("default="+defaultMail) String from) {
		// URL and flag are not checked here; a bad value only shows at shutdown, where
		// sendReport's exception is logged.
		ReportInfo info = new ReportInfo(desc, url, flag, from);
		int count;
		synchronized (finalReports) {
			finalReports.add(info);
			count = finalReports.size();
		}
		System.out.println("Report will be send on exit. There are now "+count+" reports that will be send on exit.");
	}

	@HandlerMethod
	@HandlerHelp ("Uploads a report repeatedly to a default address at the specified interval (in seconds). Please add a short description.")
	public static void sendReportRepeated(@P("Description") @Attributes("multilines")
	String desc, @P("Flag") String flag, @P("From") @Attributes("default="+defaultMail) String from,
			@P("Interval") final int seconds) throws Exception {
		String url = System.getProperty("jnlp.defaultReportUrl");
		if (url == null)
			throw new Exception("system property \"jnlp.defaultReportUrl\" not set - please specify an URL");
		sendReportRepeated(desc, url, flag, from, seconds);
	}


	@HandlerMethod
	@HandlerHelp ("Uploads a report repeatedly to the given address at the specified interval (in seconds). Please add a short description.")
	public static void sendReportRepeated(@P("Description") @Attributes("multilines")
	final String desc, @P("URL") @Attributes("default="+defaultUrl) final String url,
			@P("Flag") final String flag, @P("From") @Attributes("default="+defaultMail) final String from,
			@P("Interval") final int seconds) throws Exception {
		if (url == null || url.isEmpty() || flag == null || flag.isEmpty())
			throw new Exception("Flag and URL must be set");

		// The task catches the publisher's Exception, so one failed upload is logged and the next
		// run still takes place.
		TimerTask task = new TimerTask() {
			public void run() {
				try {
					sendReport(desc, url, flag, from);
				} catch (Exception e) {
					LOGGER.error("Could not upload report URL=" + url+ " Flag="
							+ flag, e);
				}
			}
		};

		// A daemon timer does not keep the JVM alive; its thread name carries the URL and flag to
		// tell several timers apart.
		Timer t = new Timer("GP ReportTimer URL="+url+" Flag="+flag, true);
		// First run after one interval, then every interval: 30 seconds gives 30000 ms for both;
		// zero, negative, or values above 2147483 (whose product wraps negative) are rejected by
		// Timer.schedule.
		t.schedule(task, seconds*1000, seconds*1000);

		System.out.println("Sending a repeated reported with flag "+flag+" every "+seconds+" seconds.");
	}
}
