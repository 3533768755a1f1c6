package app.crawler;

import com.evsaro.crawler.model.Crawler_SiteTable;

import java.util.List;

/**
 * The caches of this node: its sites (loaded from the database at start) and its deploy rules.
 */
public class CacheManager {
	private final CacheView cacheView;
	private final RuleCache<List<DataRule>> deployListCache = new RuleCache<List<DataRule>>();
	private final RuleCache<DataRule> deployCache = new RuleCache<DataRule>();

	public CacheManager(AppContext context) {
		cacheView = new CacheView(Boolean.parseBoolean(context.getConfig().get("cache.distributed")));
		for (Crawler_SiteTable site : context.getSiteDao().listAllSites()) {
			cacheView.putSite(site);
		}
	}

	public CacheView getCacheView() {
		return cacheView;
	}

	public RuleCache<List<DataRule>> getDeployListCache() {
		return deployListCache;
	}

	public RuleCache<DataRule> getDeployCache() {
		return deployCache;
	}
}
