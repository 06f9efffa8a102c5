/*
 * Checks that BasicConfigurator's runtime changes to Log4j 2 take effect at once: root and
 * category levels as a logger sees them, a file appender with its own threshold, and a file
 * appender bound to one category. Logging is configured only once per JVM, so the later calls work
 * on whatever configuration already exists. The test resets the category and root levels it
 * changed before the second part starts.
 */
package de.milaro.core.logging;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BasicConfiguratorTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	
	@Test
	public void levelCategoryAndFileChangesTakeEffect() throws Exception {
		// configure runs only when no earlier test configured logging; java.io.tmpdir is
		// redirected for that call alone and is restored in finally, even if configure fails.
		if (!BasicConfigurator.isConfigured()) {
			// keep the generated configuration file out of the shared temp directory
			String tmpDir = System.getProperty("java.io.tmpdir");
			System.setProperty("java.io.tmpdir", tmp.getRoot().getPath());
			try {
				BasicConfigurator.configure(Level.INFO);
			} finally {
				System.setProperty("java.io.tmpdir", tmpDir);
			}
		}
		Logger logger = LogManager.getLogger("de.milaro.test.level");
		
		BasicConfigurator.setRootLoggerLevel("INFO");
		assertFalse(logger.isDebugEnabled());
		
		BasicConfigurator.setRootLoggerLevel("DEBUG");
		assertTrue(logger.isDebugEnabled());
		
		// The category level overrides the root's DEBUG for de.milaro.test and the loggers below
		// it, so de.milaro.test.level now drops WARN as well.
		BasicConfigurator.setCategoryLogger("de.milaro.test", "ERROR");
		assertFalse(logger.isWarnEnabled());
		
		File log = new File(tmp.getRoot(), "test.log");
		// The last argument is the file's threshold: the WARN from de.milaro.other passes the root
		// level but stays below ERROR, so it must not reach the file.
		BasicConfigurator.addFileAppender("test_file", "%m%n", log.getPath(), "false", "ERROR");
		try {
			logger.error("door open");
			LogManager.getLogger("de.milaro.other").warn("below the file level");
			
			// RandomAccessFile appenders write on flush; the reconfigure below stops and flushes it
			BasicConfigurator.removeAppenderByName("test_file");
			String content = new String(Files.readAllBytes(log.toPath()), "UTF-8");
			assertTrue(content, content.contains("door open"));
			assertFalse(content, content.contains("below the file level"));
		} finally {
			BasicConfigurator.setCategoryLogger("de.milaro.test", "DEBUG");
			BasicConfigurator.setRootLoggerLevel("INFO");
		}
		
		// a category's own file takes its lines at its level, the other files keep the lower ones
		File all = new File(tmp.getRoot(), "all.log");
		File cat = new File(tmp.getRoot(), "cat.log");
		BasicConfigurator.addFileAppender("all_file", "%m%n", all.getPath(), "false", "INFO");
		// The extra argument binds cat_file to de.milaro.testcat at WARN. Both appenders are
		// removed before either file is read, so their buffered lines are written first.
		BasicConfigurator.addFileAppender("cat_file", "%m%n", cat.getPath(), "false", "WARN", "de.milaro.testcat");
		LogManager.getLogger("de.milaro.testcat").info("info of the category");
		BasicConfigurator.removeAppenderByName("cat_file");
		BasicConfigurator.removeAppenderByName("all_file");
		String content = new String(Files.readAllBytes(all.toPath()), "UTF-8");
		assertTrue(content, content.contains("info of the category"));
		content = new String(Files.readAllBytes(cat.toPath()), "UTF-8");
		assertFalse(content, content.contains("info of the category"));
	}
}
