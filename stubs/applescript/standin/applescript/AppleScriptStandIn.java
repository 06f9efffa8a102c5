/*
 * Stand-in for macOS's javax.script engine "AppleScript" and for the Mac programs that
 * de.milaro.devices.applescriptabstraction drives through it: Finder, Skim, System Events and the
 * SwitchResX daemon. It is no part of MiLaRo and interprets only the script shapes that
 * AppleScriptEngine, SkimImpl, SystemUtilitiesImpl and SwitchResXImpl send; any other script
 * fails with a ScriptException. The answers come from a small simulated Mac kept in this JVM:
 *
 * - Finder: the installed applications (bundle ids; system property applescript.standin.apps,
 *   comma separated, default Skim and the SwitchResX daemon) and the files of this machine.
 * - Skim: documents opened from PDF files (page count read from the file, current page,
 *   interaction mode), one window each (name = file name, bounds), Skim being frontmost or not.
 *   The PDF files named in the system property applescript.standin.documents (separated by the
 *   path separator) are open from the start, as if the user had opened them.
 * - System Events: processes with windows (position, size, minimised, order). There are Finder
 *   (one window named after the user), Skim (its document windows, once one is open), the
 *   background-only SwitchResX daemon, the processes and windows named in the system property
 *   applescript.standin.windows ("Process=Window 1|Window 2;Other=Main", windows are added to a
 *   process of that name if there is one).
 * - SwitchResX: display sets (system property applescript.standin.displaysets, "ID:name,...",
 *   default 0, 1 and 2 external displays), the first one active at start.
 *
 * Values are returned as AppleScript's Java bridge does: numbers as Long, booleans as Long 1 or 0,
 * text as String, lists as ArrayList; a script that yields nothing returns null.
 */
package standin.applescript;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.script.AbstractScriptEngine;
import javax.script.Bindings;
import javax.script.ScriptContext;
import javax.script.ScriptEngineFactory;
import javax.script.ScriptException;
import javax.script.SimpleBindings;

public class AppleScriptStandIn extends AbstractScriptEngine {

	/** the simulated Mac, one per JVM like the real one */
	static final Mac MAC = new Mac();

	private final ScriptEngineFactory factory;

	AppleScriptStandIn(ScriptEngineFactory factory) {
		this.factory = factory;
	}

	@Override
	public Object eval(String script, ScriptContext context) throws ScriptException {
		synchronized (MAC) {
			return MAC.run(normalize(script));
		}
	}

	@Override
	public Object eval(Reader reader, ScriptContext context) throws ScriptException {
		StringWriter w = new StringWriter();
		try {
			reader.transferTo(w);
		} catch (IOException e) {
			throw new ScriptException(e);
		}
		return eval(w.toString(), context);
	}

	@Override
	public Bindings createBindings() {
		return new SimpleBindings();
	}

	@Override
	public ScriptEngineFactory getFactory() {
		return factory;
	}

	/** one statement a line, blanks collapsed, empty lines dropped */
	static String normalize(String script) {
		StringBuilder sb = new StringBuilder();
		for (String line : script.split("\r?\n|\r")) {
			String l = line.trim().replaceAll("[ \t]+", " ");
			if (!l.isEmpty())
				sb.append(sb.length() > 0 ? "\n" : "").append(l);
		}
		return sb.toString();
	}

	/** an AppleScript string literal; group 1 is its escaped text */
	static final String STR = "\"((?:[^\"\\\\]|\\\\.)*)\"";

	static String unquote(String s) {
		return s.replaceAll("\\\\(.)", "$1");
	}

	static Long bool(boolean b) {
		return Long.valueOf(b ? 1L : 0L);
	}

	static ArrayList<Long> list(long... values) {
		ArrayList<Long> ret = new ArrayList<>();
		for (long v : values)
			ret.add(Long.valueOf(v));
		return ret;
	}

	static Pattern p(String regex) {
		return Pattern.compile(regex.replace("STR", STR), Pattern.DOTALL);
	}

	static final Pattern APP_FILE_ID = p("try\ntell application \"Finder\" to name of application file id STR\n"
			+ "return true\non error err_msg number err_num\nreturn false\nend try");
	static final Pattern FILE_EXISTS = p("tell application \"Finder\" to exists STR as POSIX file");
	static final Pattern SKIM_OPEN = p("tell application \"Skim\" to file of \\(open STR\\) as string");
	static final Pattern SKIM_DOCUMENT = p("tell application \"Skim\"\nrepeat with d in documents\n"
			+ "if file of d as string is STR then\n(.*?)\nend if\nend repeat\nend tell");
	static final Pattern SKIM_WINDOW = p("tell application \"Skim\"\nrepeat with w in windows\n"
			+ "set d to document of w\ntry\nif file of d as string is STR then\n(.*?)\nend if\nend try\n"
			+ "end repeat\nend tell");
	static final Pattern SKIM_OPEN_DOCUMENTS = p("tell application \"Skim\"\nset fileNameList to \\{\\}\n"
			+ "repeat with d in documents\nset fn to file of d\nset fnn to fn as text\n"
			+ "set fn2 to \\(the POSIX path of fn\\)\ncopy [({]fn2, fnn[)}] to end of fileNameList\n"
			+ "end repeat\nreturn fileNameList\nend tell");
	static final Pattern SE_WINDOW = p("tell application \"System Events\"\nrepeat with p in every process\n"
			+ "if name of p is STR then\nrepeat with w in every window of p\nif name of w is STR then\n"
			+ "(.*?)\nreturn\nend if\nend repeat\nend if\nend repeat\nend tell");
	static final Pattern SE_WINDOW_NAMES = p("tell application \"System Events\"\nset windowList to \\{\\}\n"
			+ "repeat with p in every process\nif background only of p is false then\nif name of p is STR then\n"
			+ "repeat with w in every window of p\nset n to name of w\ncopy n to end of windowList\n"
			+ "end repeat\nend if\nend if\nend repeat\nreturn windowList\nend tell");
	static final Pattern SE_PROCESS_NAMES = p("tell application \"System Events\"\nset processList to \\{\\}\n"
			+ "repeat with p in every process\nif background only of p is false then\nset n to name of p\n"
			+ "if n is not in processList then\ncopy n to end of processList\nend if\nend if\nend repeat\n"
			+ "return processList\nend tell");
	static final Pattern SRX_USE = p("tell application \"SwitchResX Daemon\"\n"
			+ "set names to name of every display set whose ID = (-?\\d+)\nif 1 is number of items of names then\n"
			+ "set desiredset to item 1 of names\nuse display set desiredset\nelse\nreturn \"error\"\nend if\n"
			+ "end tell");
	static final Pattern SRX_ACTIVE = p("tell application \"SwitchResX Daemon\"\n"
			+ "set IDs to ID of every display set whose active = true\nif 1 is number of items of IDs then\n"
			+ "get item 1 of IDs\nelse\nreturn \"error\"\nend if\nend tell");

	static final Pattern GO_TO_PAGE = p("tell d to go to page (-?\\d+)");
	static final Pattern GO_TO_NEXT = p("tell d to go to ?\\(page \\(\\(index of current page of d\\) ([+-]) 1\\)\\)");
	static final Pattern SET_MODE = p("set interaction mode of d to (normal mode|full screen mode|presentation mode)");
	static final Pattern SET_BOUNDS = p("set bounds of w to \\{ ?(-?\\d+), ?(-?\\d+), ?(-?\\d+), ?(-?\\d+) ?\\}");
	static final Pattern SET_SIZE = p("set size of w to \\{ ?(-?\\d+), ?(-?\\d+) ?\\}");
	static final Pattern SET_POSITION = p("set position of w to \\{ ?(-?\\d+), ?(-?\\d+) ?\\}");

	/** what a statement did: go on, leave the loop (exit), or return a value */
	static final Object CONTINUE = new Object(), EXIT = new Object();

	static final class Return {
		final Object value;

		Return(Object value) {
			this.value = value;
		}
	}

	static class Win {
		String name;
		long x, y, width, height;
		boolean minimized;
		Doc doc;

		Win(String name, long x, long y, long width, long height) {
			this.name = name;
			this.x = x;
			this.y = y;
			this.width = width;
			this.height = height;
		}
	}

	static final class Proc {
		final String name;
		final boolean backgroundOnly;
		boolean frontmost;
		final List<Win> windows = new ArrayList<>();

		Proc(String name, boolean backgroundOnly) {
			this.name = name;
			this.backgroundOnly = backgroundOnly;
		}
	}

	static final class Doc {
		final File file;
		int pages;
		int current = 1;
		String mode = "normal mode";
		Win window;

		Doc(File file) {
			this.file = file;
		}

		/** file of d as string: the HFS path */
		String hfs() {
			return "Macintosh HD" + file.getAbsolutePath().replace(':', '/').replace('/', ':');
		}
	}

	static final class DisplaySet {
		final long id;
		final String name;
		boolean active;

		DisplaySet(long id, String name) {
			this.id = id;
			this.name = name;
		}
	}

	static final class Mac {
		final Set<String> apps = new HashSet<>();
		final List<Proc> processes = new ArrayList<>();
		final List<Doc> documents = new ArrayList<>();
		final List<DisplaySet> displaySets = new ArrayList<>();
		Proc skim;

		Mac() {
			apps.addAll(Arrays.asList(System.getProperty("applescript.standin.apps",
					"net.sourceforge.skim-app.skim,fr.madrau.switchresx.daemon").split(",")));
			Proc finder = new Proc("Finder", false);
			finder.windows.add(new Win(System.getProperty("user.name"), 0, 44, 800, 500));
			finder.frontmost = true;
			processes.add(finder);
			processes.add(new Proc("SwitchResX Daemon", true));
			String extra = System.getProperty("applescript.standin.windows", "");
			for (String proc : extra.split(";")) {
				if (proc.isEmpty())
					continue;
				String[] pw = proc.split("=", 2);
				Proc p = null;
				for (Proc q : processes)
					if (q.name.equals(pw[0]))
						p = q;
				if (p == null) {
					p = new Proc(pw[0], false);
					processes.add(p);
				}
				if (pw.length > 1)
					for (String w : pw[1].split("\\|"))
						p.windows.add(new Win(w, 20 * p.windows.size(), 44 + 20 * p.windows.size(), 640, 480));
			}
			for (String set : System.getProperty("applescript.standin.displaysets",
					"0:no external display,1:one external display,2:two external displays").split(",")) {
				String[] in = set.split(":", 2);
				displaySets.add(new DisplaySet(Long.parseLong(in[0].trim()), in[1]));
			}
			displaySets.get(0).active = true;
			for (String doc : System.getProperty("applescript.standin.documents", "").split(File.pathSeparator)) {
				if (doc.isEmpty())
					continue;
				try {
					open(new File(doc));
				} catch (ScriptException e) {
					throw new IllegalArgumentException(e.getMessage(), e);
				}
			}
		}

		Object run(String s) throws ScriptException {
			Matcher m;
			if ((m = APP_FILE_ID.matcher(s)).matches())
				return bool(apps.contains(unquote(m.group(1))));
			if ((m = FILE_EXISTS.matcher(s)).matches())
				return bool(new File(unquote(m.group(1))).exists());
			if ((m = SKIM_OPEN.matcher(s)).matches())
				return open(new File(unquote(m.group(1)))).hfs();
			if ((m = SKIM_DOCUMENT.matcher(s)).matches()) {
				String id = unquote(m.group(1));
				for (Doc d : new ArrayList<>(documents)) {
					if (!d.hfs().equals(id))
						continue;
					Object r = run(m.group(2), d, null, null);
					if (r instanceof Return)
						return ((Return) r).value;
					if (r == EXIT)
						break;
				}
				return null;
			}
			if ((m = SKIM_WINDOW.matcher(s)).matches()) {
				String id = unquote(m.group(1));
				for (Win w : new ArrayList<>(skimWindows())) {
					if (!w.doc.hfs().equals(id))
						continue;
					try {
						Object r = run(m.group(2), w.doc, w, skim);
						if (r instanceof Return)
							return ((Return) r).value;
						if (r == EXIT)
							break;
					} catch (ScriptException e) {
						// the script's try block swallows the error of this window
					}
				}
				return null;
			}
			if (SKIM_OPEN_DOCUMENTS.matcher(s).matches()) {
				ArrayList<ArrayList<String>> ret = new ArrayList<>();
				for (Doc d : documents)
					ret.add(new ArrayList<>(Arrays.asList(d.file.getAbsolutePath(), d.hfs())));
				return ret;
			}
			if ((m = SE_WINDOW.matcher(s)).matches()) {
				String pn = unquote(m.group(1)), wn = unquote(m.group(2));
				for (Proc p : processes) {
					if (!p.name.equals(pn))
						continue;
					for (Win w : new ArrayList<>(p.windows)) {
						if (!w.name.equals(wn))
							continue;
						Object r = run(m.group(3), w.doc, w, p);
						// the script returns after the first matching window
						return r instanceof Return ? ((Return) r).value : null;
					}
				}
				return null;
			}
			if ((m = SE_WINDOW_NAMES.matcher(s)).matches()) {
				ArrayList<String> ret = new ArrayList<>();
				for (Proc p : processes)
					if (!p.backgroundOnly && p.name.equals(unquote(m.group(1))))
						for (Win w : p.windows)
							ret.add(w.name);
				return ret;
			}
			if (SE_PROCESS_NAMES.matcher(s).matches()) {
				ArrayList<String> ret = new ArrayList<>();
				for (Proc p : processes)
					if (!p.backgroundOnly && !ret.contains(p.name))
						ret.add(p.name);
				return ret;
			}
			if ((m = SRX_USE.matcher(s)).matches()) {
				long id = Long.parseLong(m.group(1));
				List<DisplaySet> found = new ArrayList<>();
				for (DisplaySet d : displaySets)
					if (d.id == id)
						found.add(d);
				if (found.size() != 1)
					return "error";
				for (DisplaySet d : displaySets)
					d.active = d == found.get(0);
				return null;
			}
			if (SRX_ACTIVE.matcher(s).matches()) {
				List<Long> ids = new ArrayList<>();
				for (DisplaySet d : displaySets)
					if (d.active)
						ids.add(Long.valueOf(d.id));
				return ids.size() == 1 ? ids.get(0) : "error";
			}
			throw new ScriptException("the AppleScript stand-in does not know this script:\n" + s);
		}

		List<Win> skimWindows() {
			return skim == null ? new ArrayList<>() : skim.windows;
		}

		Doc open(File file) throws ScriptException {
			for (Doc d : documents)
				if (d.file.getAbsoluteFile().equals(file.getAbsoluteFile()))
					return d;
			Doc d = new Doc(file.getAbsoluteFile());
			d.pages = countPages(file);
			if (skim == null) {
				skim = new Proc("Skim", false);
				processes.add(skim);
			}
			int n = skim.windows.size();
			d.window = new Win(file.getName(), 100 + 20 * n, 100 + 20 * n, 600, 800);
			d.window.doc = d;
			documents.add(d);
			skim.windows.add(0, d.window);
			return d;
		}

		static int countPages(File file) throws ScriptException {
			String pdf;
			try {
				pdf = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
			} catch (IOException e) {
				throw new ScriptException("Skim: the file " + file + " could not be opened: " + e);
			}
			if (!pdf.startsWith("%PDF"))
				throw new ScriptException("Skim: the file " + file + " is no PDF document");
			int pages = 0;
			Matcher m = Pattern.compile("/Type\\s*/Page(?![A-Za-z])").matcher(pdf);
			while (m.find())
				pages++;
			if (pages == 0) {
				// pages inside compressed object streams: take the page tree's count
				m = Pattern.compile("/Count\\s+(\\d+)").matcher(pdf);
				while (m.find())
					pages = Math.max(pages, Integer.parseInt(m.group(1)));
			}
			return Math.max(pages, 1);
		}

		void bringToFront(Proc p) {
			for (Proc q : processes)
				q.frontmost = q == p;
		}

		/** runs the statements of a loop body; d, w and p are the loop variables in scope */
		Object run(String body, Doc d, Win w, Proc p) throws ScriptException {
			for (String st : body.split("\n")) {
				Matcher m;
				if (st.equals("exit"))
					return EXIT;
				if (st.equals("activate")) {
					bringToFront(skim);
				} else if (d != null && st.equals("return count pages of d")) {
					return new Return(Long.valueOf(d.pages));
				} else if (d != null && st.equals("return index of current page of d")) {
					return new Return(Long.valueOf(d.current));
				} else if (d != null && (m = GO_TO_PAGE.matcher(st)).matches()) {
					goTo(d, Integer.parseInt(m.group(1)));
				} else if (d != null && (m = GO_TO_NEXT.matcher(st)).matches()) {
					goTo(d, d.current + (m.group(1).equals("+") ? 1 : -1));
				} else if (d != null && (m = SET_MODE.matcher(st)).matches()) {
					d.mode = m.group(1);
				} else if (d != null && st.equals("return interaction mode of d as text")) {
					return new Return(d.mode);
				} else if (d != null && w != null && st.equals("revert w")) {
					d.pages = countPages(d.file);
					d.current = Math.min(d.current, d.pages);
				} else if (w != null && (m = SET_BOUNDS.matcher(st)).matches()) {
					long l = Long.parseLong(m.group(1)), t = Long.parseLong(m.group(2));
					w.x = l;
					w.y = t;
					w.width = Long.parseLong(m.group(3)) - l;
					w.height = Long.parseLong(m.group(4)) - t;
				} else if (w != null && st.equals("return bounds of w")) {
					return new Return(list(w.x, w.y, w.x + w.width, w.y + w.height));
				} else if (w != null && st.equals("activate w")) {
					bringToFront(p);
					raise(p, w);
				} else if (w != null && st.equals("return frontmost and (index of w = 1)")) {
					return new Return(bool(p.frontmost && p.windows.indexOf(w) == 0));
				} else if (w != null && st.equals("return name of w")) {
					return new Return(w.name);
				} else if (w != null && (m = SET_SIZE.matcher(st)).matches()) {
					w.width = Long.parseLong(m.group(1));
					w.height = Long.parseLong(m.group(2));
				} else if (w != null && st.equals("return size of w")) {
					return new Return(list(w.width, w.height));
				} else if (w != null && (m = SET_POSITION.matcher(st)).matches()) {
					w.x = Long.parseLong(m.group(1));
					w.y = Long.parseLong(m.group(2));
				} else if (w != null && st.equals("return position of w")) {
					return new Return(list(w.x, w.y));
				} else if (p != null && st.equals("set frontmost of p to true")) {
					bringToFront(p);
				} else if (w != null && st.equals("perform action \"AXRaise\" of w")) {
					raise(p, w);
				} else if (w != null
						&& st.equals("click (first button of w whose role description is \"minimize button\")")) {
					w.minimized = true;
				} else {
					throw new ScriptException("the AppleScript stand-in does not know the statement: " + st);
				}
			}
			return CONTINUE;
		}

		static void goTo(Doc d, int page) throws ScriptException {
			if (page < 1 || page > d.pages)
				throw new ScriptException("Skim got an error: Can't get page " + page + " of document \""
						+ d.file.getName() + "\".");
			d.current = page;
		}

		static void raise(Proc p, Win w) {
			if (p.windows.remove(w))
				p.windows.add(0, w);
			w.minimized = false;
		}
	}
}
