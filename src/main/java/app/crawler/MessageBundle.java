package app.crawler;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.ResourceBundle;

/**
 * User-facing messages, from messages.properties.
 */
public final class MessageBundle {
	private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("messages");

	public static String getMessage(String key, Object... args) {
		// arguments as plain text: an id of 1234 stays "1234"
		return MessageFormat.format(BUNDLE.getString(key), Arrays.stream(args).map(String::valueOf).toArray());
	}
}
