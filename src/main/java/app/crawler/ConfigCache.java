/*
 * A key/value store of saved settings shared by the process: AppContext fills it at start, and
 * ConfigProvider.get checks it before the settings file.
 */
package app.crawler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The saved settings in memory, following each change made through SystemConfigManager.
 */
public class ConfigCache {
	private static ConfigCache instance;
	private final Map<String, String> values = new ConcurrentHashMap<String, String>();

	/**
	 * The argument is not used. Every caller gets the same instance, created on the first call
	 * under the class lock.
	 */
	public static synchronized ConfigCache getInstance(DataAccess dataAccess) {
		if (instance == null) {
			instance = new ConfigCache();
		}
		return instance;
	}

	public String get(String key) {
		return values.get(key);
	}

	/**
	 * A null key or value throws, because ConcurrentHashMap rejects nulls.
	 */
	public void put(String key, String value) {
		values.put(key, value);
	}

	public void remove(String key) {
		values.remove(key);
	}
}
