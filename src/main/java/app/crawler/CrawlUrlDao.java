package app.crawler;

import com.evsaro.crawler.model.Crawler_CrawlUrlTable;

import java.util.List;

public interface CrawlUrlDao {

	boolean existsUrl(String pluginId, Long id, String queueName);

	String getUrlById(Long id);

	Crawler_CrawlUrlTable findByUrl(Long siteId, String url);

	boolean existsUrlOf(String url, Long siteId, Long ranking, Long id2);

	boolean saveUrl(Crawler_CrawlUrlTable url);

	boolean deleteUrl(Long id);

	Crawler_CrawlUrlTable findNextUrl(Long siteId, Integer ranking);

	Crawler_CrawlUrlTable findLastUrl(Long siteId, Integer ranking);

	int countByUrl(Long siteId, String md5);

	int deleteByUrls(Long siteId, String[] ids);

	List<Crawler_CrawlUrlTable> queryUrls(Long siteId, String urlregx, String titleregx,
			Integer page, Integer pageSize);
	
	int countUrls(Long siteId, String urlregx, String titleregx);

	List<Crawler_CrawlUrlTable> listUrlsPage(Long siteId, int page, int pageSize);

	Crawler_CrawlUrlTable findFirstUrl(Long siteId);

	Crawler_CrawlUrlTable mergeUrl(Crawler_CrawlUrlTable site);

}
