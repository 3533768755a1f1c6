/*
 * Carries one request's settings for the HTTP client. Getters fill unset values from the
 * ConfigProvider at read time, so a changed setting applies to any request read afterwards.
 * Timeouts resolve in order: an explicit connect or read value in milliseconds, then the timeout
 * in seconds, then the http.timeout setting.
 */
package app.crawler;

import java.net.CookieStore;
import java.util.List;
import java.util.Map;

/**
 * One HTTP request for HttpClient; user agent and timeout default to the settings.
 */
public class HttpRequest {
	/**
	 * Read on each call of getUserAgent and the timeout getters, not copied when the request is
	 * built.
	 */
	private final ConfigProvider config;
	private String url;
	private String charset;
	private String userAgent;
	private Map<String, String> headers;
	private List<Parameter> params;
	private Map<String, String[]> formData;
	private CookieStore cookieStore;
	/**
	 * Seconds; null means the http.timeout setting is used.
	 */
	private Integer timeout;
	/**
	 * Milliseconds; zero, the default, or any negative value counts as not set.
	 */
	private int connectTimeout;
	private int readTimeout;
	/**
	 * Defaults to 1.
	 */
	private int retryTimes = 1;
	private String sourceId;

	public HttpRequest(ConfigProvider config) {
		this.config = config;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getCharset() {
		return charset;
	}

	public void setCharset(String charset) {
		this.charset = charset;
	}

	public String getUserAgent() {
		// A user agent that is null falls back to the http.userAgent setting; an empty string is
		// kept as is.
		return userAgent != null ? userAgent : config.get("http.userAgent");
	}

	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	public Map<String, String> getHeaders() {
		return headers;
	}

	public void setHeaders(Map<String, String> headers) {
		this.headers = headers;
	}

	public List<Parameter> getParams() {
		return params;
	}

	public void setParams(List<Parameter> params) {
		this.params = params;
	}

	public Map<String, String[]> getFormData() {
		return formData;
	}

	public void setFormData(Map<String, String[]> formData) {
		this.formData = formData;
	}

	public CookieStore getCookieStore() {
		return cookieStore;
	}

	public void setCookieStore(CookieStore cookieStore) {
		this.cookieStore = cookieStore;
	}

	/** timeout in seconds, used where connect or read timeout is not set */
	public void setTimeout(Integer timeout) {
		this.timeout = timeout;
	}

	private int timeoutMillis() {
		// For example, a timeout of 20 gives 20000 ms; with timeout null and http.timeout at 30,
		// it gives 30000 ms.
		return (timeout != null ? timeout : config.getIntConfig("http.timeout")) * 1000;
	}

	public int getConnectTimeout() {
		// A positive value is used as milliseconds unchanged, so setConnectTimeout(5) means 5 ms,
		// not 5 seconds.
		return connectTimeout > 0 ? connectTimeout : timeoutMillis();
	}

	public void setConnectTimeout(int connectTimeout) {
		this.connectTimeout = connectTimeout;
	}

	public int getReadTimeout() {
		return readTimeout > 0 ? readTimeout : timeoutMillis();
	}

	public void setReadTimeout(int readTimeout) {
		this.readTimeout = readTimeout;
	}

	public int getRetryTimes() {
		return retryTimes;
	}

	public void setRetryTimes(int retryTimes) {
		this.retryTimes = retryTimes;
	}

	public String getSourceId() {
		return sourceId;
	}

	public void setSourceId(String sourceId) {
		this.sourceId = sourceId;
	}
}
