package app.crawler;

import java.io.Serializable;

import com.evsaro.crawler.model.Crawler_SiteTable;

/**
 * A node's status; as the API202 object it answers with this node's status now:
 * "running" while it holds sites to crawl, "idle" otherwise.
 */
public class SpiderStatusQueryResult implements Serializable {
	private static final long serialVersionUID = 1L;
	private transient AppContext context;
	private String value;

	public SpiderStatusQueryResult(AppContext context) {
		this.context = context;
	}

	/** the reply to RpcClient.call */
	public SpiderStatusQueryResult query() {
		int sites = context.getDataStore().count("select from " + Crawler_SiteTable.class.getName());
		SpiderStatusQueryResult result = new SpiderStatusQueryResult(null);
		result.value = sites > 0 ? "running" : "idle";
		return result;
	}

	public String getValue() {
		return value;
	}
}
