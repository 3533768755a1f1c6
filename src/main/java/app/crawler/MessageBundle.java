package app.crawler;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * User-facing messages, from messages.properties.
 */
public final class MessageBundle {
	private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("messages");

	public static String getMessage(String key, Object... args) {
		return MessageFormat.format(BUNDLE.getString(key), args);
	}
}
