/*
 * Built in two steps: the constructor fills fourteen fields, and the other twelve (prevCronId and
 * the interval, paging, naming and mode options) keep Java defaults until their setters run. Every
 * value is stored exactly as given, with no parsing or checks, so cronDate and cronTime stay
 * strings and any reference field may be null. Primitive flags (isJs, autoInterval, addUrl) read
 * false when not set, while the Boolean and Integer fields read null.
 */
package app.crawler;

/** A crawl task from the cron form: the site to create or update, its rules, and when its crawl runs. */
public class CronTask {
	private String url;
	private Long siteId;
	private Long rulesVerId;
	private String rulesJson;
	private Long cronId;
	private Long prevCronId;
	/**
	 * The date and time are held as separate raw strings; nothing here parses or joins them.
	 */
	private String cronDate;
	private String cronTime;
	/**
	 * A primitive, so it cannot be null, unlike pin2Sidebar and newDataInEndPage.
	 */
	private boolean isJs;
	private Long pluginId;
	private String charset;
	private String headers;
	private String webhooks;
	/**
	 * A Boolean wrapper: unboxing a null from getPin2Sidebar throws, so callers check first.
	 */
	private Boolean pin2Sidebar;
	private Integer maxSize;
	/**
	 * The interval fields are set separately after construction; interval, intervalMin and
	 * intervalMax stay null until set, and any ordering between the minimum and the maximum is
	 * left to callers.
	 */
	private boolean autoInterval;
	private Integer interval;
	private Integer intervalMin;
	private Integer intervalMax;
	private String requestName;
	private Boolean newDataInEndPage;
	private Integer skipRows;
	private String taskName;
	/**
	 * Kept as a String, not a boolean, and its value is not interpreted here.
	 */
	private String isRealtimeCrawl;
	private boolean addUrl;
	/**
	 * Null until setUpdateMode runs.
	 */
	private Integer updateMode;

	/**
	 * Argument order matters: several neighbours share a type (cronDate and cronTime; charset,
	 * headers and webhooks), so swapping two of them compiles and shows only in the stored values.
	 */
	public CronTask(String url, Long siteId, Long rulesVerId, String rulesJson, Long cronId, String cronDate,
			String cronTime, boolean isJs, Long pluginId, String charset, String headers, String webhooks,
			Boolean pin2Sidebar, Integer maxSize) {
		this.url = url;
		this.siteId = siteId;
		this.rulesVerId = rulesVerId;
		this.rulesJson = rulesJson;
		this.cronId = cronId;
		this.cronDate = cronDate;
		this.cronTime = cronTime;
		this.isJs = isJs;
		this.pluginId = pluginId;
		this.charset = charset;
		this.headers = headers;
		this.webhooks = webhooks;
		this.pin2Sidebar = pin2Sidebar;
		this.maxSize = maxSize;
	}

	public String getUrl() {
		return url;
	}

	public Long getSiteId() {
		return siteId;
	}

	public Long getRulesVerId() {
		return rulesVerId;
	}

	public String getRulesJson() {
		return rulesJson;
	}

	/**
	 * Replaces the cronId given to the constructor.
	 */
	public void setCronId(Long cronId) {
		this.cronId = cronId;
	}

	public void setPrevCronId(Long prevCronId) {
		this.prevCronId = prevCronId;
	}

	public String getCronDate() {
		return cronDate;
	}

	public String getCronTime() {
		return cronTime;
	}

	public boolean isJs() {
		return isJs;
	}

	public Long getPluginId() {
		return pluginId;
	}

	public String getCharset() {
		return charset;
	}

	public String getHeaders() {
		return headers;
	}

	public Boolean getPin2Sidebar() {
		return pin2Sidebar;
	}

	public Integer getMaxSize() {
		return maxSize;
	}

	public boolean isAutoInterval() {
		return autoInterval;
	}

	public void setAutoInterval(boolean autoInterval) {
		this.autoInterval = autoInterval;
	}

	public Integer getInterval() {
		return interval;
	}

	public void setInterval(Integer interval) {
		this.interval = interval;
	}

	public Integer getIntervalMin() {
		return intervalMin;
	}

	public void setIntervalMin(Integer intervalMin) {
		this.intervalMin = intervalMin;
	}

	public Integer getIntervalMax() {
		return intervalMax;
	}

	public void setIntervalMax(Integer intervalMax) {
		this.intervalMax = intervalMax;
	}

	public String getRequestName() {
		return requestName;
	}

	public void setRequestName(String requestName) {
		this.requestName = requestName;
	}

	public Boolean getNewDataInEndPage() {
		return newDataInEndPage;
	}

	public void setNewDataInEndPage(Boolean newDataInEndPage) {
		this.newDataInEndPage = newDataInEndPage;
	}

	public Integer getSkipRows() {
		return skipRows;
	}

	public void setSkipRows(Integer skipRows) {
		this.skipRows = skipRows;
	}

	public String getTaskName() {
		return taskName;
	}

	public void setTaskName(String taskName) {
		this.taskName = taskName;
	}

	public String getIsRealtimeCrawl() {
		return isRealtimeCrawl;
	}

	public void setIsRealtimeCrawl(String isRealtimeCrawl) {
		this.isRealtimeCrawl = isRealtimeCrawl;
	}

	public boolean isAddUrl() {
		return addUrl;
	}

	public void setAddUrl(boolean addUrl) {
		this.addUrl = addUrl;
	}

	public Integer getUpdateMode() {
		return updateMode;
	}

	public void setUpdateMode(Integer updateMode) {
		this.updateMode = updateMode;
	}
}
