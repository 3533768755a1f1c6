package app.crawler;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Image values: fetches each URL the regex matches (group 1) into a sub-folder of the setting file.dir
 * and puts the saved file's path in its place.
 */
public class VariableResolver {
	private final AppContext context;

	public VariableResolver(AppContext context) {
		this.context = context;
	}

	public String resolve(String value, String regex, String crawlUrl, String subDir, String defaultValue,
			Long resolverId) {
		// A null value, or a null or empty regex, returns the value untouched.
		if (value == null || regex == null || regex.isEmpty()) {
			return value;
		}
		String fileDir = context.getConfig().get("file.dir");
		// Falls back to "files" when file.dir is unset or empty. A null subDir means the folder
		// itself.
		File dir = new File(fileDir == null || fileDir.isEmpty() ? "files" : fileDir, subDir == null ? "" : subDir);
		Matcher m = Pattern.compile(regex, Pattern.CASE_INSENSITIVE).matcher(value);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			// The regex must define capturing group 1, or this call throws.
			String src = m.group(1);
			String saved;
			try {
				saved = fetch(crawlUrl == null ? src : UrlUtil.absoluteUrl(crawlUrl, src), dir);
			} catch (Exception e) {
				ErrorLogger.logError(src, e);
				// A failed download puts defaultValue, or else the original src, in the match's
				// place.
				saved = defaultValue != null ? defaultValue : src;
			}
			String match = m.group();
			// Only group 1 is replaced and the rest of the match is kept, so src="a.png" becomes
			// src="<dir>/<digest>.png". quoteReplacement keeps $ and backslashes in paths literal.
			m.appendReplacement(sb, Matcher.quoteReplacement(match.substring(0, m.start(1) - m.start()) + saved
					+ match.substring(m.end(1) - m.start())));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/** saves the URL's bytes as a file named by the URL's digest; answers its path */
	private String fetch(String url, File dir) throws Exception {
		String path = new URL(url).getPath();
		String name = path.substring(path.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		// Up to five characters after the last dot are kept as the extension: "photo.jpeg" keeps
		// ".jpeg", while "a.download" keeps nothing.
		String ext = dot >= 0 && name.length() - dot <= 6 ? name.substring(dot) : "";
		File file = new File(dir, DigestUtil.digest(url) + ext);
		// The file name depends only on the URL, so a file already present is reused without a
		// download.
		if (!file.exists()) {
			dir.mkdirs();
			URLConnection connection = new URL(url).openConnection();
			// The default timeout is in seconds.
			int timeout = context.getDefaultTimeout() * 1000;
			connection.setConnectTimeout(timeout);
			connection.setReadTimeout(timeout);
			if (context.getUserAgent() != null) {
				connection.setRequestProperty("User-Agent", context.getUserAgent());
			}
			try (InputStream in = connection.getInputStream()) {
				// REPLACE_EXISTING overwrites a file created after the exists check instead of
				// failing the copy.
				Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			} catch (Exception e) {
				// no partial file under the final name: the next call fetches it again
				file.delete();
				throw e;
			}
		}
		return file.getPath();
	}
}
