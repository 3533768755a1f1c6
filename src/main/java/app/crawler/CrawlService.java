package app.crawler;

import com.evsaro.crawler.model.Crawler_SiteTable;

/** The crawl service (CrawlExecutor): starts a site's crawl, runs one task, retries a failed one. */
public interface CrawlService {
	void startCrawl(Crawler_SiteTable site, Long logId);

	String fetch(CrawlTask task, String spiderName);

	boolean retry(CrawlTask task, Long siteId, String specifiedSpiderName, Integer retryReason, boolean isRecordRetry);
}
