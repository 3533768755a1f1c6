/*
 * Turns a cron form into stored records and a scheduled crawl. runCron creates a new site, and
 * runWithRules loads and updates an existing one. Each checks the rules JSON and works out the
 * start time before writing anything, may add an HTTP request record, and saves a new rules
 * version when JSON is given. finish then stores the deploy targets, may seed the site's URL,
 * schedules the crawl and builds the result map. Any exception inside either entry method becomes
 * a map with code "0" instead of being thrown.
 */
package app.crawler;

import com.evsaro.crawler.model.Crawler_SiteTable;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;

/** Saves a cron form's crawl task (site, rules, deploy targets, start URL) and schedules the site's crawl. */
public class CronRunner {
	/**
	 * The hour may have one or two digits and seconds are optional, so "9:05" and "09:05:30" both
	 * parse.
	 */
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("H:mm[:ss]");
	private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	private final AppContext context;
	/**
	 * Holds at most one pending schedule per site id; scheduling a site again replaces and cancels
	 * the earlier one.
	 */
	private final Map<Long, ScheduledFuture<?>> schedules = new ConcurrentHashMap<Long, ScheduledFuture<?>>();
	private ScheduledExecutorService scheduler;

	public CronRunner(AppContext context) {
		this.context = context;
	}

	/** creates a new site for the task */
	public Map<String, String> runCron(CronTask task, DbConfig dbconfig) {
		try {
			checkRules(task.getRulesJson());
			ZonedDateTime start = startOf(task);
			// A blank task name falls back to the start URL as the site name.
			String name = StringUtils.isNotBlank(task.getTaskName()) ? task.getTaskName() : task.getUrl();
			Long requestId = null;
			// A request record is only made when a charset or headers are given; otherwise the
			// site gets none.
			if (StringUtils.isNotBlank(task.getCharset()) || StringUtils.isNotBlank(task.getHeaders())) {
				requestId = createRequest(task, name);
			}
			// A null pin2Sidebar counts as pinned.
			Crawler_SiteTable site = context.getSiteDao().createSite(name, task.getUrl(), updateMode(task),
					task.getPluginId(), task.isJs(), requestId, task.isAutoInterval(), task.getInterval(),
					task.getIntervalMin(), task.getIntervalMax(), task.getPin2Sidebar() == null || task.getPin2Sidebar(),
					task.getMaxSize(), task.getSkipRows(), task.getNewDataInEndPage(), realtime(task));
			Long verId = null;
			// Without rules JSON verId stays null, and the result then carries an empty
			// rulesVerId.
			if (StringUtils.isNotBlank(task.getRulesJson())) {
				verId = context.getDataRulesDao().saveRules(site.getId(), task.getRulesJson());
			}
			return finish(site, verId, task, dbconfig, start);
		} catch (Exception e) {
			return failure(e);
		}
	}

	/** updates the existing site of the task, with the rules version given (or a new one from the task's rules) */
	public Map<String, String> runWithRules(CronTask task, DbConfig dbconfig) {
		try {
			checkRules(task.getRulesJson());
			ZonedDateTime start = startOf(task);
			Crawler_SiteTable site = context.getSiteDao().requireSite(task.getSiteId());
			Long verId = task.getRulesVerId();
			// With no new JSON, the named version (the latest when verId is null) must exist and
			// belong to this site, because parseRules returns null otherwise.
			if (StringUtils.isBlank(task.getRulesJson()) && context.getDataRulesDao().parseRules(site, verId) == null) {
				throw new CrawlException(MessageBundle.getMessage("rules.version.notfound", String.valueOf(verId), site.getName()));
			}
			// An existing request record is kept; one is only created when the site has none.
			if ((StringUtils.isNotBlank(task.getCharset()) || StringUtils.isNotBlank(task.getHeaders())) && site.getHttpRequestId() == null) {
				site.setHttpRequestId(createRequest(task, site.getName()));
			}
			// The realtime flag is only changed when the form sends one.
			if (task.getIsRealtimeCrawl() != null) {
				site.setIsRealtimeCrawl(realtime(task));
			}
			String url = StringUtils.isNotBlank(task.getUrl()) ? task.getUrl() : site.getUrl();
			context.getSiteDao().persistSite(site, url, task.isJs(), task.getPluginId(), task.getCharset(),
					task.getHeaders(), task.isAutoInterval(), task.getInterval(), task.getIntervalMin(),
					task.getIntervalMax(), task.getMaxSize(), task.getSkipRows(), task.getNewDataInEndPage(),
					updateMode(task));
			// New JSON wins: it is stored as a fresh version that replaces the verId the task
			// named.
			if (StringUtils.isNotBlank(task.getRulesJson())) {
				verId = context.getDataRulesDao().saveRules(site.getId(), task.getRulesJson());
			}
			return finish(site, verId, task, dbconfig, start);
		} catch (Exception e) {
			return failure(e);
		}
	}

	/**
	 * Deploy names count the deploys saved so far. A named main config plus two unnamed publish
	 * entries gives "Publish2" and "Publish3" and deploys 3; without the main name they are
	 * "Publish1" and "Publish2".
	 */
	private Map<String, String> finish(Crawler_SiteTable site, Long verId, CronTask task, DbConfig dbconfig, ZonedDateTime start) {
		dbconfig.setSiteId(site.getId());
		dbconfig.setRulesVerId(verId);
		int deploys = 0;
		if (StringUtils.isNotBlank(dbconfig.getName())) {
			context.getDeployRuleDao().saveDeploy(dbconfig);
			deploys++;
		}
		List<Map<String, String>> publishList = dbconfig.getPublishList();
		if (publishList != null) {
			for (Map<String, String> entry : publishList) {
				DbConfig publish = new DbConfig();
				publish.setSiteId(site.getId());
				publish.setRulesVerId(verId);
				publish.setName(StringUtils.isNotBlank(entry.get("name")) ? entry.get("name") : "Publish" + (deploys + 1));
				// A non-numeric siteId throws NumberFormatException, which the calling method
				// turns into a code "0" result.
				publish.setSiteIdByUrl(StringUtils.isNotBlank(entry.get("siteId")) ? Long.valueOf(entry.get("siteId").trim()) : null);
				publish.setLabelByUrl(entry.get("label"));
				publish.setDeployUrl(entry.get("url"));
				publish.setDeployParams(entry.get("params"));
				context.getDeployRuleDao().saveDeploy(publish);
				deploys++;
			}
		}
		if (task.isAddUrl()) {
			context.getCrawlUrlDao().addUrl(site.getUrl(), site.getId(), null, null);
		}
		// Scheduling comes after every write, so a failure before it leaves nothing scheduled.
		String startTime = schedule(site.getId(), task, start);

		Map<String, String> result = new LinkedHashMap<String, String>();
		result.put("code", "1");
		result.put("siteId", String.valueOf(site.getId()));
		result.put("name", site.getName());
		result.put("rulesVerId", verId != null ? String.valueOf(verId) : "");
		result.put("deploys", String.valueOf(deploys));
		result.put("startTime", startTime);
		result.put("message", MessageBundle.getMessage("cron.task.saved", site.getName(), startTime));
		return result;
	}

	/** the task's date and time in the settings' time zone (now where not given) */
	private ZonedDateTime startOf(CronTask task) {
		String tz = context.getConfig().getTimeZone();
		ZoneId zone = StringUtils.isNotBlank(tz) ? ZoneId.of(tz.trim()) : ZoneId.systemDefault();
		ZonedDateTime now = ZonedDateTime.now(zone);
		// The date must be ISO yyyy-MM-dd. A missing date means today and a missing time means
		// now, so "7:30" alone gives today at 07:30 in that zone.
		LocalDate date = StringUtils.isNotBlank(task.getCronDate()) ? LocalDate.parse(task.getCronDate().trim()) : now.toLocalDate();
		LocalTime time = StringUtils.isNotBlank(task.getCronTime()) ? LocalTime.parse(task.getCronTime().trim(), TIME) : now.toLocalTime();
		return ZonedDateTime.of(date, time, zone);
	}

	/** runs CrawlService.startCrawl for the site at the given start, and every interval minutes when set */
	private String schedule(final Long siteId, CronTask task, ZonedDateTime start) {
		// A start that has already passed is clamped to zero delay, so the crawl begins at once.
		long delay = Math.max(0, Duration.between(ZonedDateTime.now(start.getZone()), start).toMillis());
		Runnable crawl = new Runnable() {
			@Override
			public void run() {
				try {
					// The site is read again at run time, so each run uses its stored state, and
					// requireSite is the fallback when findById finds nothing.
					Crawler_SiteTable site = context.getSiteDao().findById(siteId);
					context.getCrawlService().startCrawl(site != null ? site : context.getSiteDao().requireSite(siteId), null);
				} catch (Exception e) {
					// The exception is logged, not thrown, because a periodic task whose run
					// throws is not run again.
					ErrorLogger.logError("Scheduled crawl failed, siteId:" + siteId, e);
				}
			}
		};
		Integer interval = task.getInterval();
		ScheduledFuture<?> future;
		if (interval != null && interval > 0) {
			// The interval is in minutes and is multiplied as a long; for example, 15 gives 900000
			// ms between starts.
			future = getScheduler().scheduleAtFixedRate(crawl, delay, interval * 60000L, TimeUnit.MILLISECONDS);
		} else {
			future = getScheduler().schedule(crawl, delay, TimeUnit.MILLISECONDS);
		}
		ScheduledFuture<?> previous = schedules.put(siteId, future);
		if (previous != null) {
			// cancel(false) lets a crawl that is already running finish.
			previous.cancel(false);
		}
		// Returns the requested start, which may be earlier than the real first run.
		return start.format(STAMP);
	}

	/**
	 * Synchronized so only one executor is made. Its single thread runs every site's crawls one
	 * after another, and as a daemon it does not keep the JVM alive.
	 */
	private synchronized ScheduledExecutorService getScheduler() {
		if (scheduler == null) {
			scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
				Thread t = new Thread(r, "crawl-cron");
				t.setDaemon(true);
				return t;
			});
		}
		return scheduler;
	}

	private Long createRequest(CronTask task, String siteName) {
		String name = StringUtils.isNotBlank(task.getRequestName()) ? task.getRequestName() : siteName;
		// The stored request is always a GET, named by requestName or else by the site name.
		return context.getHttpRequestService().createRequest(name, task.getCharset(), task.getHeaders(), "GET");
	}

	private void checkRules(String rulesJson) {
		if (StringUtils.isNotBlank(rulesJson)) {
			// Parsing throws CrawlException on invalid JSON; blank JSON is not checked.
			context.getDataRulesDao().parse(rulesJson);
		}
	}

	private static int updateMode(CronTask task) {
		return task.getUpdateMode() != null ? task.getUpdateMode() : 0;
	}

	private static String realtime(CronTask task) {
		String v = task.getIsRealtimeCrawl();
		// "Y" or "true" in any case gives "Y"; anything else, null included, gives "N".
		return "Y".equalsIgnoreCase(v) || "true".equalsIgnoreCase(v) ? "Y" : "N";
	}

	private static Map<String, String> failure(Exception e) {
		ErrorLogger.logError("Cron task not saved", e);
		Map<String, String> result = new LinkedHashMap<String, String>();
		result.put("code", "0");
		// An exception without a message, such as a bare NullPointerException, is reported by its
		// toString.
		result.put("message", MessageBundle.getMessage("cron.task.failed", e.getMessage() != null ? e.getMessage() : e.toString()));
		return result;
	}
}
