package app.crawler;

import com.evsaro.crawler.model.Crawler_SiteTable;

import java.util.List;

public interface CrawlSiteDao {

    List<Crawler_SiteTable> listAll();

    Crawler_SiteTable findFirst();

    boolean exists(Long id);

    Crawler_SiteTable findById(Long id);

    Crawler_SiteTable requireSite(Long siteId);

    Long save(Crawler_SiteTable site);

    boolean deleteById(Long siteId);

    boolean update(Crawler_SiteTable old);

    boolean delete(Crawler_SiteTable entity);

    boolean updateProperty(Long id, String propertyName);

    List<Crawler_SiteTable> listAllSites();

    boolean resetById(Long siteId);

    boolean lockById(Long id);

    boolean unlockById(Long id);

    boolean isLockedById(Long siteId);

    boolean isValid(Crawler_SiteTable site);

    int countPages(Long siteId);

    Crawler_SiteTable createSite(String name, String startUrl, Integer priority, Long sessionId, boolean enabledDigest, Long createUserId, boolean auto, Integer maxPages, Integer maxDepth, Integer delay, boolean enabledJS, Integer dataFormat, Integer sessionMode, Boolean jsEngine, String charset);

    Long persistSite(Crawler_SiteTable sites, String name, boolean auto, Long createUserId, String startUrl, String charset, boolean enabledJS, Integer priority, Integer maxPages, Integer maxDepth, Integer delay, Integer dataFormat, Boolean jsEngine, Integer status);

    Integer countSessions(Long siteId, int status);

    Integer countRecords(Long siteId, boolean assigned, Integer startId, Integer endId, Integer urlId);

    List<Crawler_SiteTable> listPage(Integer page, Integer rows);

    Integer countAll();

    boolean setEnabled(Long siteId, boolean enabled);

    List<Crawler_SiteTable> listByEnabled(boolean b);
}
