/*
 * Resolves settings by key: a value in ConfigCache wins, and otherwise the Properties given at
 * construction answer. The most recently built provider is also reachable statically.
 */
package app.crawler;

import java.util.Properties;

/**
 * The settings of this node: the settings file, where values saved through SystemConfigManager win.
 */
public class ConfigProvider {
	private static ConfigProvider instance;
	private final DataAccess dataAccess;
	private final Properties settings;

	public ConfigProvider(DataAccess dataAccess, Properties settings) {
		this.dataAccess = dataAccess;
		this.settings = settings;
		// Publishes this provider as the static instance. getInstance returns null before any
		// provider exists, and each new provider replaces the earlier one.
		instance = this;
	}

	public static ConfigProvider getInstance() {
		return instance;
	}

	public static ConfigProvider getRequestConfig() {
		return instance;
	}

	public String get(String key) {
		String saved = ConfigCache.getInstance(dataAccess).get(key);
		return saved != null ? saved : settings.getProperty(key);
	}

	public int getIntConfig(String key) {
		// A missing key throws NullPointerException at trim; " 30 " yields 30.
		return Integer.parseInt(get(key).trim());
	}

	public ConfigProvider getServletConfig() {
		return this;
	}

	public boolean readXPathServlet() {
		// Only "true", in any letter case, yields true; a missing key yields false.
		return Boolean.parseBoolean(get("servlet.readXPath"));
	}

	public String getTimeZone() {
		return get("time.zone");
	}

	public String getRpcAuthToken() {
		return get("rpc.token");
	}

	public Session getSession() {
		return new Session(get("node.cookie"));
	}

	public String getCookie(Session session) {
		return session.getCookie();
	}
}
