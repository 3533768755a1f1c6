/*
 * Three entry points build CrawlTasks: enqueue copies a retried task's settings, addTask takes one
 * stored URL, and submit queues a site's crawl by calling addTask for its start URL and each
 * stored URL. Each ends in queue, which hands the task to a fixed pool built on first use, so
 * tasks can start while submit is still listing URLs. A failing task is logged by its worker and
 * never reaches the caller. saveProgress keeps deploy positions in an in-memory map only.
 */
package app.crawler;

import com.evsaro.crawler.model.Crawler_CrawlUrlTable;
import com.evsaro.crawler.model.Crawler_SiteTable;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The crawl task queue: tasks run on daemon worker threads through CrawlService.fetch. */
public class TaskQueue {
	/**
	 * Rows per page when submit lists a site's stored URLs.
	 */
	private static final int URL_PAGE_SIZE = 100;
	private final AppContext context;
	/**
	 * Maps a deploy task id, or the site id as text, to its last saved position.
	 */
	private final Map<String, Integer> progress = new ConcurrentHashMap<String, Integer>();
	private ExecutorService workers;

	public TaskQueue(AppContext context) {
		this.context = context;
	}

	/** queues a task again (CrawlExecutor.retry) */
	public void enqueue(Long siteId, Long sessionId, String selectorName, String url, boolean isRetry, Long userId,
			String digest, Integer priority, String specifiedSpiderName, Long templateId, Integer maxPages,
			Integer maxDepth, Integer retryCount, String pageType, String urlPattern, int pageIndex, String headers,
			List<?> selectors, boolean isFollowLinks, String spiderName, int delay, int level) {
		CrawlTask task = new CrawlTask();
		task.setCrawlId(siteId);
		// The crawl id takes the site id while the site id field takes the template id; addTask
		// sets both to the site id.
		task.setSiteId(templateId);
		task.setSessionId(sessionId);
		task.setSelectorName(selectorName);
		task.setUrl(url);
		task.setUserId(userId);
		task.setDigest(digest);
		task.setPriority(priority);
		// An explicitly named spider wins over spiderName.
		task.setSpiderName(specifiedSpiderName != null ? specifiedSpiderName : spiderName);
		task.setMaxPages(maxPages);
		task.setMaxDepth(maxDepth);
		task.setRetryCount(retryCount);
		task.setPageType(pageType);
		task.setUrlPattern(urlPattern);
		task.setPageIndex(pageIndex);
		task.setHeaders(headers);
		task.setSelectors(selectors);
		task.setFollowLinks(isFollowLinks);
		task.setDelay(delay);
		queue(task);
	}

	/** queues a stored URL of a site (CrawlUrlServiceImpl, the submitter) */
	public void addTask(Long siteId, Long urlId, String url, String referer, boolean isFollowLinks, boolean isJs,
			String spiderName, int priority, String queueName, Long pluginId, int pageIndex, int maxPages, int maxDepth,
			Integer delay, int retryCount) {
		CrawlTask task = new CrawlTask();
		task.setCrawlId(siteId);
		task.setSiteId(siteId);
		task.setUrlId(urlId);
		task.setUrl(url);
		task.setFollowLinks(isFollowLinks);
		task.setSpiderName(spiderName);
		task.setPriority(priority);
		task.setPageIndex(pageIndex);
		task.setMaxPages(maxPages);
		task.setMaxDepth(maxDepth);
		// A null delay means no delay, 0.
		task.setDelay(delay != null ? delay : 0);
		task.setRetryCount(retryCount);
		queue(task);
	}

	/** queues a site's crawl: its start URL (first page) and its stored URLs */
	public void submit(Long siteId, String spiderName, Long logId) {
		Crawler_SiteTable site = context.getSiteDao().findById(siteId);
		if (site == null) {
			site = context.getSiteDao().requireSite(siteId);
		}
		DataRulesDao.SiteRules rules = context.getDataRulesDao().parseRules(site, null);
		// Links are followed only when parsed rules exist and ask for it; the choice applies to
		// every task of this submit.
		boolean follow = rules != null && rules.isFollow();
		int delay = site.getDelay() != null ? site.getDelay() : 0;
		// The start URL goes first with page index 0 and no url id, so Spider finds its row by
		// site and url.
		addTask(siteId, null, site.getUrl(), null, follow, false, spiderName, 0, site.getQueueName(), null, 0, 1, 0, delay, 0);
		int count = 1;
		// Pages start at 0, 100, 200 and so on; a null, empty or short page ends the loop, so 250
		// rows take three queries and exactly 200 take three, the last empty.
		for (int first = 0;; first += URL_PAGE_SIZE) {
			List<Crawler_CrawlUrlTable> urls = context.getCrawlUrlDao().listUrlsPage(siteId, first, URL_PAGE_SIZE);
			if (urls == null || urls.isEmpty()) {
				break;
			}
			for (Crawler_CrawlUrlTable u : urls) {
				// A stored copy of the start URL is skipped so it is not fetched twice; count
				// starts at 1 for the start URL, so 250 stored rows with one copy give 250.
				if (!u.getUrl().equals(site.getUrl())) {
					addTask(siteId, u.getId(), u.getUrl(), null, follow, false, spiderName, 0, site.getQueueName(), null, 1, 1, 0, delay, 0);
					count++;
				}
			}
			if (urls.size() < URL_PAGE_SIZE) {
				break;
			}
		}
		LogUtil.info(MessageBundle.getMessage("crawl.site.submitted", site.getName(), count, String.valueOf(logId)));
	}

	/** keeps how far a deploy task got */
	public void saveProgress(int position, Long siteId, String deployTaskId, boolean interrupted) {
		// Without a deploy task id the site id is the key; a later save for the same key
		// overwrites the position.
		String key = deployTaskId != null ? deployTaskId : String.valueOf(siteId);
		progress.put(key, position);
		LogUtil.info("Deploy progress saved, task=" + key + ", siteId=" + siteId + ", position=" + position + ", interrupted=" + interrupted);
	}

	private void queue(final CrawlTask task) {
		getWorkers().execute(new Runnable() {
			@Override
			public void run() {
				try {
					// No retry happens here; the exception is only logged with the task's URL.
					context.getCrawlService().fetch(task, task.getSpiderName());
				} catch (Exception e) {
					ErrorLogger.logError("Crawl task failed, url:" + task.getUrl(), e);
				}
			}
		});
	}

	/**
	 * Synchronized so racing first calls build one pool; its size is read from crawl.threads once,
	 * and daemon threads do not keep the JVM alive, so queued tasks can be dropped at exit.
	 */
	private synchronized ExecutorService getWorkers() {
		if (workers == null) {
			workers = Executors.newFixedThreadPool(context.getConfig().getIntConfig("crawl.threads"), r -> {
				Thread t = new Thread(r, "crawl-worker");
				t.setDaemon(true);
				return t;
			});
		}
		return workers;
	}
}
