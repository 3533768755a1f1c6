/*
 * Contract for adding a site's crawl URLs, implemented by ApiUrlSourceImpl, which AppContext
 * builds.
 */
package app.crawler;

public interface ApiUrlSource {
	String buildApiUrls(Long siteId);

	Integer addUrlsInline(Long siteId, String batchUrls, Long pluginId);

	Integer addUrlsByLine(Long siteId, String batchUrls);

	Integer addUrlRange(Long siteId, String urlParam, Integer minUrlParam, Integer maxUrlParam);
}
