/*
 * Rewrites the links that a caller's regex finds in a page body into absolute URLs resolved
 * against the request URL, and copies all other text unchanged.
 */
package app.crawler;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A page body with its relative links made absolute.
 */
public final class ResponseBuilder {
	private static final Pattern ABSOLUTE = Pattern.compile("^(?:[a-z][a-z0-9+.-]*:|#)", Pattern.CASE_INSENSITIVE);

	/** rewrites group 1 of each urlPattern match against requestUrl */
	public static String build(String body, String charset, String urlPattern, String requestUrl, String baseUrl) {
		Matcher m = Pattern.compile(urlPattern, Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(body);
		// Uses group 1 when the pattern has groups and the whole match otherwise; e.g. with
		// href="(.*?)" only the quoted part is replaced.
		int group = m.groupCount() > 0 ? 1 : 0;
		StringBuilder sb = new StringBuilder(body.length());
		int last = 0;
		while (m.find()) {
			String link = m.group(group);
			// Blank links, and links starting with a scheme such as http: or mailto: or with #,
			// keep their text.
			if (link == null || "".equals(link.trim()) || ABSOLUTE.matcher(link.trim()).find()) {
				continue;
			}
			String absolute = UrlUtil.absoluteUrl(requestUrl, link.trim());
			// A null resolution leaves the link as found; last only moves past replaced links, so
			// skipped text is copied by the next append.
			if (absolute != null) {
				sb.append(body, last, m.start(group)).append(absolute);
				last = m.end(group);
			}
		}
		return sb.append(body, last, body.length()).toString();
	}
}
