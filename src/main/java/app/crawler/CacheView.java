/*
 * Keeps sites keyed by id in a concurrent map that CacheManager fills at start. The distributed
 * flag is only reported and changes no lookup.
 */
package app.crawler;

import com.evsaro.crawler.model.Crawler_SiteTable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The sites known to this node. One node runs here, so local and remote sites are one map.
 */
public class CacheView {
	private final boolean distributed;
	private final Map<Long, Crawler_SiteTable> sites = new ConcurrentHashMap<Long, Crawler_SiteTable>();

	public CacheView(boolean distributed) {
		this.distributed = distributed;
	}

	public boolean isDistributed() {
		return distributed;
	}

	public Map<Long, Crawler_SiteTable> getLocalSites() {
		return sites;
	}

	public Map<Long, Crawler_SiteTable> getRemoteSites() {
		return sites;
	}

	public boolean hasRemoteSite(Long siteId) {
		return sites.containsKey(siteId);
	}

	public Crawler_SiteTable getRemoteSite(Long siteId) {
		return sites.get(siteId);
	}

	/**
	 * A site whose id is already present replaces the earlier entry. A null id throws, because
	 * ConcurrentHashMap takes no null keys; the same holds for lookups with a null id.
	 */
	public void putSite(Crawler_SiteTable site) {
		sites.put(site.getId(), site);
	}

	public void removeSite(Long siteId) {
		sites.remove(siteId);
	}
}
