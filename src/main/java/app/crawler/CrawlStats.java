/*
 * Keeps a running count for each crawl session id and logs every increment with the site and URL.
 */
package app.crawler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/** Counts the tasks each crawl session finished without success. */
public class CrawlStats {
	private final Map<Long, AtomicInteger> finished = new ConcurrentHashMap<Long, AtomicInteger>();

	public void recordFinish(Long templateId, Long sessionId, String selectorName, String url, Integer priority, Long siteId) {
		// A null session id is counted under key 0. The first call for session 7 logs count=1 and
		// the next logs count=2; counts are never reset.
		int n = finished.computeIfAbsent(sessionId != null ? sessionId : 0L, k -> new AtomicInteger()).incrementAndGet();
		LogUtil.info("Crawl finished after retries, siteId=" + siteId + ", session=" + sessionId + ", url=" + url + ", count=" + n);
	}
}
