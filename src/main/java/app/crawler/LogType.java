package app.crawler;

/** Kinds of crawl log lines. */
public enum LogType {
	LOGS
}
