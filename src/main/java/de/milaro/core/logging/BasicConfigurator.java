package de.milaro.core.logging;

import de.milaro.core.logging.data.ConsoleAppender;
import de.milaro.core.logging.data.FileAppender;
import de.milaro.core.logging.data.Filter;
import de.milaro.core.logging.data.SocketAppender;
import de.milaro.core.logging.data.XMLAppender;
import de.milaro.core.logging.data.XMLLogger;
import de.milaro.core.logging.data.XMLRootLogger;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configurator;

/**
 * Class that handles all configurations of loggers on runtime.
 */
public class BasicConfigurator {
	
	private static File tempFile;
	
	private static final Logger LOGGER = LogManager.getLogger();
	
	private static ArrayList<XMLAppender> appenders = new ArrayList<XMLAppender>();
	private static ArrayList<XMLLogger> loggers = new ArrayList<XMLLogger>();
	private static XMLRootLogger rootLogger;
	/**
	 * %-5p pads the level to five characters, so INFO prints as "INFO " and stays aligned; the
	 * message goes on its own indented line.
	 */
	public static final String DEFAULT_PATTERN = "%d{DATE} [%t] %-5p %c%n    Message: %m%n";
	public static final String DEFAULT_LEVEL = "DEBUG";
	public static final String SYSTEM_OUT = "SYSTEM_OUT";
	public static final String SYSTEM_ERR = "SYSTEM_ERR";
	
	public static final String STD_OUT_APPENDER_NAME = "ConApp_out";
	public static final String STD_ERR_APPENDER_NAME = "ConApp_err";
	public static final String JAYNES_SOCKET_APPENDER_NAME = "socket_jaynes";
	
	// building blocks of the generated XML configuration
	private static final String CONF_BEGIN = "<?xml version=\"1.0\" encoding=\"UTF-8\"?> \n <configuration name=\"BasicConfigurator Logging Configuration\">\n";
	private static final String CONF_END = "</configuration>";
	private static final String APPENDER_BEGIN = "<appenders>\n";
	private static final String APPENDER_END = "</appenders>\n";
	private static final String LOGGER_BEGIN = "<loggers>\n";
	private static final String LOGGER_END = "</loggers>\n";
	
	private static final String ALL = "all";
	private static final String INFO = "info";
	private static final String WARN = "warn";
	private static final String ACCEPT = "ACCEPT";
	private static final String DENY = "DENY";
	
	// flag to configure once
	private static boolean configured = false;
	
	/**
	 * Configures the log4j logger with a temporary file with the help of a default configuration.
	 */
	public static void configure() {
		configure(Level.toLevel(DEFAULT_LEVEL), DEFAULT_PATTERN);
	}
	
	/**
	 * Configures the log4j logger with a temporary file with the help of a default configuration.
	 * 
	 * @param pattern
	 *           for log outputs.
	 */
	public static void configure(String pattern) {
		configure(Level.toLevel(DEFAULT_LEVEL), pattern);
	}
	
	/**
	 * Configures the log4j logger with a temporary file with the help of a default configuration.
	 * 
	 * @param level
	 *           to be set as root-level.
	 * @param pattern
	 *           for log outputs.
	 */
	public static synchronized void configure(Level level, String pattern) {
		LoggerContext ctx = (LoggerContext)LogManager.getContext(false);
		
		// Only the first call configures; later calls, even with another level or pattern, just
		// log a trace message and change nothing.
		if (tempFile == null && !configured) {
			String tempDir = System.getProperty("java.io.tmpdir");
			
			if (tempDir != null) {
				// A newly created file with a unique name in the temp directory; every later change
				// rewrites this same file.
				try {
					tempFile = File.createTempFile("BasicConfiguratorLog4jConf", ".xml", new File(tempDir));
					tempFile.deleteOnExit();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				try {
					// Only reached when java.io.tmpdir is unset; if creating the file fails,
					// tempFile stays null.
					tempFile = File.createTempFile("BasicConfiguratorLog4jConf", ".xml");
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// The console-only default is used unless the current context already runs a
			// configuration of that name or the webstart property is set; in those cases the fixed
			// setup with stdout, stderr and socket appenders is loaded.
			if (!ctx.getConfiguration().getName().equals("SmartLab Logging Configuration") && System.getProperty("webstart") == null) {
				loadDefaultConf(level.toString(), pattern);
			} else {
				loadXMLConf();
			}
			configured = true;
		} else {
			LOGGER.trace("BasicConfigurot has allready been configured.");
		}
	}
	
	/**
	 * Configures the log4j logger with the given root-level and the default pattern.
	 * 
	 * @param level
	 *           to be set as root-level.
	 */
	public static void configure(Level level) {
		configure(level, DEFAULT_PATTERN);
	}
	
	public static boolean isConfigured() {
		return configured;
	}
	
	/**
	 * Creates a spezific configuration that is often used.
	 */
	private static void loadXMLConf() {
		// create a ConsoleAppender that prints all messages below warn on SystemOut
		// with DEFAULT_PATTERN
		appenders.add(new ConsoleAppender(STD_OUT_APPENDER_NAME, DEFAULT_PATTERN, SYSTEM_OUT, new Filter(WARN, DENY, ACCEPT)));
		
		// create a ConsoleAppender that only print messages of warn and above on SystemErr
		// with DEFAULT_PATTERN
		appenders.add(new ConsoleAppender(STD_ERR_APPENDER_NAME, DEFAULT_PATTERN, SYSTEM_ERR, new Filter(WARN, ACCEPT, DENY)));
		
		// create a SocketAppender that prints all messages of info or above on the remote log socket
		// with DEFAULT_PATTERN
		appenders.add(new SocketAppender(JAYNES_SOCKET_APPENDER_NAME, "logserver.example", "21890", "60000", "UDP", DEFAULT_PATTERN, new Filter(INFO, ACCEPT, DENY)));
		
		// create loggers with their levels
		loggers.add(new XMLLogger(STD_OUT_APPENDER_NAME, INFO));
		// These packages are raised to warn, so their info and debug messages are dropped.
		loggers.add(new XMLLogger("de.milaro.core.base.Type", WARN));
		loggers.add(new XMLLogger("de.milaro.core.pojop", WARN));
		loggers.add(new XMLLogger("de.milaro.core.base.util.GetJarData", WARN));
		loggers.add(new XMLLogger("de.milaro.applications.labgui", WARN));
		loggers.add(new XMLLogger("de.milaro.core.sexpression.util.gui.DefaultRepresentationComponent", WARN));
		
		// create root Logger
		rootLogger = new XMLRootLogger(INFO, new ArrayList<String>());
		
		// add appenders to root
		rootLogger.appenderRefNames.add(STD_OUT_APPENDER_NAME);
		rootLogger.appenderRefNames.add(STD_ERR_APPENDER_NAME);
		rootLogger.appenderRefNames.add(JAYNES_SOCKET_APPENDER_NAME);
		
		// The file is written and loaded only after all lists are filled.
		createConfigFile();
	}
	
	/**
	 * Creates a default configuration to print all messages to SystemOut.
	 * 
	 * @param level
	 *           the root level
	 * @param pattern
	 *           for log outputs
	 */
	private static void loadDefaultConf(String level, String pattern) {
		// add default appender without filter that prints to SystemOut
		// with the given pattern
		appenders.add(new ConsoleAppender(STD_OUT_APPENDER_NAME, pattern, SYSTEM_OUT, null));
		
		// create root Logger
		rootLogger = new XMLRootLogger(level, new ArrayList<String>());
		
		// add the appender to appenderRefNames
		rootLogger.appenderRefNames.add(STD_OUT_APPENDER_NAME);
		
		createConfigFile();
	}
	
	/**
	 * Adds a FileAppender with the given parameters.
	 * 
	 * @param name
	 *           of the appender
	 * @param pattern
	 *           for the log messages
	 * @param path
	 *           of the log file
	 * @param appendFile
	 *           whether to append to the file
	 * @param level
	 *           minimum level accepted by the appender
	 */
	public static synchronized void addFileAppender(String name, String pattern, String path, String appendFile, String level) {
		// configure must have run first, because rootLogger is null until then. The appender is
		// also referenced from the root logger, so it receives every message that passes its own
		// filter.
		appenders.add(new FileAppender(name, path, pattern, appendFile, new Filter(level, ACCEPT, DENY)));
		rootLogger.appenderRefNames.add(name);
		createConfigFile();
	}
	
	/**
	 * Adds a FileAppender that receives the messages of one category only (and of its
	 * sub-categories). The category gets a logger without a level of its own if it has none.
	 */
	public static synchronized void addFileAppender(String name, String pattern, String path, String appendFile, String level, String category) {
		appenders.add(new FileAppender(name, path, pattern, appendFile, new Filter(level, ACCEPT, DENY)));
		XMLLogger target = null;
		for (XMLLogger logger : loggers) {
			if (logger.name.equals(category)) {
				target = logger;
			}
		}
		if (target == null) {
			loggers.add(target = new XMLLogger(category, null));
		}
		target.appenderRefNames.add(name);
		createConfigFile();
	}
	
	/**
	 * Adds a ConsoleAppender to the LoggerFactory.
	 * 
	 * @param name
	 *           of the appender
	 * @param pattern
	 *           for the log messages
	 * @param stream
	 *           like SystemOut
	 * @param level
	 *           minimum level accepted by the appender
	 */
	public static synchronized void addConsoleAppender(String name, String pattern, String stream, String level) {
		// Same precondition as addFileAppender: rootLogger must be set.
		appenders.add(new ConsoleAppender(name, pattern, stream, new Filter(level, ACCEPT, DENY)));
		rootLogger.appenderRefNames.add(name);
		createConfigFile();
	}
	
	/**
	 * Removes all appenders, loggers and root.appenderRefNames by the name of the appender.
	 * 
	 * @param AppenderName
	 *           name of the appender to remove
	 */
	public static synchronized void removeAppenderByName(String AppenderName) {
		// search for Appender
		for (Iterator<XMLAppender> it = appenders.iterator(); it.hasNext();) {
			// Removes every entry with this name, not just the first. A logger with the same name
			// goes too, such as the one loadXMLConf adds under the stdout appender's name.
			if (it.next().name.equals(AppenderName)) {
				it.remove();
			}
		}
		// search for Logger
		for (Iterator<XMLLogger> it = loggers.iterator(); it.hasNext();) {
			XMLLogger logger = it.next();
			if (logger.name.equals(AppenderName)) {
				it.remove();
			} else {
				logger.appenderRefNames.removeAll(Collections.singleton(AppenderName));
			}
		}
		// search for appenderRefs
		for (Iterator<String> it = rootLogger.appenderRefNames.iterator(); it.hasNext();) {
			if (it.next().equals(AppenderName)) {
				it.remove();
			}
		}
		// creat a new configFile for the LoggerFactory
		createConfigFile();
	}
	
	/**
	 * Finds the root logger level.
	 * 
	 * @return the level of the root logger
	 */
	public static String getRootLoggerLevel() {
		return rootLogger.level;
	}
	
	/**
	 * Returns the level of a logger.
	 * 
	 * @param loggerName
	 *           name of the logger
	 * @return the level of the logger, or <code>null</code> if there is none
	 */
	public static synchronized String getLoggerLevel(String loggerName) {
		String level = null;
		// If several loggers share the name, the level of the last one is returned.
		for (XMLLogger logger : loggers) {
			if (logger.name.equals(loggerName)) {
				level = logger.level;
			}
		}
		return level;
	}
	
	/**
	 * Sets the root level.
	 * 
	 * @param level
	 *           new root level
	 */
	public static synchronized void setRootLoggerLevel(String level) {
		rootLogger.level = level;
		createConfigFile();
	}
	
	/**
	 * Sets the level of a logger.
	 * 
	 * @param LoggerName
	 *           name of the logger
	 * @param level
	 *           new level
	 */
	public static synchronized void setLoggerLevel(String LoggerName, String level) {
		// All loggers with this name change. An unknown name changes nothing, yet the file is
		// still rewritten and reloaded.
		for (XMLLogger logger : loggers) {
			if (logger.name.equals(LoggerName)) {
				logger.level = level;
			}
		}
		createConfigFile();
	}
	
	/**
	 * Sets the level of a Appender.
	 * 
	 * @param appenderName
	 *           name of the appender
	 * @param level
	 *           minimum level accepted by the appender
	 */
	@SuppressWarnings("static-access")
	public static synchronized void setAppenderLevel(String appenderName, String level) {
		// The appender is rebuilt, not changed in place: all settings are copied and only the
		// filter is replaced.
		XMLAppender appenderUpdate = null;
		int indexToRemove = -1;
		boolean modifyAppender = false;
		for (XMLAppender app : appenders) {
			// The loop visits every appender; with duplicate names only the last match is
			// replaced.
			if (app.name.equals(appenderName)) {
				Filter newFilter = new Filter(level, ACCEPT, DENY);
				if (app instanceof ConsoleAppender) {
					appenderUpdate = new ConsoleAppender(app.name, ((ConsoleAppender)app).pattern, ((ConsoleAppender)app).target, newFilter);
					modifyAppender = true;
					indexToRemove = appenders.indexOf(app);
				} else if (app instanceof SocketAppender) {
					appenderUpdate = new SocketAppender(app.name, ((SocketAppender)app).host, ((SocketAppender)app).port, ((SocketAppender)app).reconnectionDelay, ((SocketAppender)app).protocol,
							((SocketAppender)app).pattern, newFilter);
					modifyAppender = true;
					indexToRemove = appenders.indexOf(app);
				} else if (app instanceof FileAppender) {
					appenderUpdate = new FileAppender(app.name, ((FileAppender)app).fileName, ((FileAppender)app).pattern, ((FileAppender)app).append, newFilter);
					modifyAppender = true;
					indexToRemove = appenders.indexOf(app);
				}
			}
		}
		if (appenders != null && modifyAppender) {
			// The new appender is added at the end before the old one is removed by index. Adding
			// at the end keeps that index valid, but the appender moves to the last position in
			// the generated file. An appender of any other type leaves the list unchanged.
			appenders.add(appenderUpdate);
			appenders.remove(indexToRemove);
		}
		createConfigFile();
	}
	
	/**
	 * Sets a filter for a Appender by the name of the appender.
	 * 
	 * @param appenderName
	 *           name of the appender
	 */
	@SuppressWarnings("static-access")
	public static void removeAppenderFilter(String appenderName) {
		// The filter is not removed; it is replaced by one at level all.
		setAppenderLevel(appenderName, ALL);
	}
	
	/**
	 * Creates the whole configuration file with the use of the objects that represents appenders, loggers and root.
	 */
	@SuppressWarnings("static-access")
	private static void createConfigFile() {
		FileWriter fileWriter = null;
		try {
			// The whole file is rebuilt from the current lists on every change, and FileWriter
			// truncates the old content.
			fileWriter = new FileWriter(tempFile);
			fileWriter.write(assembleFile());
			fileWriter.flush();
		} catch (IOException e) {
			LOGGER.error("Creating/Writing  FileWriter failed.", e);
			e.printStackTrace();
		} finally {
			try {
				if (fileWriter != null) fileWriter.close();
				// In finally, so the configuration is reloaded even when writing failed, then from
				// whatever the file holds. If close throws, the reload is skipped. reconfigure
				// applies the file on every call, also when the context already has this location.
				Configurator.reconfigure(tempFile.toURI());
			} catch (IOException e) {
				LOGGER.error("Closing file failed.", e);
			}
		}
	}
	
	/**
	 * Sets a specific category logger for a logger. This method will add a new logger if no logger with the given name exist..
	 * 
	 * @param categoryName
	 *           the name of the logger as well as as the name of the appender that will be set
	 * @param newLevel
	 *           new level of the logger
	 */
	public static synchronized void setCategoryLogger(String categoryName, String newLevel) {
		boolean categoryExists = false;
		
		// Every logger with this name gets the level; a new logger is added only when none
		// matched.
		for (XMLLogger logger : loggers) {
			if (logger.name.equals(categoryName)) {
				logger.level = newLevel;
				categoryExists = true;
			}
		}
		if (!categoryExists) {
			loggers.add(new XMLLogger(categoryName, newLevel));
		}
		createConfigFile();
	}
	
	/**
	 * Gets the actual level of the logger with the category name
	 * 
	 * @param catName
	 *           name of the category logger
	 * @return the level of the first matching logger, otherwise the root level
	 */
	public static synchronized String getCategoryLevel(String catName) {
		// The first match wins here, unlike getLoggerLevel, which returns the last.
		for (XMLLogger logger : loggers) {
			if (logger.name.equals(catName)) {
				return logger.level;
			}
		}
		return rootLogger.level;
	}
	
	/**
	 * Assembles the XML-output for the configuration file.
	 * 
	 * @return the XML-formated log4j logger configuration
	 */
	private static String assembleFile() {
		// Output order: appenders, then the named loggers, then the root logger last inside the
		// loggers element. Each entry contributes its own toString.
		String content = CONF_BEGIN + APPENDER_BEGIN;
		
		for (XMLAppender appender : appenders) {
			content += appender;
		}
		
		content += APPENDER_END + LOGGER_BEGIN;
		
		for (XMLLogger logger : loggers) {
			content += logger;
		}
		content += rootLogger + LOGGER_END;
		content += CONF_END;
		
		return content;
	}
	
	/**
	 * Returns an instance of the temporary file that used to configure the LoggerFactory.
	 * 
	 * @return file is the temporary file that use as configuration file
	 */
	public static File getTempFile() {
		return tempFile;
	}
	
	/**
	 * Writes messages in all log levels for testing.
	 */
	public static void test() {
		LOGGER.trace("Trace message.");
		LOGGER.debug("Debug message.");
		LOGGER.info("Info message.");
		LOGGER.warn("Warn message.");
		LOGGER.error("Error message.");
		LOGGER.fatal("Fatal message.");
	}
}
