package app.crawler;

/** Level of a crawl log line. */
public enum LogLevel {
	INFO, SUCCESS, FAILURE
}
