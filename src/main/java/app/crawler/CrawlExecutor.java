/*
 * Runs crawl work for configured sites. startCrawl hands an auto-enabled site to the crawl task
 * pool, fetch runs one page fetch through a spider, and retry either re-queues a failed task or
 * closes it out. fetch does its one-time setup only when pageIndex is 0: it resolves the site,
 * parses its rules and opens a session, then stores the digest and session id on the task. Later
 * pages depend on the task carrying those values forward. Every fetch outcome is logged under the
 * site id, and any exception leads to retry with the fetch-failure reason.
 */
package app.crawler;

import com.evsaro.crawler.model.Crawler_SiteTable;

import java.util.List;

import org.apache.commons.lang.math.RandomUtils;

/**
 * 抓取执行器
 *
 */
public final class CrawlExecutor implements CrawlService {
    /**
     * Source of every collaborator used here: DAO, rule, session and spider services, logger,
     * queues and retry limits.
     */
    private AppContext serviceFactory;

    public CrawlExecutor(AppContext serviceFactory) {
        this.serviceFactory = serviceFactory;
    }

    @Override
    public void startCrawl(Crawler_SiteTable site, Long logId) {
        // When automatic crawling is off for a site, it is only logged and nothing is submitted.
        if (!site.isAuto()) {
            LogUtil.info(MessageBundle.getMessage("site.auto.crawl.closed", site.getName()));
            return;
        }

        LogUtil.info(MessageBundle.getMessage("cron.crawl.site.start", site.getName()));
        serviceFactory.getCrawlServices().getCrawlTasks().submit(site.getId(), null, logId);
    }

    /**
     * 抓取
     */
    @Override
    public String fetch(CrawlTask task, String spiderName) {
        Long siteId = task.getCrawlId();
        // Setup runs for the first page only. Pages with a later index reuse the base URL, digest
        // and session id already set on the task.
        if (task.getPageIndex() == 0) {
            String host = serviceFactory.getHostUrl();
            String appPath = serviceFactory.getAppPath();
            // The base URL is the app host joined with the app path plus a fixed remote-handle
            // suffix.
            String restartHandle = appPath + "/_ah/remote/" + "API111";
            task.setBaseUrl(UrlUtil.absoluteUrl(host, restartHandle));

            Crawler_SiteTable site = serviceFactory.getSiteDao().findById(siteId);
            if (site == null) {
                throw new CrawlException(MessageBundle.getMessage("site.not.found.id", siteId));
            }

            String startUrls = task.getUrl();
            // A task with no start URL cannot be crawled, so it fails before any rules or session
            // are created.
            if (startUrls == null || "".equals(startUrls)) {
                throw new CrawlException(MessageBundle.getMessage("crawldata.site.notfound.urls", site.getName()));
            }

            serviceFactory.getRuleService().parseRules(site, null);

            task.setDigest(site.getCacheMd5Digest());
            // The session is opened in the site's own session mode, and its id travels with the
            // task into any retry.
            Long sessionId = serviceFactory.getSessionService().createSession(site.getId(), site.getSessionMode());
            task.setSessionId(sessionId);
        }

        if (task.getDelay() > 0) {
            // The random delay uses nextInt(d*59), which yields 0 to d*59-1, then adds d, giving d
            // to 60d-1 seconds. For example, a delay of 2 gives 2 to 119 seconds.
            int delaySecondsRandom = RandomUtils.nextInt(task.getDelay() * 59) + task.getDelay();
            serviceFactory.getLogger().log(task.getCrawlId(), LogType.LOGS.name(), task.getUrl(), LogCategory.DATA_CRAWL, LogLevel.INFO, "Delay:" + delaySecondsRandom + "s");

            long delayMillis = delaySecondsRandom * 1000L;
            try {
                Thread.sleep(delayMillis);
            } catch (InterruptedException e) {
                // The interrupt flag is restored, and the fetch then proceeds without the
                // remaining wait.
                Thread.currentThread().interrupt();
                LogUtil.error("Thread sleep exception.", e);
            }
        }


        // The spider is chosen by the task's own spider name. The spiderName argument is used only
        // when handing the task to retry.
        Spider spider = serviceFactory.getSpiderFactory().createSpider(task.getSpiderName());
        String currentSpiderName = spider.getName();
        try {
            serviceFactory.getLogger().log(siteId, LogType.LOGS.name(), task.getUrl(), LogCategory.DATA_CRAWL, LogLevel.INFO, currentSpiderName);
            spider.execute(task);

            serviceFactory.getLogger().log(siteId, LogType.LOGS.name(), task.getUrl(), LogCategory.DATA_CRAWL, LogLevel.SUCCESS, currentSpiderName);
            return "success";
        } catch (Exception e) {
            String failMessage = "Spider '" + currentSpiderName + "' fetch exception, " + e.getMessage();
            // The failure is recorded against the spider in its factory and logged as FAILURE
            // before the retry decision.
            serviceFactory.getSpiderFactory().recordFailure(spider, failMessage);
            serviceFactory.getLogger().log(siteId, LogType.LOGS.name(), task.getUrl(), LogCategory.DATA_CRAWL, LogLevel.FAILURE, failMessage);

            boolean isRetry = retry(task, siteId, spiderName, RetryReason.FETCH_FAILURE, true);
            LogUtil.error("Spider '" + currentSpiderName + "' fetch exception, isRetry=" + isRetry, e);

            return "failure";
        }
    }


    /**
     * 重试抓取
     */
    @Override
    public boolean retry(CrawlTask task, Long siteId, String specifiedSpiderName, Integer retryReason, boolean isRecordRetry) {
        // These task fields are read so retry can enqueue a fresh copy of the same request.
        String pageType = task.getPageType();
        String group = task.getUrlPattern();
        Long sessionId = task.getSessionId();
        String selectorName = task.getSelectorName();
        String url = task.getUrl();
        String digest = task.getDigest();
        Integer priority = task.getPriority();
        Long templateId = task.getSiteId();
        Integer maxPages = task.getMaxPages();
        Integer maxDepth = task.getMaxDepth();
        Integer retryCount = task.getRetryCount();
        int pageIndex = task.getPageIndex();
        String headers = task.getHeaders();
        List<?> selectors = task.getSelectors();
        boolean isFollowLinks = task.isFollowLinks();
        String spiderName = task.getSpiderName();


        boolean isRetry = false;
        // The count is incremented before it is compared. With a maximum of 3, a task is
        // re-enqueued at counts 1 and 2; at count 3 it is finished instead. A null retry count
        // cannot be unboxed here.
        retryCount++;
        if (retryCount < serviceFactory.getMaxRetries()) {
            TaskQueue taskQueue = serviceFactory.getCrawlServices().getTaskQueue();
            taskQueue.enqueue(siteId, sessionId, selectorName, url, true, task.getUserId(), digest, priority, specifiedSpiderName, templateId, maxPages, maxDepth, retryCount, pageType, group, pageIndex, headers, selectors, isFollowLinks, spiderName, task.getDelay(), 0);
            isRetry = true;
        } else {
            CrawlStats statsService = serviceFactory.getCrawlStats();
            // Once retries are exhausted, the stats service marks the URL finished. The retry
            // handler records the reason only when isRecordRetry is true.
            statsService.recordFinish(templateId, sessionId, selectorName, url, priority, siteId);
            if (isRecordRetry) {
                RetryHandler retryHandler = serviceFactory.getRetryHandler();
                retryHandler.recordRetry(sessionId, retryReason);
            }
        }
        return isRetry;
    }
}
