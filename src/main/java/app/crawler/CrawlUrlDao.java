/*
 * Declares the storage operations for crawl URL records, which are scoped by a site id. Callers
 * can add, look up, update status or reset, merge, count, page through and delete URLs one at a
 * time, in batches or for a whole site.
 */
package app.crawler;

import com.evsaro.crawler.model.Crawler_CrawlUrlTable;

import java.util.List;

public interface CrawlUrlDao {

	boolean addLinks(String url, Long siteId, String linksJson);

	String getUrlById(Long id);

	Crawler_CrawlUrlTable findByUrl(Long siteId, String url);

	boolean addUrl(String url, Long siteId, Long pluginId, Long originId);

	boolean saveUrl(Crawler_CrawlUrlTable url);

	boolean deleteBySite(Long siteId);

	Crawler_CrawlUrlTable updateStatus(Long urlId, Integer status);

	Crawler_CrawlUrlTable resetUrl(Long urlId, Integer status);

	int countByUrl(Long siteId, String url);

	int deleteByUrls(Long siteId, String[] urls);

	/**
	 * The status filter is a String here, while updateStatus and resetUrl take an Integer status.
	 */
	List<Crawler_CrawlUrlTable> queryUrls(Long siteId, String url, String status,
			Integer first, Integer count);
	
	int countUrls(Long siteId, String url, String status);

	List<Crawler_CrawlUrlTable> listUrlsPage(Long siteId, int first, int count);

	Crawler_CrawlUrlTable findById(Long urlId);

	Crawler_CrawlUrlTable mergeUrl(Crawler_CrawlUrlTable url);

}
