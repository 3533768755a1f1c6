/*
 * Sends errors to LogUtil at error level; every variant ends in LogUtil.error with the throwable
 * attached.
 */
package app.crawler;

/**
 * Logs errors with their stack traces.
 */
public final class ErrorLogger {

	public static void logError(String message, Throwable e) {
		LogUtil.error(message, e);
	}

	public static void error(String message, Throwable e) {
		LogUtil.error(message, e);
	}

	public static void logError(Throwable e) {
		// A throwable with no message is logged with the text "null".
		LogUtil.error(String.valueOf(e.getMessage()), e);
	}

	public static void logException(Throwable e) {
		logError(e);
	}

	public static void log(Throwable e) {
		logError(e);
	}
}
