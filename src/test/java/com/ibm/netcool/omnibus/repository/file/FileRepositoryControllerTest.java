/*
 * Tests FileRepositoryController directly against a temporary root. controller builds it from
 * Properties that name the root and the logger "test.repository", whose handlers are replaced by
 * one collecting into records, so tests check logged message keys by level. Extra settings are
 * passed as alternating key and value strings, and stream reads a repository object's contents
 * through a StringWriter.
 */
package com.ibm.netcool.omnibus.repository.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.netcool.omnibus.repository.RepositoryInvalidPathException;
import com.ibm.netcool.omnibus.repository.logging.MessageFormatter;

import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileRepositoryControllerTest {

	/**
	 * The pathRelativeToBase test reassigns this before calling controller, which moves the base.
	 */
	@TempDir
	Path root;

	/** Keeps the named logger alive and collects what the controller logs to it. */
	final Logger logger = Logger.getLogger("test.repository");
	/**
	 * JUnit creates a new instance for each test, so this holds only the current test's records,
	 * gathered across all its controller calls.
	 */
	final List<LogRecord> records = new ArrayList<>();

	FileRepositoryController controller(String... settings) {
		// The named logger is shared by the whole JVM, so detaching parent handlers and older
		// collectors keeps records off the console and stops repeated calls from adding
		// duplicates.
		logger.setUseParentHandlers(false);
		for (Handler old : logger.getHandlers()) {
			logger.removeHandler(old);
		}
		logger.addHandler(new Handler() {
			public void publish(LogRecord record) { records.add(record); }
			public void flush() { }
			public void close() { }
		});
		Properties props = new Properties();
		// Set before the extra settings, so a test can override the root or the logger.
		props.setProperty(FileRepositoryController.REPOSITORY_ROOT, root.toString());
		props.setProperty(FileRepositoryController.REPOSITORY_LOGGER, "test.repository");
		// The settings must come in pairs; an odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < settings.length; i += 2) {
			props.setProperty(settings[i], settings[i + 1]);
		}
		return new FileRepositoryController(props);
	}

	List<String> logged(Level level) {
		return records.stream().filter(r -> r.getLevel() == level).map(LogRecord::getMessage).toList();
	}

	String stream(FileRepositoryController controller, String path) throws Exception {
		StringWriter out = new StringWriter();
		controller.getRepositoryObject(path).streamContents(new PrintWriter(out));
		return out.toString();
	}

	@Test
	void streamContentsWritesTheWholeFile() throws Exception {
		// 1000 copies of an 18-character line give 18,000 characters, which must come back
		// unchanged.
		String text = "include \"b.rules\"\n".repeat(1000);
		Files.writeString(root.resolve("a.rules"), text);
		Files.writeString(root.resolve("empty.rules"), "");
		FileRepositoryController controller = controller();

		assertEquals(text, stream(controller, "a.rules"));
		assertEquals("", stream(controller, "empty.rules"));
		// Across both reads exactly one WARNING is logged, with key 103-001.
		assertEquals(List.of("103-001"), logged(Level.WARNING));
		FileNotFoundException missing = assertThrows(FileNotFoundException.class, () -> controller.getRepositoryObject("none.rules"));
		// The message names the full path under the root, not the relative name that was asked
		// for.
		assertEquals(MessageFormatter.formatMessage("106-008", root.resolve("none.rules").toString()), missing.getMessage());
	}

	@Test
	void sanitisePathStripsTheRootAndRejectsParentSteps() throws Exception {
		FileRepositoryController controller = controller();

		// Leading slashes and a drive prefix are removed, while the remaining separators are kept
		// as given.
		assertEquals("a/b.rules", controller.sanitisePath("/a/b.rules"));
		assertEquals("a\\b.rules", controller.sanitisePath("C:\\a\\b.rules"));
		assertEquals("a/b.rules", controller.sanitisePath("//a/b.rules"));
		// A .. segment is rejected with either separator, including as the last segment; null is
		// rejected too.
		assertThrows(RepositoryInvalidPathException.class, () -> controller.sanitisePath("a/../b.rules"));
		assertThrows(RepositoryInvalidPathException.class, () -> controller.sanitisePath("a\\..\\b.rules"));
		assertThrows(RepositoryInvalidPathException.class, () -> controller.sanitisePath("a/.."));
		assertThrows(RepositoryInvalidPathException.class, () -> controller.sanitisePath(null));
	}

	@Test
	void pathRelativeToBaseTakesWholeNames() throws Exception {
		Path rules = Files.createDirectories(root.resolve("x/rules"));
		Files.createDirectories(root.resolve("x/rulez"));
		Files.createDirectories(root.resolve("x/rules2"));
		root = rules;
		FileRepositoryController controller = controller();
		// toRealPath resolves any symbolic link in the temporary path, so the expected paths match
		// the canonical form the controller returns.
		Path canonical = rules.toRealPath().getParent();

		assertEquals("sub" + java.io.File.separator + "a.rules", controller.getPathRelativeToBase(rules.resolve("sub/a.rules").toFile()));
		assertEquals("", controller.getPathRelativeToBase(rules.toFile()));
		// Siblings that share the prefix rules are not inside the base and are returned as full
		// paths.
		assertEquals(canonical.resolve("rulez").toString(), controller.getPathRelativeToBase(canonical.resolve("rulez").toFile()));
		assertEquals(canonical.resolve("rules2/a.rules").toString(), controller.getPathRelativeToBase(canonical.resolve("rules2/a.rules").toFile()));
	}

	@Test
	void constructorRejectsBadSettings() throws Exception {
		Path file = Files.writeString(root.resolve("a.rules"), "");

		IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
				() -> controller(FileRepositoryController.REPOSITORY_ROOT, file.toString()));
		assertEquals(MessageFormatter.formatMessage("102-011", file.toString()), e.getMessage());
		e = assertThrows(IllegalArgumentException.class, () -> controller(FileRepositoryController.REPOSITORY_ROOT, "."));
		assertEquals(MessageFormatter.formatMessage("102-025"), e.getMessage());
		e = assertThrows(IllegalArgumentException.class, () -> controller(FileRepositoryController.LOG_FILE_NAME,
				root.resolve("log").toString(), FileRepositoryController.LOG_MAX_COUNT, "many"));
		assertEquals(MessageFormatter.formatMessage("102-019", FileRepositoryController.LOG_MAX_COUNT), e.getMessage());
		assertEquals(List.of("102-011", "102-025", "102-019"), logged(Level.SEVERE));
	}

	@Test
	void initialiseLogsStartupToTheNamedLogger() throws Exception {
		FileRepositoryController controller = controller();

		assertEquals(true, controller.initialise());
		// initialise returns true and logs these four INFO keys in this order.
		assertEquals(List.of("104-001", "104-002", "104-007", "104-008"), logged(Level.INFO));
	}
}
