package app.crawler;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Checks that a string is an http(s) URL with a host.
 */
public final class UrlValidator {

	public static boolean isValid(String url) {
		try {
			URI uri = new URI(url);
			return ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme())) && uri.getHost() != null;
		} catch (URISyntaxException e) {
			return false;
		}
	}
}
