/*
 * Holds one fetched page for a caller to read back through getters, with no checks on any field;
 * TaskFactory fills all five fields, taking the URL and charset from the response and the body
 * either raw or after script rendering.
 */
package app.crawler;

/**
 * A fetched page: final URL, charset, body, the pattern of its links and debug lines.
 */
public class PageTask {
	private String requestUrl;
	private String charset;
	private String body;
	/**
	 * Holds regex text, not a compiled pattern; TaskFactory stores one whose group 1 is an href or
	 * src value.
	 */
	private String urlPattern;
	private String debugInfo;

	public String getRequestUrl() {
		return requestUrl;
	}

	public void setRequestUrl(String requestUrl) {
		this.requestUrl = requestUrl;
	}

	public String getCharset() {
		return charset;
	}

	public void setCharset(String charset) {
		this.charset = charset;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public String getUrlPattern() {
		return urlPattern;
	}

	public void setUrlPattern(String urlPattern) {
		this.urlPattern = urlPattern;
	}

	public String getDebugInfo() {
		return debugInfo;
	}

	public void setDebugInfo(String debugInfo) {
		this.debugInfo = debugInfo;
	}
}
