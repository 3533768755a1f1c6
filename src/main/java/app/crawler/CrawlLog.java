package app.crawler;

/** The crawl log: one line per event of a site's crawl. */
public class CrawlLog {

	public void log(Long siteId, String type, String url, LogCategory category, LogLevel level, String message) {
		String line = "[" + type + "][" + category + "][" + level + "] siteId=" + siteId + ", url=" + url + ", " + message;
		if (level == LogLevel.FAILURE) {
			LogUtil.error(line);
		} else {
			LogUtil.info(line);
		}
	}
}
