package app.crawler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/** Crawl sessions, one per crawl of a site, kept in memory. */
public class SessionService {
	private final AtomicLong lastId = new AtomicLong();
	private final Map<Long, Long> sessionSites = new ConcurrentHashMap<Long, Long>();

	public Long createSession(Long siteId, Integer mode) {
		Long sessionId = lastId.incrementAndGet();
		sessionSites.put(sessionId, siteId);
		LogUtil.info("Crawl session " + sessionId + " opened, siteId=" + siteId + ", mode=" + mode);
		return sessionId;
	}
}
