/*
 * Declares storage operations for site records (Crawler_SiteTable). These cover lookup by id, full
 * and paged listing, counts, creating and persisting sites, several digest resets, crawl interval
 * adjustment and the sidebar pin flag.
 */
package app.crawler;

import com.evsaro.crawler.model.Crawler_SiteTable;

import java.util.List;

public interface CrawlSiteDao {

    List<Crawler_SiteTable> listAll();

    Crawler_SiteTable findFirst();

    boolean exists(Long id);

    /**
     * CrawlExecutor.fetch treats a null result as an unknown site and raises CrawlException.
     */
    Crawler_SiteTable findById(Long id);

    Crawler_SiteTable requireSite(Long siteId);

    Long save(Crawler_SiteTable site);

    boolean resetDigestById(Long id);

    boolean resetDigest(Crawler_SiteTable entity);

    boolean update(Crawler_SiteTable entity);

    boolean isNameTaken(Long id, String name);

    List<Crawler_SiteTable> listAllSites();

    boolean deleteById(Long id);

    boolean resetDigestByPlugin(Long id);

    boolean resetDigestByRequest(Long id);

    boolean resetDigestBySession(Long id);

    boolean merge(Crawler_SiteTable entity);

    int countByUrlCheck(Long id);

    Crawler_SiteTable createSite(String name, String url, Integer updateMode, Long urlfetchPluginId, boolean isEngine, Long requestId, boolean autoInterval, Integer interval, Integer intervalMin, Integer intervalMax, boolean pin2Sidebar, Integer maxSize, Integer skipRows, Boolean newDataInEndPage, String realtimeCrawl);

    Long persistSite(Crawler_SiteTable site, String url, boolean engine, Long pluginId, String charset, String headers, boolean autoInterval, Integer interval, Integer intervalMin, Integer intervalMax, Integer maxSize, Integer skipRows, Boolean newDataInEndPage, Integer updateMode);

    Integer adjustInterval(Long id, int step);

    Integer updateInterval(Long id, boolean autoInterval, Integer interval, Integer intervalMin, Integer intervalMax);

    List<Crawler_SiteTable> listPage(Integer first, Integer max);

    Integer countAll();

    boolean setPin2Sidebar(Long id, boolean pin2Sidebar);

    List<Crawler_SiteTable> listByPin2Sidebar(boolean pin2Sidebar);
}
