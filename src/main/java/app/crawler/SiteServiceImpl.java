/*
 * Manages crawl site records by combining three stores: the database for queries and lookups by
 * id, a cache view that holds local or remote site maps, and a rule engine that must be refreshed
 * after changes. Changes go through update(), which merges the entity, puts the merged copy into
 * the cache, and refreshes the engine for the site and for each of its data rule versions. save
 * and deleteById also adjust a deploy counter by plus or minus one under the CS event type, so
 * that the counter follows the number of sites. Lookups by name and paging go to the database,
 * while listAll and findById read only from the cache.
 */
package app.crawler;

import com.evsaro.crawler.model.Crawler_DataRulesVerTable;
import com.evsaro.crawler.model.Crawler_SiteTable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

public final class SiteServiceImpl implements CrawlSiteDao {
	private AppContext services;

	public SiteServiceImpl(AppContext context) {
		this.services = context;
	}

	/**
	 * Reads the remote site map when the cache is distributed, and otherwise reads the local map.
	 * It returns null, not an empty list, when there are no sites. The sort calls compareTo on
	 * each name, so every cached site must have a non-null name.
	 */
	@Override
	public List<Crawler_SiteTable> listAll() {
		Map<Long, Crawler_SiteTable> sites = null;
		List<Crawler_SiteTable> results = null;
		CacheView cacheView = services.getCacheManager().getCacheView();
		if (cacheView.isDistributed()) { // 分布式节点
			sites = cacheView.getRemoteSites();
		} else {
			sites = cacheView.getLocalSites();
		}
		if (sites != null && !sites.isEmpty()) {
			results = new ArrayList<Crawler_SiteTable>();
			results.addAll(sites.values());
		}
		if (results != null && !results.isEmpty()) {
			Collections.sort(results, new Comparator<Crawler_SiteTable>() {
				public int compareSites(Crawler_SiteTable o1,
						Crawler_SiteTable o2) {
					return o1.getName().compareTo(o2.getName());
				}

				@Override
				public int compare(Crawler_SiteTable o1, Crawler_SiteTable o2) {
					return compareSites(o1, o2);
				}
			});
		}
		return results;
	}

	@Override
	public List<Crawler_SiteTable> listAllSites() {
		String q = "select from "
				+ Crawler_SiteTable.class.getName() + " order by name asc";
		return this.services.getDatabase().query(q);
	}

	@Override
	public Crawler_SiteTable findFirst() {
		// Reads only the first row (from 0 to 1) of an unordered query. It returns null when the
		// table is empty.
		List<Crawler_SiteTable> sites = this.services.getDatabase()
				.queryPage(
						"select from "
								+ Crawler_SiteTable.class.getName(), 0, 1);
		if (sites != null && sites.size() > 0) {
			return sites.get(0);
		}
		return null;
	}

	/**
	 * When id is null, any site with the same name counts as taken, which is the create case. When
	 * id is given, the site with that id is ignored, so a site can keep its own name on edit.
	 * Sites with a null name never match.
	 */
	@Override
	public boolean isNameTaken(Long id, String name) {
		List<Crawler_SiteTable> sites = listAllSites();
		if (sites != null && !sites.isEmpty()) {
			for (Crawler_SiteTable site : sites) {
				if (site.getName() == null || !site.getName().equals(name)) {
					continue;
				}
				if (id == null) {
					return true;
				}
				if (!site.getId().equals(id)) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public boolean exists(Long siteId) {
		String query = "select from "
				+ Crawler_SiteTable.class.getName() + " where id==" + siteId;
		// Any count above zero means the site exists.
		int count = this.services.getDatabase().count(query);
		if (count > 0) {
			return true;
		}
		return false;
	}

	@Override
	public Crawler_SiteTable findById(Long siteId) {
		// In distributed mode, a site missing from the remote cache falls back to the local map.
		// That map's get returns null for an unknown id, and the database is not checked.
		Crawler_SiteTable site = null;
		if (services.getCacheManager().getCacheView().isDistributed()
				&& services.getCacheManager().getCacheView()
						.hasRemoteSite(siteId)) {
			site = services.getCacheManager().getCacheView()
					.getRemoteSite(siteId);
		} else {
			site = services.getCacheManager().getCacheView().getLocalSites()
					.get(siteId);
		}
		return site;
	}

	@Override
	public Crawler_SiteTable requireSite(Long id) {
		Crawler_SiteTable site = (Crawler_SiteTable) this.services.getDatabase().findById(
				Crawler_SiteTable.class, id);
		// Unlike findById, this reads the database and throws CrawlException instead of returning
		// null.
		if (site == null) {
			throw new CrawlException("Object[Site] with id \"" + id
					+ "\" not found ! ");
		}
		return site;
	}

	@Override
	public Long save(Crawler_SiteTable entity) {
		// The create and update dates are set to the same instant.
		entity.setCreateDate(new Date());
		entity.setUpdateDate(entity.getCreateDate());
		this.services.getDatabase().persist(entity);
		// The id is read after persist, which assigns it. Any cached rules for that id are evicted
		// before the site enters the cache.
		services.getDataRulesDao().evictRules(entity.getId());
		services.getCacheManager().getCacheView().putSite(entity);
		services.getDeployCounter().adjustCount(1,
				DeployEventType.CS.name());
		return entity.getId();
	}

	@Override
	public boolean resetDigestById(Long id) {
		Crawler_SiteTable site = (Crawler_SiteTable) this.services.getDatabase()
				.findById(Crawler_SiteTable.class, id);
		return resetDigest(site);
	}

	@Override
	public boolean resetDigest(final Crawler_SiteTable entity) {
		// A null site is treated as done, so callers get true even when resetDigestById finds no
		// row.
		if (entity == null) {
			return true;
		}
		// Clearing the stored MD5 digest and going through update() also refreshes the rule engine
		// for the site.
		entity.setCacheMd5Digest(null);
		update(entity);
		return true;
	}

	@Override
	public boolean resetDigestByPlugin(Long id) {
		String query = "select from "
				+ Crawler_SiteTable.class.getName() + " where urlfetchPluginId==" + id;
		// Each matching site is updated one by one, so the rule engine is refreshed once per site
		// and once per rule version. Every variant returns true whether or not anything matched.
		List<Crawler_SiteTable> sites = this.services.getDatabase().query(query);
		if (sites != null && !sites.isEmpty()) {
			for (Crawler_SiteTable site : sites) {
				site.setCacheMd5Digest(null);
				update(site);
			}
		}
		return true;
	}

	@Override
	public boolean resetDigestByRequest(Long id) {
		String query = "select from "
				+ Crawler_SiteTable.class.getName() + " where httpRequestId==" + id;
		List<Crawler_SiteTable> sites = this.services.getDatabase().query(query);
		if (sites != null && !sites.isEmpty()) {
			for (Crawler_SiteTable site : sites) {
				site.setCacheMd5Digest(null);
				update(site);
			}
		}
		return true;
	}

	@Override
	public boolean resetDigestBySession(Long id) {
		String query = "select from "
				+ Crawler_SiteTable.class.getName() + " where sessionId==" + id;
		List<Crawler_SiteTable> sites = this.services.getDatabase().query(query);
		if (sites != null && !sites.isEmpty()) {
			for (Crawler_SiteTable site : sites) {
				site.setCacheMd5Digest(null);
				update(site);
			}
		}
		return true;
	}

	@Override
	public int countByUrlCheck(Long id) {
		String query = "select from "
				+ Crawler_SiteTable.class.getName() + " where urlCheckId==" + id;
		return this.services.getDatabase().count(query);
	}

	@Override
	public boolean deleteById(Long id) {
		this.services.getDatabase().deleteById(Crawler_SiteTable.class, id);
		services.getCacheManager().getCacheView().removeSite(id);
		services.getDeployCounter().adjustCount(-1,
				DeployEventType.CS.name());
		return true;
	}

	@Override
	public boolean setPin2Sidebar(Long id, boolean pin2Sidebar) {
		// A missing site throws here rather than returning false.
		Crawler_SiteTable entity = requireSite(id);
		entity.setPin2Sidebar(pin2Sidebar);
		update(entity);
		return true;
	}

	@Override
	public Integer adjustInterval(Long id, int step) {
		Crawler_SiteTable entity = requireSite(id);
		// It returns null, and saves nothing, when automatic interval adjustment is off or unset.
		if (entity.getAutoInterval() == null || !entity.getAutoInterval()) {
			return null;
		}
		// A null or zero interval starts from 5.
		if (entity.getInterval() == null || entity.getInterval() == 0) {
			entity.setInterval(5);
		}
		// A negative step halves the interval with integer division, and any other step adds 2.
		// For example, 5 with step -1 becomes 2, and with step 1 becomes 7.
		if (step < 0) {
			entity.setInterval(entity.getInterval() / 2);
		} else {
			entity.setInterval(entity.getInterval() + 2);
		}
		// The minimum and maximum take effect only when they are positive. The maximum is applied
		// last, so it wins when min is greater than max. For example, 2 with min 3 becomes 3, and
		// 7 with max 6 becomes 6.
		if (entity.getIntervalMin() != null && entity.getIntervalMin() > 0) {
			if (entity.getInterval() < entity.getIntervalMin()) {
				entity.setInterval(entity.getIntervalMin());
			}
		}
		if (entity.getIntervalMax() != null && entity.getIntervalMax() > 0) {
			if (entity.getInterval() > entity.getIntervalMax()) {
				entity.setInterval(entity.getIntervalMax());
			}
		}
		update(entity);
		return entity.getInterval();
	}

	@Override
	public Integer updateInterval(Long id, boolean autoInterval, Integer interval,
			Integer intervalMin, Integer intervalMax) {
		Crawler_SiteTable entity = requireSite(id);
		// The values are stored exactly as given, including null, with no clamping. The clamping
		// happens only later, in adjustInterval.
		entity.setAutoInterval(autoInterval);
		entity.setInterval(interval);
		entity.setIntervalMin(intervalMin);
		entity.setIntervalMax(intervalMax);
		update(entity);
		return entity.getInterval();
	}

	@Override
	public Long persistSite(Crawler_SiteTable site, String url, boolean engine,
			Long pluginId, String charset, String headers, boolean autoInterval,
			Integer interval, Integer intervalMin, Integer intervalMax,
			Integer maxSize, Integer skipRows, Boolean newDataInEndPage,
			Integer updateMode) {
		// With the engine on and no plugin given, the default plugin is looked up. If none exists,
		// the engine is switched off. With the engine off, the plugin is cleared. The effective
		// plugin id is the one returned, and it may be null.
		if (engine) {
			if (pluginId == null) {
				pluginId = services.getPluginService().findDefaultPluginId(
						null);
				if (pluginId == null) {
					engine = false;
				}
			}
		} else {
			pluginId = null;
		}
		site.setUrl(url);
		site.setMaxSize(maxSize);
		site.setJavaScript(engine);
		site.setUrlfetchPluginId(pluginId);
		// When both charset and headers are empty, the site loses its HTTP request link. Otherwise
		// the existing request is updated, or a new GET request named after the site is created.
		if ((charset == null || "".equals(charset))
				&& (headers == null || "".equals(headers))) {
			site.setHttpRequestId(null);
		} else {
			HttpRequestService httpService = services.getHttpRequestService();
			if (site.getHttpRequestId() != null) {
				httpService.updateRequest(site.getHttpRequestId(), charset, headers);
			} else {
				site.setHttpRequestId(httpService.createRequest(site.getName(), charset, headers, "GET"));
			}
		}
		site.setAutoInterval(autoInterval);
		site.setInterval(interval);
		site.setIntervalMin(intervalMin);
		site.setIntervalMax(intervalMax);
		site.setNewDataInEndPage(newDataInEndPage);
		site.setSkipRows(skipRows);
		// Mode 1 sets loop and repeat to Y and repeat-data to N. Mode 2 also sets repeat-data to
		// Y. Any other value switches loop and repeat off. A null updateMode throws
		// NullPointerException when it is unboxed.
		if (updateMode == 1) {
			site.setUpdateMode(1);
			site.setIsLoop("Y");
			site.setIsRepeat("Y");
			site.setIsRepeatData("N");
			site.setIsNotSaveRepeatData("Y");
		} else if (updateMode == 2) {
			site.setUpdateMode(2);
			site.setIsLoop("Y");
			site.setIsRepeat("Y");
			site.setIsRepeatData("Y");
			site.setIsNotSaveRepeatData("Y");
		} else {
			// Here the other mode values are stored as given, while createSite leaves updateMode
			// unset in the same branch.
			site.setUpdateMode(updateMode);
			site.setIsLoop("N");
			site.setIsRepeat("N");
			site.setIsRepeatData("N");
			site.setIsNotSaveRepeatData("Y");
		}
		update(site);
		return pluginId;
	}

	@Override
	public Crawler_SiteTable createSite(final String name, String url,
			Integer updateMode, Long urlfetchPluginId, boolean isEngine,
			Long requestId, boolean autoInterval, Integer interval,
			Integer intervalMin, Integer intervalMax, boolean pin2Sidebar,
			Integer maxSize, Integer skipRows, Boolean newDataInEndPage,
			String realtimeCrawl) {
		// A taken name gets suffixes _1 to _20 tried in order, and after that a millisecond
		// timestamp. For example, with "news" and "news_1" both taken, the result is "news_2".
		int i = 1;
		String realName = name;
		while (isNameTaken(null, realName)) {
			if (i <= 20) {
				realName = name + "_" + i;
			} else {
				realName = name + "_" + System.currentTimeMillis();
			}
			i++;
		}
		Crawler_SiteTable site = new Crawler_SiteTable();
		site.setNewDataInEndPage(newDataInEndPage);
		site.setSkipRows(skipRows);
		site.setMaxSize(maxSize);
		site.setName(realName);
		site.setUrl(url);
		// New sites start in the R3 queue for both crawling and deploy, with zero crawl and queue
		// limits, zero URL expiry days and a delay of 1.
		site.setQueueName(QueueName.R3.name());
		site.setDeployQueueName(QueueName.R3.name());
		site.setPin2Sidebar(pin2Sidebar);
		site.setIsAuto("Y");

		if (updateMode == 1) {
			site.setUpdateMode(1);
			site.setIsLoop("Y");
			site.setIsRepeat("Y");
			site.setIsRepeatData("N");
			site.setIsNotSaveRepeatData("Y");
		} else if (updateMode == 2) {
			site.setUpdateMode(2);
			site.setIsLoop("Y");
			site.setIsRepeat("Y");
			site.setIsRepeatData("Y");
			site.setIsNotSaveRepeatData("Y");
		} else {
			site.setIsLoop("N");
			site.setIsRepeat("N");
			site.setIsRepeatData("N");
			site.setIsNotSaveRepeatData("Y");
		}
		site.setJavaScript(isEngine);
		site.setCrawlNumLimit(0);
		site.setMaxCrawlQueueLimit(0);
		site.setExpiredDaysUrl(0);
		site.setUrlfetchPluginId(urlfetchPluginId);
		site.setHttpRequestId(requestId);
		site.setDelay(1);
		site.setAutoInterval(autoInterval);
		site.setInterval(interval);
		site.setIntervalMin(intervalMin);
		site.setIntervalMax(intervalMax);
		site.setIsRealtimeCrawl(realtimeCrawl);

		// save sets the dates, persists, caches the site and increases the deploy counter.
		save(site);
		return site;
	}

	@Override
	public List<Crawler_SiteTable> listPage(Integer first, Integer max) {
		String q = "select from "
				+ Crawler_SiteTable.class.getName()
				+ " order by pin2Sidebar desc, name asc";
		// first + max is passed as the second argument, not max itself. A null first or max throws
		// on unboxing.
		return this.services.getDatabase().queryPage(q, first,
				first + max);
	}

	@Override
	public Integer countAll() {
		String q = "select from " + Crawler_SiteTable.class.getName();
		return this.services.getDatabase().count(q);
	}

	@Override
	public List<Crawler_SiteTable> listByPin2Sidebar(boolean pin2Sidebar) {
		String q = "select from "
				+ Crawler_SiteTable.class.getName()
				+ " where pin2Sidebar==" + pin2Sidebar + " order by name asc";
		return this.services.getDatabase().query(q);
	}

	@Override
	public boolean merge(Crawler_SiteTable entity) {
		entity.setUpdateDate(new Date());
		// The cache gets the instance returned by merge, not the argument.
		Crawler_SiteTable site = (Crawler_SiteTable) this.services.getDatabase().merge(entity);
		services.getCacheManager().getCacheView().putSite(site);
		return true;
	}

	@Override
	public boolean update(Crawler_SiteTable entity) {
		merge(entity);
		// Refreshing with a null rule id covers the site as a whole. Each data rule version of the
		// site is then refreshed by its id.
		services.getRuleEngine().refresh(entity, null); // 刷新规则引擎
		List<Crawler_DataRulesVerTable> rules = services
				.getDataRulesDao().listRulesBySite(entity.getId());
		if (rules != null) {
			for (Crawler_DataRulesVerTable rule : rules) {
				services.getRuleEngine().refresh(entity, rule.getId());
			}
		}
		return true;
	}

}
