package app.crawler;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Holds the one AppContext, built on first use from the settings file crawler.properties
 * (a system property of the same name wins over the file).
 */
public class AppContextHolder {
	private static final AppContextHolder INSTANCE = new AppContextHolder();
	private AppContext appContext;

	public static AppContextHolder getInstance() {
		return INSTANCE;
	}

	public static AppContextHolder getContext() {
		return INSTANCE;
	}

	public synchronized AppContext getAppContext() {
		if (appContext == null) {
			Properties settings = new Properties();
			try (InputStream in = AppContextHolder.class.getClassLoader().getResourceAsStream("crawler.properties")) {
				settings.load(in);
			} catch (IOException e) {
				throw new IllegalStateException("crawler.properties", e);
			}
			for (String key : settings.stringPropertyNames()) {
				settings.setProperty(key, System.getProperty(key, settings.getProperty(key)));
			}
			appContext = new AppContext(settings);
		}
		return appContext;
	}
}
