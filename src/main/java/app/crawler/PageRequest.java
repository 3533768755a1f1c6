package app.crawler;

/**
 * A page fetch with stored request settings and a site's cookie.
 */
public class PageRequest {
	private HttpRequestInfo requestInfo;
	/**
	 * A non-empty cookie is sent as the Cookie header, replacing any stored or extra one.
	 */
	private String cookie;

	public HttpRequestInfo getRequestInfo() {
		return requestInfo;
	}

	public void setRequestInfo(HttpRequestInfo requestInfo) {
		this.requestInfo = requestInfo;
	}

	public String getCookie() {
		return cookie;
	}

	public void setCookie(String cookie) {
		this.cookie = cookie;
	}
}
