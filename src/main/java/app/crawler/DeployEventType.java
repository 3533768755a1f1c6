package app.crawler;

/** Event types counted: CU crawl URLs, DAU URLs added a day, CS sites, PS published, DFD/CD crawled data, FD data of a task. */
public enum DeployEventType {
	CU, DAU, CS, PS, DFD, CD, FD
}
