/*
 * Replaces each ${name} in a template with the map's value for name.
 */
package app.crawler;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Renders ${name} placeholders from a data row; a missing name renders empty.
 */
public final class TemplateUtils {
	/**
	 * The lazy .*? stops at the first }, so in ${a}x${b} each placeholder is matched on its own.
	 */
	private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{(.*?)\\}");

	private TemplateUtils() {
	}

	public static String render(Map<String, String> data, String template) {
		Matcher m = PLACEHOLDER.matcher(template);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String value = data.get(m.group(1));
			// quoteReplacement keeps any $ or \ in a value literal, so they are not read as group
			// references.
			m.appendReplacement(sb, Matcher.quoteReplacement(value == null ? "" : value));
		}
		m.appendTail(sb);
		return sb.toString();
	}
}
