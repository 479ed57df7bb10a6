/*
 * Stand-in for the outside logging library, which no registry serves: only the members that this
 * project calls, written from its callers.
 */
package com.ibm.tivoli.omnibus.logging;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.StreamHandler;

/**
 * Creates java.util.logging loggers whose records are formatted by LogFormatter.
 */
public class CreateLogger {

	/**
	 * A new logger with the message bundle, writing to the handler only.
	 */
	public static Logger createLogger(Handler handler, String bundleName) {
		Logger logger = Logger.getAnonymousLogger(bundleName);
		logger.setUseParentHandlers(false);
		handler.setFormatter(new LogFormatter());
		logger.addHandler(handler);
		return logger;
	}

	/**
	 * A logger appending to fileName. When the file reaches maxSize kilobytes (0: no limit) it is
	 * renamed fileName.1, the older ones moved up to fileName.(maxCount-1); a maxCount below 2
	 * keeps one file and never rotates it.
	 */
	public static Logger createFileLogger(String fileName, int maxCount, int maxSize, String bundleName)
			throws IOException {
		return createLogger(new RotatingFileHandler(new File(fileName), maxCount, maxSize * 1024L), bundleName);
	}

	/**
	 * Sets the level of the logger and its handlers. Takes, in any case, ERROR, WARN and DEBUG
	 * (FINEST) and the java.util.logging names.
	 */
	public static void setLevel(String name, Logger logger) throws IllegalArgumentException {
		String upper = name.toUpperCase();
		Level level = upper.equals("ERROR") ? Level.SEVERE
				: upper.equals("WARN") ? Level.WARNING
				: upper.equals("DEBUG") ? Level.FINEST
				: Level.parse(upper);
		logger.setLevel(level);
		for (Handler handler : logger.getHandlers()) {
			handler.setLevel(level);
		}
	}

	/**
	 * Flushes, closes and removes the logger's handlers.
	 */
	public static void closeLogger(Logger logger) {
		for (Handler handler : logger.getHandlers()) {
			handler.flush();
			handler.close();
			logger.removeHandler(handler);
		}
	}

	private static class RotatingFileHandler extends StreamHandler {
		private final File file;
		private final int maxCount;
		private final long maxBytes;

		RotatingFileHandler(File file, int maxCount, long maxBytes) throws IOException {
			this.file = file;
			this.maxCount = maxCount;
			this.maxBytes = maxBytes;
			setOutputStream(new FileOutputStream(file, true));
		}

		@Override
		public synchronized void publish(LogRecord record) {
			super.publish(record);
			flush();
			if (maxBytes > 0 && maxCount > 1 && file.length() >= maxBytes) {
				close();
				for (int i = maxCount - 1; i > 0; i--) {
					File older = new File(file.getPath() + (i > 1 ? "." + (i - 1) : ""));
					new File(file.getPath() + "." + i).delete();
					older.renameTo(new File(file.getPath() + "." + i));
				}
				try {
					setOutputStream(new FileOutputStream(file, true));
				} catch (IOException e) {
					reportError(e.getMessage(), e, 0);
				}
			}
		}
	}
}
