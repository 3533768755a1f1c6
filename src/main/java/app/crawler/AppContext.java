/*
 * Builds the program's services once from a Properties object and hands the same instances out
 * through getters; most services receive this context and reach the others through it. The
 * constructor order is the contract: settings first, then saved settings copied into ConfigCache,
 * then the data and crawl services, and the site cache last. Many getters are aliases, so
 * different names return one object, and several return the context itself. Settings getters go
 * through ConfigProvider on every call, so they reflect the current ConfigCache value each time.
 */
package app.crawler;

import java.net.CookieManager;
import java.net.CookieStore;
import java.util.Map;
import java.util.Properties;

/**
 * The program's service locator: creates every service once and hands it out.
 */
public class AppContext implements DataAccess {
	private final ConfigProvider config;
	private final DataStore dataStore;
	private final CacheManager cacheManager;
	/**
	 * One EventCounter sits behind six getters (getCounterService through getLogDao), so events
	 * recorded under any of those names land in the same counter.
	 */
	private final EventCounter counter = new EventCounter();
	private final CrawlUrlServiceImpl urlDao;
	private final SiteServiceImpl siteService;
	private final DeployTableService deployRuleDao;
	private final CrawlDataRepositoryImpl crawlDataDao;
	private final DeployServiceImpl deployService;
	private final DeployQueue deployQueue;
	private final DeployDataDao deployDataDao;
	private final DeployLogDao deployLogDao;
	private final CrawlExecutor crawlService;
	private final TaskQueue taskQueue;
	private final SpiderFactory spiderFactory;
	private final DataRulesDao dataRulesDao;
	/**
	 * These four are built by field initializers, so they exist before the constructor body runs,
	 * and none of them takes the context.
	 */
	private final SessionService sessionService = new SessionService();
	private final CrawlStats crawlStats = new CrawlStats();
	private final RetryHandler retryHandler = new RetryHandler();
	private final CrawlLog crawlLog = new CrawlLog();
	private final CronRunner cronRunner;
	private final TaskFactory taskFactory;
	private final HttpClient httpClient;
	private final HttpRequestService httpRequestService;
	private final EmailService emailService;
	private final PluginService pluginService;
	private final VariableResolver resolver;
	private final ApiUrlSourceImpl apiUrlSource;
	private final SpiderCountService spiderCountService;
	private final RemoteRegistry remoteRegistry;
	private final SystemConfigManager systemConfig;
	/**
	 * A default CookieManager keeps its cookies in an in-memory CookieStore, which getCookieStore
	 * exposes; cookies last only as long as this context.
	 */
	private final CookieManager cookieManager = new CookieManager();

	public AppContext(Properties settings) {
		// Must be built first: SystemConfigManager reads the "project" setting from it on the next
		// lines.
		config = new ConfigProvider(this, settings);
		dataStore = new DataStore(settings);
		systemConfig = new SystemConfigManager(this, config.get("project"));
		// Saved settings are copied into ConfigCache before any service is built, so settings read
		// while services are constructed already see them; a null map skips the copy.
		Map<String, String> saved = systemConfig.loadAll();
		if (saved != null) {
			for (Map.Entry<String, String> e : saved.entrySet()) {
				// ConfigCache is one instance per process, so a second context writes into the
				// same map; ConfigCache rejects a null key or value, so one in the saved map
				// throws here.
				ConfigCache.getInstance(this).put(e.getKey(), e.getValue());
			}
		}
		// Services receive this before construction finishes; a getter called from one of their
		// constructors returns null for any field assigned on a later line.
		urlDao = new CrawlUrlServiceImpl(this);
		siteService = new SiteServiceImpl(this);
		deployRuleDao = new DeployTableService(this);
		crawlDataDao = new CrawlDataRepositoryImpl(this);
		deployService = new DeployServiceImpl(this);
		deployQueue = new DeployQueue(this);
		deployDataDao = new DeployDataDao(this);
		deployLogDao = new DeployLogDao();
		crawlService = new CrawlExecutor(this);
		taskQueue = new TaskQueue(this);
		spiderFactory = new SpiderFactory(this);
		dataRulesDao = new DataRulesDao(this);
		cronRunner = new CronRunner(this);
		taskFactory = new TaskFactory(this);
		// HttpClient receives the ConfigProvider itself rather than the context.
		httpClient = new HttpClient(config);
		httpRequestService = new HttpRequestService(this);
		emailService = new EmailService(this);
		pluginService = new PluginService(this);
		resolver = new VariableResolver(this);
		apiUrlSource = new ApiUrlSourceImpl(this);
		spiderCountService = new SpiderCountService(this);
		remoteRegistry = new RemoteRegistry(this);
		// Must be built last: CacheManager's constructor lists all sites through getSiteDao and
		// reads "cache.distributed". Moved above the siteService line, it would get null from
		// getSiteDao.
		cacheManager = new CacheManager(this);
	}

	/**
	 * Implements DataAccess; getDataStore and getDatabase return the same store.
	 */
	@Override
	public DataStore getJdo() { return dataStore; }
	public DataStore getDataStore() { return dataStore; }
	public DataStore getDatabase() { return dataStore; }

	public ConfigProvider getConfig() { return config; }
	public ConfigProvider getConfigProvider() { return config; }
	public ConfigProvider getRpcAuthConfig() { return config; }
	public SystemConfigService getSystemConfigService() { return systemConfig; }
	public CacheManager getCacheManager() { return cacheManager; }

	public EventCounter getCounterService() { return counter; }
	public EventCounter getStatService() { return counter; }
	public EventCounter getDeployCounter() { return counter; }
	public EventCounter getStatusLogger() { return counter; }
	public EventCounter getDeployLogger() { return counter; }
	public EventCounter getLogDao() { return counter; }

	/**
	 * Each pair of getters returns one service instance, typed by its interface.
	 */
	public CrawlUrlDao getUrlDao() { return urlDao; }
	public CrawlUrlDao getCrawlUrlDao() { return urlDao; }
	public CrawlSiteDao getSiteDao() { return siteService; }
	public CrawlSiteDao getSiteService() { return siteService; }
	public DeployRuleDao getDataRuleDao() { return deployRuleDao; }
	public DeployRuleDao getDeployRuleDao() { return deployRuleDao; }
	public CrawlDataDao getCrawlDataDao() { return crawlDataDao; }
	public DeployService getDeployService() { return deployService; }
	public DeployQueue getDeployQueue() { return deployQueue; }
	public DeployDataDao getDeployDataDao() { return deployDataDao; }
	public DeployLogDao getDeployLogDao() { return deployLogDao; }
	public ApiUrlSource getApiUrlSource() { return apiUrlSource; }

	public CrawlService getCrawlService() { return crawlService; }
	/**
	 * getCrawlServices, getTaskManager, getTaskService, getCrawlerService, getServices and
	 * getSpiderModule all return this context.
	 */
	public AppContext getCrawlServices() { return this; }
	public AppContext getTaskManager() { return this; }
	public AppContext getTaskService() { return this; }
	public TaskQueue getTaskQueue() { return taskQueue; }
	public TaskQueue getCrawlTasks() { return taskQueue; }
	public SpiderFactory getSpiderFactory() { return spiderFactory; }
	public DataRulesDao getDataRulesDao() { return dataRulesDao; }
	public DataRulesDao getRuleService() { return dataRulesDao; }
	public DataRulesDao getRuleEngine() { return dataRulesDao; }
	public SessionService getSessionService() { return sessionService; }
	public CrawlStats getCrawlStats() { return crawlStats; }
	public RetryHandler getRetryHandler() { return retryHandler; }
	public CrawlLog getLogger() { return crawlLog; }
	public AppContext getCrawlerService() { return this; }
	public CronRunner getCronRunner() { return cronRunner; }
	public AppContext getServices() { return this; }
	public TaskFactory getTaskFactory() { return taskFactory; }

	public HttpClient getHttpClient() { return httpClient; }
	public HttpClient getHttpFetcher() { return httpClient; }
	public HttpRequestService getHttpRequestService() { return httpRequestService; }
	public CookieStore getCookieStore() { return cookieManager.getCookieStore(); }
	public EmailService getEmailService() { return emailService; }
	public PluginService getPluginService() { return pluginService; }
	public PluginService getPluginConfigDao() { return pluginService; }
	public PluginService getPluginManager() { return pluginService; }
	/**
	 * The resolverId argument is ignored, and every id gets the one shared VariableResolver.
	 */
	public VariableResolver getResolver(Long resolverId) { return resolver; }

	public AppContext getSpiderModule() { return this; }
	public SpiderCountService getCountService() { return spiderCountService; }
	public RemoteRegistry getRemoteRegistry() { return remoteRegistry; }

	/**
	 * A value saved in ConfigCache wins over the settings file, and a later change shows at the
	 * next call.
	 */
	public String getServerHost() { return config.get("server.host"); }
	public String getHostUrl() { return getServerHost(); }
	public String getContextPath() { return config.get("server.contextPath"); }
	public String getAppPath() { return getContextPath(); }
	public String getUserAgent() { return config.get("http.userAgent"); }
	public String getSourceId() { return config.get("node.key"); }
	/**
	 * getIntConfig trims and parses, so " 5 " gives 5. A missing key throws NullPointerException
	 * and a non-number throws NumberFormatException, so there is no default. getDefaultTimeout
	 * boxes the int and is never null.
	 */
	public int getMaxRetries() { return config.getIntConfig("crawl.maxRetries"); }
	public Integer getDefaultTimeout() { return config.getIntConfig("http.timeout"); }

	/** a long job (deploying a site's data) stops when its thread is interrupted */
	public boolean isInterrupted() { return Thread.currentThread().isInterrupted(); }
}
