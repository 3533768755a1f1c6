/*
 * Keeps a thread-safe count of recorded failures per session and logs each failure with its
 * running count.
 */
package app.crawler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/** Counts the failed (retried out) tasks of each crawl session. */
public class RetryHandler {
	private final Map<Long, AtomicInteger> retries = new ConcurrentHashMap<Long, AtomicInteger>();

	public void recordRetry(Long sessionId, Integer reason) {
		// A null session id is counted under 0. computeIfAbsent on the ConcurrentHashMap creates
		// each counter once, even under concurrent calls.
		int n = retries.computeIfAbsent(sessionId != null ? sessionId : 0L, k -> new AtomicInteger()).incrementAndGet();
		LogUtil.info("Crawl failure recorded, session=" + sessionId + ", reason=" + reason + ", count=" + n);
	}
}
