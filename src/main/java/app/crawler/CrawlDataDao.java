/*
 * Declares storage operations on Crawler_CrawlDataTable rows: fetch by id or ids, page through a
 * site's rows, look up or test a content digest within a site, create rows, save a fetched page,
 * and append deploy outcomes. AppContext builds the implementation and returns it through
 * getCrawlDataDao.
 */
package app.crawler;

import com.evsaro.crawler.model.Crawler_CrawlDataTable;
import com.evsaro.crawler.model.Crawler_CrawlUrlTable;
import com.evsaro.crawler.model.Crawler_SiteTable;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * The store of crawled data rows (CrawlDataRepositoryImpl).
 */
public interface CrawlDataDao {
	Crawler_CrawlDataTable getById(Long id);

	Crawler_CrawlDataTable getByIdWithData(Long id);

	/**
	 * Paged by row offset, whereas findPageBySite takes a page number with a date range.
	 */
	List<Crawler_CrawlDataTable> findPending(Long siteId, int offset, int pageSize);

	List<Crawler_CrawlDataTable> findByIds(Long[] ids);

	String getCachedSiteName(Map<Long, String> cachedSiteName, Long siteId);

	boolean saveCrawledData(Crawler_SiteTable crawlerSite, Crawler_CrawlUrlTable crawlerUrl, Long urlId, String origUrl,
			String redirectUrl, String htmlBody, Integer status, Integer maxPage, Long siteId, String requestToken,
			Long crawlerTaskId, boolean isFirstPage);

	Crawler_CrawlDataTable findByDigest(Long crawlSiteId, String digest);

	boolean existsDigest(Long crawlSiteId, String digest);

	Crawler_CrawlDataTable createData(Long crawlUrlId, String json, String url, String digest, Long crawlSiteId,
			Integer status, Date crawlDate, Long deployTaskId, String checkLog);

	Crawler_CrawlDataTable getLatestBySite(Long siteId);

	List<Crawler_CrawlDataTable> findPageBySite(Long siteId, Integer pageNo, Integer pageSize, Date startDate,
			Date endDate);

	/**
	 * The two variants record the same kind of outcome, one from a row id and one from a row
	 * already loaded.
	 */
	void appendDeployLog(Long dataId, Long deployTaskId, int status);

	void appendDeployLogOf(Crawler_CrawlDataTable data, Long deployTaskId, int status);
}
