package app.crawler;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A node's version info (version, project, key); as the API130 object it answers with this node's settings.
 */
public class SpiderStatusResult implements Serializable {
	private static final long serialVersionUID = 1L;
	private transient AppContext context;
	private Map<String, String> data;

	public SpiderStatusResult(AppContext context) {
		this.context = context;
	}

	/** the reply to RpcClient.call: the version info the settings hold now */
	public SpiderStatusResult query() {
		ConfigProvider config = context.getConfigProvider();
		SpiderStatusResult result = new SpiderStatusResult(null);
		result.data = new HashMap<String, String>();
		result.data.put("version", config.get("node.version"));
		result.data.put("project", config.get("node.project"));
		result.data.put("key", config.get("node.key"));
		return result;
	}

	public Map<String, String> getData() {
		return data;
	}
}
