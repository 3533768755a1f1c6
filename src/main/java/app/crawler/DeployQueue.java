package app.crawler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/**
 * Queues crawled rows for deployment; one worker thread hands them to the DeployService
 * with the site's active rules (rules publishing URLs, type "4", are run by the crawl itself).
 */
public class DeployQueue {
	private final AppContext context;
	private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "deploy-queue");
		t.setDaemon(true);
		return t;
	});

	public DeployQueue(AppContext context) {
		this.context = context;
	}

	public DeployQueue getPublisher() {
		return this;
	}

	/** a stored row: deployed by its id */
	public void publishUpdate(Long siteId, Long dataId, String requestToken, String queueName, Long siteId2,
			Long taskId) {
		submit(siteId, rules -> context.getDeployService().deployCrawlDataToRules(dataId, null, rules,
				taskIdOf(taskId)));
	}

	/** a row that was not stored: deployed from its JSON */
	public void publishNew(Long siteId, Long urlId, String json, String url, String digest, String requestToken,
			String queueName, Long siteId2, Long taskId) {
		submit(siteId, rules -> context.getDeployService().deployToRuleList(siteId, urlId, json, url, digest, null,
				rules, taskIdOf(taskId)));
	}

	/** runs the deployment on the worker with the site's active rules other than type "4" */
	private void submit(Long siteId, Consumer<List<DataRule>> deployment) {
		worker.execute(() -> {
			try {
				List<DataRule> rules = new ArrayList<DataRule>();
				List<DataRule> all = context.getDeployRuleDao().listDeploys(siteId, "1");
				if (all != null) {
					for (DataRule rule : all) {
						if (!"4".equals(rule.getWhere())) {
							rules.add(rule);
						}
					}
				}
				if (!rules.isEmpty()) {
					deployment.accept(rules);
				}
			} catch (Exception e) {
				ErrorLogger.logError(e);
			}
		});
	}

	private static String taskIdOf(Long taskId) {
		return taskId == null ? null : taskId.toString();
	}
}
