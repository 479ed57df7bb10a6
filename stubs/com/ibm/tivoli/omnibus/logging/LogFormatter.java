/*
 * Stand-in for the outside logging library, which no registry serves: only the members that this
 * project calls, written from its callers.
 */
package com.ibm.tivoli.omnibus.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * Formats a message as one log line: time, level, message key and text.
 */
public class LogFormatter extends Formatter {

	public static String formatOmnibusMessage(Level level, long millis, String key, String text) {
		String time = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date(millis));
		return String.format("%s: %s: [%s] %s", time, level.getName(), key, text);
	}

	/**
	 * The record's message is the key; its text comes from the logger's bundle, with the
	 * parameters filled in. A thrown exception follows with its stack trace.
	 */
	@Override
	public String format(LogRecord record) {
		StringBuilder line = new StringBuilder(
				formatOmnibusMessage(record.getLevel(), record.getMillis(), record.getMessage(), formatMessage(record)));
		line.append(System.lineSeparator());
		if (record.getThrown() != null) {
			StringWriter trace = new StringWriter();
			record.getThrown().printStackTrace(new PrintWriter(trace));
			line.append(trace);
		}
		return line.toString();
	}
}
