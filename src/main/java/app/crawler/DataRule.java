/*
 * A plain mutable holder of one deploy rule's settings: the deploy URL and parameters, plugin and
 * e-mail notice ids, file-saving options, condition strings, HTTP request details and a URL-status
 * update. Every field starts at its Java default and is filled through setters. Only
 * setIsUpdateUrlStatus converts its argument, folding a null Boolean into false; every other
 * setter assigns as given. Referenced objects such as httpRequestInfo are kept by reference, so
 * later changes by the caller show here.
 */
package app.crawler;

/**
 * A deploy rule as the deployers read it (built from Crawler_DeployTable by DeployTableService.toDeployInfo).
 */
public class DataRule {
	/**
	 * Null until setId runs, so unboxing it before then throws.
	 */
	private Long id;
	private String name;
	private Long siteId;
	private String deployUrl;
	private String deployParams;
	private Long deployPluginId;
	private Long emailNoticeId;
	private String where;
	private String when;
	private Long fileSavePluginId;
	private String imageLabels;
	private String message;
	private Long siteIdByURL;
	private String labelByURL;
	private String fileSaveSubDir;
	private String fileSavePluginRegex;
	private String updateStatus;
	private Long rulesVerId;
	/**
	 * Stored by reference: the holder that set it and this rule share one object.
	 */
	private HttpRequestInfo httpRequestInfo;
	private String conditionRules;
	/**
	 * A primitive, false until set. urlStatus, next to it, is an Integer that may stay null even
	 * when this flag is true.
	 */
	private boolean isUpdateUrlStatus;
	private Integer urlStatus;
	private String defaultValue;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Long getSiteId() {
		return siteId;
	}

	public void setSiteId(Long siteId) {
		this.siteId = siteId;
	}

	public String getDeployUrl() {
		return deployUrl;
	}

	public void setDeployUrl(String deployUrl) {
		this.deployUrl = deployUrl;
	}

	public String getDeployParams() {
		return deployParams;
	}

	public void setDeployParams(String deployParams) {
		this.deployParams = deployParams;
	}

	public Long getDeployPluginId() {
		return deployPluginId;
	}

	public void setDeployPluginId(Long deployPluginId) {
		this.deployPluginId = deployPluginId;
	}

	public Long getEmailNoticeId() {
		return emailNoticeId;
	}

	public void setEmailNoticeId(Long emailNoticeId) {
		this.emailNoticeId = emailNoticeId;
	}

	public String getWhere() {
		return where;
	}

	public void setWhere(String where) {
		this.where = where;
	}

	public void setWhen(String when) {
		this.when = when;
	}

	public Long getFileSavePluginId() {
		return fileSavePluginId;
	}

	public void setFileSavePluginId(Long fileSavePluginId) {
		this.fileSavePluginId = fileSavePluginId;
	}

	public String getImageLabels() {
		return imageLabels;
	}

	public void setImageLabels(String imageLabels) {
		this.imageLabels = imageLabels;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public Long getSiteIdByURL() {
		return siteIdByURL;
	}

	public void setSiteIdByURL(Long siteIdByURL) {
		this.siteIdByURL = siteIdByURL;
	}

	public String getLabelByURL() {
		return labelByURL;
	}

	public void setLabelByURL(String labelByURL) {
		this.labelByURL = labelByURL;
	}

	public String getFileSaveSubDir() {
		return fileSaveSubDir;
	}

	public void setFileSaveSubDir(String fileSaveSubDir) {
		this.fileSaveSubDir = fileSaveSubDir;
	}

	public String getFileSavePluginRegex() {
		return fileSavePluginRegex;
	}

	public void setFileSavePluginRegex(String fileSavePluginRegex) {
		this.fileSavePluginRegex = fileSavePluginRegex;
	}

	public void setUpdateStatus(String updateStatus) {
		this.updateStatus = updateStatus;
	}

	public void setRulesVerId(Long rulesVerId) {
		this.rulesVerId = rulesVerId;
	}

	public HttpRequestInfo getHttpRequestInfo() {
		return httpRequestInfo;
	}

	public void setHttpRequestInfo(HttpRequestInfo httpRequestInfo) {
		this.httpRequestInfo = httpRequestInfo;
	}

	public String getConditionRules() {
		return conditionRules;
	}

	public void setConditionRules(String conditionRules) {
		this.conditionRules = conditionRules;
	}

	public boolean isUpdateUrlStatus() {
		return isUpdateUrlStatus;
	}

	/**
	 * Takes a Boolean but stores a primitive: null and FALSE both become false. After
	 * setIsUpdateUrlStatus(null), isUpdateUrlStatus() returns false rather than throwing.
	 */
	public void setIsUpdateUrlStatus(Boolean isUpdateUrlStatus) {
		this.isUpdateUrlStatus = Boolean.TRUE.equals(isUpdateUrlStatus);
	}

	public Integer getUrlStatus() {
		return urlStatus;
	}

	/**
	 * Accepts null; readers that unbox getUrlStatus must check first.
	 */
	public void setUrlStatus(Integer urlStatus) {
		this.urlStatus = urlStatus;
	}

	public String getDefaultValue() {
		return defaultValue;
	}
}
