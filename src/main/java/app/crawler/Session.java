package app.crawler;

/**
 * The session this node holds with other nodes: the cookie it sends them.
 */
public class Session {
	private final String cookie;

	public Session(String cookie) {
		this.cookie = cookie;
	}

	public String getCookie() {
		return cookie;
	}
}
