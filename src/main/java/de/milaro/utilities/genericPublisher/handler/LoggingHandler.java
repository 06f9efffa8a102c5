/*
 * Registers option-parser commands that set log4j levels and add file appenders, and records every
 * created log file so the "get report data" task can hand them out. The static block builds the
 * file list, registers that task and configures base logging once. Every log-file and log-file-cat
 * overload fills in defaults (level ALL, a temporary file, delete on exit) and ends in logFile0,
 * which checks the level, picks the file, records it and adds an appender. The pattern field is
 * shared state: two commands set it, and logFile0 reads it each time it creates an appender.
 */
package de.milaro.utilities.genericPublisher.handler;

import de.milaro.core.base.annotation.P;
import de.milaro.core.base.type.Pair;
import de.milaro.core.logging.BasicConfigurator;
import de.milaro.utilities.genericPublisher.GenericPublisher;
import de.milaro.utilities.genericPublisher.TaskHandler;
import de.milaro.utilities.optionparser.Handler.HandlerCategory;
import de.milaro.utilities.optionparser.Handler.HandlerCategoryHelp;
import de.milaro.utilities.optionparser.Handler.HandlerHelp;
import de.milaro.utilities.optionparser.Handler.HandlerMethod;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.layout.PatternLayout;

/**
 * The parent is BasicHandler, so this category is placed under the basic handlers.
 */
@HandlerCategory(name = "Logging", parent = BasicHandler.class)
@HandlerCategoryHelp("Control log4j log levels. The --log-file commands create new FileAppenders, and each created log file will be included in bug reports.")
public class LoggingHandler {

	/**
	 * These are upper-case level names, e.g. "DEBUG". logFile0 checks its upper-cased level
	 * against this list.
	 */
	private static final List<String> allLevels = new ArrayList<String>() {
		{
			// The list runs from the most to the least verbose level, and its toString is what the
			// unknown-level message prints.
			add(Level.ALL.toString());
			add(Level.TRACE.toString());
			add(Level.DEBUG.toString());
			add(Level.INFO.toString());
			add(Level.WARN.toString());
			add(Level.ERROR.toString());
			add(Level.FATAL.toString());
			add(Level.OFF.toString());
		}
	};

	/**
	 * Because this is a compile-time constant, it is also joined into the help texts of
	 * log-file-pattern and log-file-layout, so changing it changes those texts too.
	 */
	private static final String DEFAULT_PATTERN = "%d{DATE} [%t] %-5p %c - %m%n";
	/**
	 * A new pattern affects only log files created afterwards. Existing appenders keep theirs.
	 */
	private static String pattern = DEFAULT_PATTERN;
	
	/**
	 * Each entry pairs a file's short name with the file itself. Entries are only ever appended,
	 * so the list size also serves as the next appender number in logFile0.
	 */
	private static final ArrayList<Pair<String,File>> logFiles;

	static {
		logFiles = new ArrayList<Pair<String,File>>();
		
		// The "get report data" task returns a copy, so the caller cannot change this list.
		TaskHandler report = new TaskHandler() {

			@Override
			public Object run(String task, Object... args) {
				return new ArrayList<Pair<String,File>>(logFiles);
			}
		};

		// The base logging configuration is set up once, when the class is first loaded.
		BasicConfigurator.configure();

		GenericPublisher.registerTaskHandler("get report data", report);

	}

	/**
	 * The order is 100 for both log-level variants.
	 */
	@HandlerMethod(name = "log-level", order = 100)
	@HandlerHelp("sets the log level of the root category")
	public static void logLevel(@P(value = "Level") String level) {
		BasicConfigurator.setRootLoggerLevel(level);
	}

	@HandlerMethod(name = "log-level", order = 100)
	@HandlerHelp("sets the log level of the given category")
	public static void logLevel(@P(value = "Category") String category, @P(value = "Level") String level) {
		BasicConfigurator.setCategoryLogger(category,level);
	}

	@HandlerMethod(name = "log-file")
	@HandlerHelp("Log all log messages to a temporary file (file name will be displayed). The file will be deleted on exit.")
	public static void logFile() throws de.milaro.utilities.genericPublisher.Exception {
		// With no arguments the level is ALL, a temporary file is used, and that file is deleted
		// on exit.
		logFile(Level.ALL.toString(), true);
	}

	@HandlerMethod(name = "log-file")
	@HandlerHelp("Log all log messages of the given level to a temporary file (file name will be displayed). The file will be deleted on exit.")
	public static void logFile(@P(value = "Level") String level) throws de.milaro.utilities.genericPublisher.Exception {
		logFile(level, true);
	}

	@HandlerMethod(name = "log-file")
	@HandlerHelp("Log all log messages of the given level to a temporary file (file name will be displayed). You can specify if you want the file to be deleted on exit.")
	public static void logFile(@P(value = "Level") String level, @P(value = "Delete_on_exit") boolean delete) throws de.milaro.utilities.genericPublisher.Exception {
		// A null file tells logFile0 to create a temporary file.
		logFile(level, null, delete);
	}

	@HandlerMethod(name = "log-file")
	@HandlerHelp("Log all log messages of the given level to the file. You can specify if you want the file to be deleted on exit.")
	public static void logFile(@P(value = "Level") String level, @P(value = "File") String file,
			@P(value = "Delete_on_exit") boolean delete) throws de.milaro.utilities.genericPublisher.Exception {
		// The root logger is passed, so logFile0 adds the appender without a category.
		logFile0(LogManager.getRootLogger(), level, file,delete);

	}

	@HandlerMethod(name = "log-file-cat")
	@HandlerHelp("Log all log messages of the category and the given level to a temporary file (file name will be displayed). The file will be deleted on exit.")
	public static void logFileCat( @P(value = "Category") String category, @P(value = "Level") String level) throws de.milaro.utilities.genericPublisher.Exception {
		logFileCat(category, level, true);
	}

	@HandlerMethod(name = "log-file-cat")
	@HandlerHelp("Log all log messages of the category and the given level to a temporary file (file name will be displayed). You can specify if you want the file to be deleted on exit.")
	public static void logFileCat( @P(value = "Category") String category, @P(value = "Level") String level,@P(value = "Delete_on_exit") boolean delete) throws de.milaro.utilities.genericPublisher.Exception {
		logFileCat(category, level, null, delete);
	}

	@HandlerMethod(name = "log-file-cat")
	@HandlerHelp("Log all log messages of the category and the given level to the file. You can specify if you want the file to be deleted on exit.")
	public static void logFileCat( @P(value = "Category") String category, @P(value = "Level") String level, @P(value = "File") String file, @P(value = "Delete_on_exit") boolean delete) throws de.milaro.utilities.genericPublisher.Exception {
		// The logger is fetched only so that logFile0 can read its name back and attach the
		// appender to that category.
		logFile0(LogManager.getLogger(category), level, file, delete);
	}
	
	@HandlerMethod(name = "log-file-pattern")
	@HandlerHelp("Set the pattern of the PatternLayout newly created log files will have. The default is " + DEFAULT_PATTERN)
	public static void setLogFilePattern( String pattern ) {
		LoggingHandler.pattern = pattern;
		// The pattern is not checked here; it is only used when the next log file is created.
		System.out.println("new layout set");
	}
	
	@HandlerMethod(name = "log-file-layout")
	@HandlerHelp("Set the Layout newly created log files will have. The default is a PatternLayout: ($static-method org.apache.logging.log4j.core.layout.PatternLayout.createLayout \"" + DEFAULT_PATTERN + "\" null null null null true false null null)")
	public static void setLogFileLayout( PatternLayout layout ) {
		// Only the conversion pattern is taken from the given layout, not the layout object.
		pattern = layout.getConversionPattern();
		System.out.println("new layout set");
	}

	/**
	 * The level is case-insensitive, e.g. "warn" becomes "WARN". An unknown level prints a message
	 * and returns without throwing.
	 */
	public static void logFile0(Logger logger, String level, String file, boolean delete) throws de.milaro.utilities.genericPublisher.Exception {
		level = level.toUpperCase();
		
		if( !allLevels.contains(level)) {
			System.err.println("Unknown level \"" + level + "\". Use one of " + allLevels);
			return;
		}
		
		// Without a file name a new temporary file is used; its name is displayed.
		File logFile;
		try {
			// new File only names the path and creates nothing, so the IOException below can come
			// only from creating a temporary file.
			logFile = (file == null) ? File.createTempFile("GenericPublisher", ".log") : new File(file);
		} catch (IOException e) {
			throw new de.milaro.utilities.genericPublisher.Exception("Could not create log file. Permission to write temporary file denied or temp directory does not exist.", e);
		}
		if (delete) {
			// This also applies to a named file: for example, "log-file WARN out.log true"
			// schedules out.log for deletion when the JVM exits.
			logFile.deleteOnExit();
		}
		
		String name;
		synchronized (logFiles) {
			// The name comes from the size before the add, so with two files already recorded the
			// new appender is "GP_File2". Reading the size and adding in one synchronized block
			// keeps two concurrent calls from getting the same name.
			name = "GP_File" + logFiles.size();
			// each log file goes into bug reports
			logFiles.add(new Pair<String, File>(logFile.getName(), logFile));
		}
		// Root is detected by logger name. The root appender is added without a category, and any
		// other logger passes its name so the appender is bound to that category.
		if (LogManager.ROOT_LOGGER_NAME.equals(logger.getName())) {
			BasicConfigurator.addFileAppender(name, pattern, logFile.getAbsolutePath(), "false", level);
		} else {
			BasicConfigurator.addFileAppender(name, pattern, logFile.getAbsolutePath(), "false", level, logger.getName());
		}
		// The absolute path is printed so that a temporary file, whose name is chosen at random,
		// can be found.
		System.out.println("logging to " + logFile.getAbsolutePath());
	}
}
