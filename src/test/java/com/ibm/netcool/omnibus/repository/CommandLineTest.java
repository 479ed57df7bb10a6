/*
 * Drives the CommandLine program end to end: each test writes rules, props or lookup files into a
 * temporary directory, launches the program in a separate JVM through run, and checks the exit
 * code with the captured stdout lines or stderr text. Every test goes through run, which clears
 * NC_RULES_HOME, sets OMNIHOME and then layers the test's own environment on top, so entries in
 * env win. write builds the inputs, sha1 computes the expected digests, and Result splits the
 * captured stdout into lines for exact comparisons.
 */
package com.ibm.netcool.omnibus.repository;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs CommandLine as main does, in a child JVM on the test class path (terminate calls
 * System.exit), with OMNIHOME at the checkout so that the shipped props file is read.
 */
class CommandLineTest {

	/**
	 * A new directory for each test holds both the inputs and the stdout.txt and stderr.txt
	 * captures; each run overwrites the captures, so Result keeps the text as read at the time.
	 */
	@TempDir
	Path dir;

	/**
	 * lines splits on any line terminator and gives no empty last element for a trailing newline,
	 * so an output ending in a newline compares equal to a list of just its lines.
	 */
	record Result(int code, String out, String err) {
		List<String> lines() { return out.lines().toList(); }
	}

	/**
	 * Uses the java binary of the running JVM and its class path, so the child loads the same
	 * compiled classes as the test.
	 */
	Result run(Map<String, String> env, String... args) throws Exception {
		List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), CommandLine.class.getName()));
		command.addAll(Arrays.asList(args));
		ProcessBuilder builder = new ProcessBuilder(command);
		// Removed so an inherited value cannot reach the child; a test can still set it through
		// env, because putAll runs afterwards.
		builder.environment().remove("NC_RULES_HOME");
		builder.environment().put("OMNIHOME", System.getProperty("user.dir"));
		builder.environment().putAll(env);
		// Sending the output to files instead of reading pipes means waitFor cannot stall on a
		// full pipe buffer; both files are read only after the process has ended.
		File out = dir.resolve("stdout.txt").toFile(), err = dir.resolve("stderr.txt").toFile();
		int code = builder.redirectOutput(out).redirectError(err).start().waitFor();
		return new Result(code, Files.readString(out.toPath()), Files.readString(err.toPath()));
	}

	Result run(String... args) throws Exception {
		return run(Map.of(), args);
	}

	/**
	 * Creates the parent directories first, so nested names such as rules/sub/b.rules work, and
	 * returns the written path dir.resolve(name).
	 */
	Path write(String name, String text) throws Exception {
		Path file = dir.resolve(name);
		Files.createDirectories(file.getParent());
		return Files.writeString(file, text);
	}

	/**
	 * HexFormat.of() gives lower-case hex, so the result is a 40-character SHA-1 string to compare
	 * against the program's output.
	 */
	static String sha1(byte[] data) throws Exception {
		return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(data));
	}

	@Test
	void listPrintsEachRulesFileAndNoOtherFile() throws Exception {
		Path a = write("rules/a.rules", "# a\n");
		Path b = write("rules/sub/b.rules", "# b\n");
		write("rules/notes.txt", "not rules\n");

		Result result = run("list", dir.resolve("rules").toString());
		assertEquals(0, result.code(), result.err());
		// Only .rules files are listed, including those in subdirectories; both sides become
		// TreeSets, so the comparison ignores output order.
		assertEquals(new TreeSet<>(List.of(a.toString(), b.toString())), new TreeSet<>(result.lines()));

		assertEquals(List.of(b.toString()), run("list", b.toString()).lines());
	}

	@Test
	void lstreeIndentsIncludesAndExpandedLookups() throws Exception {
		// Covers the three variable forms $TABLES, ${TABLES} and %TABLES%, which all expand from
		// the child's environment; b.rules includes c.rules, which must resolve next to b.rules as
		// sub/c.rules.
		Path a = write("a.rules", "include \"sub/b.rules\"\n"
				+ "table t1 = \"$TABLES/one.lookup\"\n"
				+ "table t2=\"${TABLES}/two.lookup\"\n"
				+ "table t3 = \"%TABLES%/three.lookup\"\n");
		Path b = write("sub/b.rules", "include \"c.rules\"\n");
		Path c = write("sub/c.rules", "# c\n");
		Path tables = dir.resolve("tables");
		Path one = write("tables/one.lookup", "1\n"), two = write("tables/two.lookup", "2\n"), three = write("tables/three.lookup", "3\n");

		Result result = run(Map.of("TABLES", tables.toString()), "lstree", a.toString());
		assertEquals(0, result.code(), result.err());
		// Each level of inclusion adds one tab. The lookups come after the include tree in the
		// order one, three, two, which is alphabetical order and not their order in a.rules.
		assertEquals(List.of(a.toString(), "\t" + b, "\t\t" + c, "\t" + one, "\t" + three, "\t" + two), result.lines());

		Path self = write("self.rules", "include \"self.rules\"\n");
		result = run("lstree", self.toString());
		assertEquals(0, result.code(), result.err());
		// A file that includes itself appears once as its own child and is not expanded again, so
		// the run ends.
		assertEquals(List.of(self.toString(), "\t" + self), result.lines());
	}

	@Test
	void checksumAggregatesIncludesAndMarksMissingOnes() throws Exception {
		Path a = write("a.rules", "include \"b.rules\"\n");
		Path b = write("b.rules", "# b\n");
		Path broken = write("sub/broken.rules", "include \"missing.rules\"\n");

		Result result = run("list", "-checksum", dir.toString());
		assertEquals(0, result.code(), result.err());
		String digestA = sha1(Files.readAllBytes(a)), digestB = sha1(Files.readAllBytes(b));
		// The expected digest for a.rules, which has includes: the digests of a and b are sorted,
		// joined without a separator and hashed again with SHA-1.
		String aggregate = sha1(String.join("", new TreeSet<>(List.of(digestA, digestB))).getBytes());
		assertTrue(result.lines().contains(aggregate + " " + a), result.out());
		assertTrue(result.lines().contains(digestB + " " + b), result.out());
		// An unresolvable include replaces the digest with 40 dashes, while the exit code stays 0
		// and the 102-008 message goes to stderr.
		assertTrue(result.lines().contains("-".repeat(40) + " " + broken), result.out());
		assertTrue(result.err().contains("[102-008]"), result.err());
	}

	@Test
	void detailsPrintsDateTimeAndSize() throws Exception {
		Path a = write("a.rules", "0123456789");

		Result result = run("list", "-details", a.toString());
		assertEquals(0, result.code(), result.err());
		// Expects a space, a date, the time, then ten spaces before 10, the byte count of
		// "0123456789", then the path.
		assertTrue(result.out().matches(" \\S+ \\d{2}:\\d{2}:\\d{2} {10}10 " + a + "\\R"), result.out());
	}

	@Test
	void shortPrintsDirectoryHeadersAndShortNames() throws Exception {
		Path a = write("rules/a.rules", "# a\n");

		Result result = run("list", "-short", dir.resolve("rules").toString());
		assertEquals(0, result.code(), result.err());
		// For a directory argument the output starts with an empty line, then the directory, then
		// the bare file names.
		assertEquals(List.of("", dir.resolve("rules").toString(), "a.rules"), result.lines().subList(0, 3));

		// With a single file argument there is no leading empty line, and -checksum and -details
		// print as labelled lines under the name.
		result = run("list", "-short", "-checksum", "-details", a.toString());
		assertEquals(dir.resolve("rules").toString(), result.lines().get(0));
		assertEquals("a.rules", result.lines().get(1));
		assertEquals("Checksum:      " + sha1(Files.readAllBytes(a)), result.lines().get(2));
		assertTrue(result.lines().get(3).startsWith("Last modified: "), result.out());
		assertEquals("Size:          4 bytes", result.lines().get(4));
	}

	@Test
	void dumppropsPrintsAllowedKeysSorted() throws Exception {
		Path props = write("p.props", "targetpath=sub\n");

		Result result = run("list", "-dumpprops", "-propsfile", props.toString(), "-messagelevel", "info");
		assertEquals(0, result.code(), result.err());
		// The properties dump goes to stderr, not stdout; log.level reflects -messagelevel, and
		// the log.maxcount and log.maxsize values appear although p.props does not set them.
		assertEquals(List.of("", "Configuration properties:", "log.level = info", "log.maxcount = 2",
				"log.maxsize = 100", "targetpath = sub"), result.err().lines().toList());
	}

	@Test
	void helpAndVersionExitWithZero() throws Exception {
		Result help = run("-help");
		assertEquals(0, help.code());
		assertTrue(help.err().contains("-messagelevel <level>         : Lowest level"), help.err());
		assertFalse(help.err().contains("not found"), help.err());

		Result version = run("list", "-version");
		assertEquals(0, version.code());
		// The third line of the version output carries the build, which is Unknown when the
		// manifest has no version.
		assertEquals("Build: Unknown", version.lines().get(2));
	}

	@Test
	void propsfileSetsRootAndTargetOrEndsTheRun() throws Exception {
		Path b = write("rules/sub/b.rules", "# b\n");
		write("rules/a.rules", "# a\n");
		// The quoted $RULES_DIR is still expanded, and targetpath sub, relative to that root,
		// narrows the listing to b.rules.
		Path props = write("p.props", "repository.root = '$RULES_DIR'\ntargetpath=sub\n");

		Result result = run(Map.of("RULES_DIR", dir.resolve("rules").toString()), "list", "-propsfile", props.toString());
		assertEquals(0, result.code(), result.err());
		assertEquals(List.of(b.toString()), result.lines());

		result = run("list", "-propsfile", write("bad.props", "colour=red\n").toString());
		assertNotEquals(0, result.code());
		assertTrue(result.err().contains("[102-018] Property colour is not allowed"), result.err());

		result = run("list", "-propsfile", dir.resolve("none.props").toString());
		assertNotEquals(0, result.code());
		assertTrue(result.err().contains("[103-002]"), result.err());
	}

	@Test
	void messagelogWritesMessagesToTheFile() throws Exception {
		Path broken = write("broken.rules", "include \"missing.rules\"\n");
		Path log = dir.resolve("messages.log");

		Result result = run("lstree", "-messagelog", log.toString(), broken.toString());
		assertEquals(0, result.code(), result.err());
		// With -messagelog the missing-include message goes to the file, leaving stderr empty.
		assertEquals("", result.err());
		assertTrue(Files.readString(log).contains("[102-008] File missing.rules not found"), Files.readString(log));

		result = run("list", "-messagelog", log.toString(), "-propsfile", write("p.props", "log.maxsize=big\n").toString());
		assertNotEquals(0, result.code());
		// A malformed log setting ends the run, and its message still reaches stderr even though
		// -messagelog was given.
		assertTrue(result.err().contains("[102-019] The value of log.maxsize is not a whole number"), result.err());
	}

	@Test
	void messagelevelDebugLogsPropertiesAndUnknownLevelEndsTheRun() throws Exception {
		Path a = write("a.rules", "# a\n");

		Result result = run("list", "-messagelevel", "debug", a.toString());
		assertEquals(0, result.code(), result.err());
		// At debug level the effective properties are logged, and targetpath equals the file given
		// on the command line.
		assertTrue(result.err().contains("[105-002]") && result.err().contains("[105-003] targetpath = " + a)
				&& result.err().contains("[105-004]"), result.err());

		result = run("list", "-messagelevel", "loud", a.toString());
		assertNotEquals(0, result.code());
		assertTrue(result.err().contains("[102-020] Invalid value loud for log.level"), result.err());
	}

	@Test
	void mistakesEndTheRunWithTheirMessage() throws Exception {
		// Each row is the expected message key followed by the arguments; the run must fail and
		// print usage.
		for (String[] mistake : new String[][] {
				{ "102-022", "list", "-colour" },
				{ "102-023", "show", dir.toString() },
				{ "102-021", "list", "-messagelevel" } }) {
			// Drops the key so that only the arguments are passed.
			Result result = run(Arrays.copyOfRange(mistake, 1, mistake.length));
			assertNotEquals(0, result.code());
			assertTrue(result.err().contains("[" + mistake[0] + "]") && result.err().contains("Usage:"), result.err());
		}
		Result result = run("list", dir.resolve("none").toString());
		assertNotEquals(0, result.code());
		assertTrue(result.err().contains("[102-008]"), result.err());
	}
}
