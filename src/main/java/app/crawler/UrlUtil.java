/*
 * Static helpers that resolve relative links against a base URL, split query strings, and take the
 * scheme-and-host or directory prefix of a URL with regexes. absoluteUrl and resolveUrl log
 * malformed input and return null; toUri instead throws URISyntaxException.
 */
package app.crawler;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UrlUtil {
	public static String absoluteUrl(String baseUrl, String relativeUrl) {
		try {
			// A base that cannot be parsed is logged and yields null.
			return resolveUrl(new URL(baseUrl), relativeUrl);
		} catch (MalformedURLException e) {
			ErrorLogger.logError("absoluteURL:" + baseUrl + ", " + relativeUrl,
					e);
		}
		return null;
	}

	public static String resolveUrl(URL baseUrl, String relativeUrl) {
		// An empty or null link resolves to the base itself.
		if (relativeUrl == null || "".equals(relativeUrl)) {
			return baseUrl.toString();
		}

		URL urlSource = null;
		try {
			String str = relativeUrl.toLowerCase();
			// Absolute http and https links are returned as given, keeping their original case.
			if (str.startsWith("http://") || str.startsWith("https://")) {
				return relativeUrl;
			}

			if (relativeUrl.startsWith("?")) {
				relativeUrl = baseUrl.getPath() + relativeUrl;
			}

			urlSource = new URL(baseUrl, relativeUrl);
		} catch (MalformedURLException e) {
			ErrorLogger.logError("absoluteURL:" + baseUrl + ", " + relativeUrl,
					e);
			return null;
		}
		return urlSource.toString();
	}

	public static List<String> listQueryParams(String url) {
		List<String> kvList = new ArrayList<String>();
		// Collects raw "key=value" pieces in order, without decoding.
		stripQuery(kvList, url);
		return kvList;
	}

	public static String stripQuery(List<String> kvList, String url) {
		int split = url.indexOf("?");
		if (split < 0) {
			return url;
		}
		String queryString = url.substring(split + 1);
		String[] queryArray = queryString.split("\\&");
		for (String query : queryArray) {
			kvList.add(query);
		}

		return url.substring(0, split);
	}

	public static String getHostRoot(final String url) {
		String patternString = "^(https?)://(.*?/)";
		Pattern pattern = Pattern.compile(patternString, Pattern.CASE_INSENSITIVE
				| Pattern.DOTALL);
		Matcher matcher = pattern.matcher(url);
		String rt = null;
		if (matcher.find()) {
			rt = matcher.group(1) + "://" + matcher.group(2);
		}

		return rt;
	}

	public static String getBaseUrl(final String url) {
		String patternString = "^(https?)://([^\\?]*/)";
		Pattern pattern = Pattern.compile(patternString, Pattern.CASE_INSENSITIVE
				| Pattern.DOTALL);
		Matcher matcher = pattern.matcher(url);
		String rt = null;
		if (matcher.find()) {
			rt = matcher.group(1) + "://" + matcher.group(2);
		}

		return rt;
	}
	
	/**
	 * Query and fragment are dropped; new URI still throws on characters it rejects, such as
	 * spaces.
	 */
	public static URI toUri(URL requestURL) throws URISyntaxException {
		String urlString = buildUrlNoQuery (requestURL);
		return new URI(urlString);
	}
	
	private static String buildUrlNoQuery (URL url) {
		  // The length estimate counts query and fragment too, though only protocol, authority and
		  // path are appended; it only sizes the buffer.
		  int urlLength = url.getProtocol().length () + 1;
		  if (url.getAuthority () != null && url.getAuthority ().length () > 0)
		    urlLength += 2 + url.getAuthority ().length ();
		  if (url.getPath () != null)
		    urlLength += url.getPath ().length ();
		  if (url.getQuery () != null)
		    urlLength += 1 + url.getQuery ().length ();
		  if (url.getRef () != null)
		    urlLength += 1 + url.getRef ().length ();

		  StringBuffer building = new StringBuffer (urlLength);
		  building.append (url.getProtocol ());
		  building.append (":");
		  // "//" is written only with a non-empty authority, so a url without one comes out as
		  // "file:/tmp/x".
		  if (url.getAuthority () != null && url.getAuthority ().length () > 0) {
		    building.append ("//");
		    building.append (url.getAuthority ());
		}
		  if (url.getPath() != null) {
		    building.append (url.getPath ());
		}
		  return building.toString();
		}
	
	/**
	 * Splits on "&", then on the first "=" only; a piece without "=" maps to "", and repeated keys
	 * collect values in order, e.g. "a=1&a=2&b" gives a to [1, 2] and b to [""]. Values are not
	 * decoded, and a null query gives an empty map.
	 */
	public static Map<String, String[]> parseQueryMap(String query) {
		Map<String, String[]> paramMap = new HashMap<String, String[]>();
		if (query == null) {
			return paramMap;
		}
		String[] params = query.split("\\&");
		for (String param : params) {
			String[] kv = param.split("\\=", 2);
			int kvLen = kv.length;
			if (kvLen == 0) {
				continue;
			}
			String key = kv[0];
			String value = "";
			if (kvLen > 1) {
				 value = kv[1];
			}
			
			if (paramMap.containsKey(key)) {
				String [] oldVal = paramMap.get(key);
				int oldLen = oldVal.length;
				String [] newVal = Arrays.copyOf(oldVal, oldLen + 1);
				newVal[oldLen] = value;
				paramMap.put(key, newVal);
			} else {
				paramMap.put(key, new String[] {value});
			}
		}
		
		return paramMap;
	}
}
