/*
 * Thin wrappers over one java.util.logging logger named "app.crawler"; info, log and logMessage
 * all make the same INFO call.
 */
package app.crawler;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The program's log.
 */
public final class LogUtil {
	private static final Logger LOG = Logger.getLogger("app.crawler");

	public static void debug(String message) {
		// FINE is below the default INFO level, so these lines are dropped unless the logger's
		// level is lowered.
		LOG.fine(message);
	}

	public static void info(String message) {
		LOG.info(message);
	}

	public static void log(String message) {
		LOG.info(message);
	}

	public static void logMessage(String message) {
		LOG.info(message);
	}

	public static void error(String message) {
		LOG.severe(message);
	}

	public static void error(String message, Throwable e) {
		LOG.log(Level.SEVERE, message, e);
	}
}
