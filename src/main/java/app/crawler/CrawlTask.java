/*
 * A mutable bean for one page fetch: the site and stored URL it belongs to, the URL and its
 * position, paging and depth limits, the spider and selectors to use, and a retry count.
 * CrawlService.fetch and retry take it as their unit of work. Primitive fields start at 0 or
 * false, and wrapper fields start at null, except retryCount. It is Serializable, so a whole task
 * can be written out, provided everything it references is also serializable.
 */
package app.crawler;

import java.io.Serializable;
import java.util.List;

/** One page to crawl for a site, as the task queue runs it. */
public class CrawlTask implements Serializable {
	private Long crawlId;
	private Long siteId;
	private Long urlId;
	private String url;
	/**
	 * A primitive, so an unset task reads as page 0.
	 */
	private int pageIndex;
	private String baseUrl;
	private String digest;
	private Long sessionId;
	private Long userId;
	/**
	 * A primitive, so 0 until set.
	 */
	private int delay;
	private String spiderName;
	private String pageType;
	private String urlPattern;
	private String selectorName;
	/**
	 * Wrapper types: null means unset, and unboxing a null throws NullPointerException, so callers
	 * check before using these as numbers.
	 */
	private Integer priority;
	private Integer maxPages;
	private Integer maxDepth;
	/**
	 * Starts at 0 rather than null, so a new task can be read and incremented without a null
	 * check; setRetryCount(null) removes that guarantee.
	 */
	private Integer retryCount = 0;
	private String headers;
	/**
	 * The element type is open. Java serialization of the task fails if the list or its elements
	 * are not Serializable.
	 */
	private List<?> selectors;
	/**
	 * Defaults to false until set.
	 */
	private boolean followLinks;

	public Long getCrawlId() {
		return crawlId;
	}

	public void setCrawlId(Long crawlId) {
		this.crawlId = crawlId;
	}

	public Long getSiteId() {
		return siteId;
	}

	public void setSiteId(Long siteId) {
		this.siteId = siteId;
	}

	public Long getUrlId() {
		return urlId;
	}

	public void setUrlId(Long urlId) {
		this.urlId = urlId;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public int getPageIndex() {
		return pageIndex;
	}

	public void setPageIndex(int pageIndex) {
		this.pageIndex = pageIndex;
	}

	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	public String getDigest() {
		return digest;
	}

	public void setDigest(String digest) {
		this.digest = digest;
	}

	public Long getSessionId() {
		return sessionId;
	}

	public void setSessionId(Long sessionId) {
		this.sessionId = sessionId;
	}

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public int getDelay() {
		return delay;
	}

	public void setDelay(int delay) {
		this.delay = delay;
	}

	public String getSpiderName() {
		return spiderName;
	}

	public void setSpiderName(String spiderName) {
		this.spiderName = spiderName;
	}

	public String getPageType() {
		return pageType;
	}

	public void setPageType(String pageType) {
		this.pageType = pageType;
	}

	public String getUrlPattern() {
		return urlPattern;
	}

	public void setUrlPattern(String urlPattern) {
		this.urlPattern = urlPattern;
	}

	public String getSelectorName() {
		return selectorName;
	}

	public void setSelectorName(String selectorName) {
		this.selectorName = selectorName;
	}

	public Integer getPriority() {
		return priority;
	}

	public void setPriority(Integer priority) {
		this.priority = priority;
	}

	public Integer getMaxPages() {
		return maxPages;
	}

	public void setMaxPages(Integer maxPages) {
		this.maxPages = maxPages;
	}

	public Integer getMaxDepth() {
		return maxDepth;
	}

	public void setMaxDepth(Integer maxDepth) {
		this.maxDepth = maxDepth;
	}

	public Integer getRetryCount() {
		return retryCount;
	}

	public void setRetryCount(Integer retryCount) {
		this.retryCount = retryCount;
	}

	public String getHeaders() {
		return headers;
	}

	public void setHeaders(String headers) {
		this.headers = headers;
	}

	public List<?> getSelectors() {
		return selectors;
	}

	public void setSelectors(List<?> selectors) {
		this.selectors = selectors;
	}

	public boolean isFollowLinks() {
		return followLinks;
	}

	public void setFollowLinks(boolean followLinks) {
		this.followLinks = followLinks;
	}
}
