/*
 * Plain holder of one deploy target's settings, set and read through accessors with no checks, so
 * any field may be null. Connection values such as port and charset stay strings and are not
 * parsed or validated here. The ids are nullable Long values, and the publish entries are a list
 * of string maps.
 */
package app.crawler;

import java.util.List;
import java.util.Map;

/** A deploy target from the cron form (DeployRuleDao.saveDeploy): name, URL, parameters, the Database settings, the publish entries. */
public class DbConfig {
	/**
	 * type and export2Rss have setters but no getters in this class, so they can be set on the
	 * object but not read back through it.
	 */
	private String type;
	/**
	 * Connection settings are kept as entered; port is text, so a value like "5000" is not checked
	 * to be a number here.
	 */
	private String host;
	private String port;
	private String db;
	private String user;
	private String password;
	private String charset;
	private String name;
	/**
	 * Deploy endpoint and its parameter string, both free text passed through unchanged.
	 */
	private String deployUrl;
	private String deployParams;
	/**
	 * A flag held as a string rather than a boolean, so readers must compare its text.
	 */
	private String isUploadImage;
	private String imageLabels;
	private String export2Rss;
	private String message;
	private String requestName;
	/**
	 * Nullable Long ids; siteIdByUrl and labelByUrl sit beside siteId as separate values, and
	 * nothing here keeps them in step.
	 */
	private Long siteId;
	private Long rulesVerId;
	private Long siteIdByUrl;
	private String labelByUrl;
	/**
	 * Each entry maps string keys to string values; the setter keeps the caller's list reference,
	 * so later changes by the caller show through getPublishList.
	 */
	private List<Map<String, String>> publishList;

	public void setType(String type) {
		this.type = type;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public String getDb() {
		return db;
	}

	public void setDb(String db) {
		this.db = db;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getCharset() {
		return charset;
	}

	public void setCharset(String charset) {
		this.charset = charset;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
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

	public String getIsUploadImage() {
		return isUploadImage;
	}

	public void setIsUploadImage(String isUploadImage) {
		this.isUploadImage = isUploadImage;
	}

	public String getImageLabels() {
		return imageLabels;
	}

	public void setImageLabels(String imageLabels) {
		this.imageLabels = imageLabels;
	}

	public void setExport2Rss(String export2Rss) {
		this.export2Rss = export2Rss;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getRequestName() {
		return requestName;
	}

	public void setRequestName(String requestName) {
		this.requestName = requestName;
	}

	public Long getSiteId() {
		return siteId;
	}

	public void setSiteId(Long siteId) {
		this.siteId = siteId;
	}

	public Long getRulesVerId() {
		return rulesVerId;
	}

	public void setRulesVerId(Long rulesVerId) {
		this.rulesVerId = rulesVerId;
	}

	public Long getSiteIdByUrl() {
		return siteIdByUrl;
	}

	public void setSiteIdByUrl(Long siteIdByUrl) {
		this.siteIdByUrl = siteIdByUrl;
	}

	public String getLabelByUrl() {
		return labelByUrl;
	}

	public void setLabelByUrl(String labelByUrl) {
		this.labelByUrl = labelByUrl;
	}

	public List<Map<String, String>> getPublishList() {
		return publishList;
	}

	public void setPublishList(List<Map<String, String>> publishList) {
		this.publishList = publishList;
	}
}
