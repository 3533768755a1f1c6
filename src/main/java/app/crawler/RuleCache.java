package app.crawler;

import java.util.concurrent.ConcurrentHashMap;

/**
 * A deploy-rule cache; keys of a site's entries begin with its id and ">", those of all sites' with "null>".
 */
public class RuleCache<V> extends ConcurrentHashMap<String, V> {
	private static final long serialVersionUID = 1L;

	public void clearBySite(Long siteId) {
		keySet().removeIf(key -> key.startsWith(siteId + ">") || key.startsWith("null>"));
	}
}
