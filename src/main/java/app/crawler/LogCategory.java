package app.crawler;

/** What a crawl log line is about. */
public enum LogCategory {
	DATA_CRAWL
}
