/*
 * Builds Spider instances bound to the shared context, and keeps a thread-safe failure count per
 * spider name that it logs with each failure.
 */
package app.crawler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/** Creates the spiders that fetch and extract pages, and counts their failures. */
public class SpiderFactory {
	private final AppContext context;
	private final Map<String, AtomicInteger> failures = new ConcurrentHashMap<String, AtomicInteger>();

	public SpiderFactory(AppContext context) {
		this.context = context;
	}

	public Spider createSpider(String name) {
		// A null or empty name becomes "spider", so all unnamed spiders share one failure counter.
		return new Spider(context, name != null && !"".equals(name) ? name : "spider");
	}

	public void recordFailure(Spider spider, String message) {
		int n = failures.computeIfAbsent(spider.getName(), k -> new AtomicInteger()).incrementAndGet();
		LogUtil.error("Spider '" + spider.getName() + "' failure " + n + ": " + message);
	}
}
