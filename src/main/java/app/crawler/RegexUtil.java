package app.crawler;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Regex replacement through a callback. */
public final class RegexUtil {

	/** gives the replacement of a whole match (content) from the text of the chosen group (v); null, or v itself, keeps the match */
	public interface RegexCallback {
		String replace(String content, String v);
	}

	private RegexUtil() {
	}

	public static String replaceAll(String regex, String content, RegexCallback callback, int group, int flags) {
		Matcher m = Pattern.compile(regex, flags).matcher(content);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String v = m.group(group);
			String replacement = v != null ? callback.replace(m.group(), v) : null;
			m.appendReplacement(sb, Matcher.quoteReplacement(replacement != null && !replacement.equals(v) ? replacement : m.group()));
		}
		m.appendTail(sb);
		return sb.toString();
	}
}
