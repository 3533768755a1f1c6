/*
 * Builds, on each call, a new map from remote path to the object that answers it. Two of its three
 * entries are newly created status objects bound to the shared context.
 */
package app.crawler;

import java.util.HashMap;
import java.util.Map;

/**
 * The objects RemoteServlet serves, by remote path.
 */
public class RemoteRegistry {
	private final AppContext context;

	public RemoteRegistry(AppContext context) {
		this.context = context;
	}

	public Map<String, Object> getServices() {
		Map<String, Object> services = new HashMap<String, Object>();
		services.put("API111", context.getCrawlService());
		services.put("API130", new SpiderStatusResult(context));
		services.put("API202", new SpiderStatusQueryResult(context));
		return services;
	}
}
