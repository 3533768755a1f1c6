package app.crawler;

import java.util.concurrent.atomic.AtomicLong;

/** Crawl sessions, one per crawl of a site: each opened one gets the next id. */
public class SessionService {
	private final AtomicLong lastId = new AtomicLong();

	public Long createSession(Long siteId, Integer mode) {
		Long sessionId = lastId.incrementAndGet();
		LogUtil.info("Crawl session " + sessionId + " opened, siteId=" + siteId + ", mode=" + mode);
		return sessionId;
	}
}
