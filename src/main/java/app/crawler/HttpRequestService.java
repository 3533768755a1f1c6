/*
 * Reads and writes HttpRequestInfo rows through the data store. getRequestInfo also parses the
 * stored header text into the record's headers map.
 */
package app.crawler;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stored request settings (HttpRequestInfo rows).
 */
public class HttpRequestService {
	private final AppContext context;

	public HttpRequestService(AppContext context) {
		this.context = context;
	}

	/** the stored settings with their headers parsed from the "Name: value" lines, or null */
	public HttpRequestInfo getRequestInfo(Long id) {
		// An unknown id gives null, which is returned as is.
		HttpRequestInfo info = (HttpRequestInfo) context.getDataStore().getById(HttpRequestInfo.class, id);
		if (info != null) {
			Map<String, String> headers = new LinkedHashMap<String, String>();
			if (info.getHeaderText() != null) {
				// Splits on LF or CRLF; "Accept: text/html" becomes Accept with the value
				// text/html, and "X-A:" gives an empty value.
				for (String line : info.getHeaderText().split("\r?\n")) {
					int colon = line.indexOf(':');
					// Skips lines that have no colon and lines that start with one, such as ":x".
					if (colon > 0) {
						// A repeated name keeps its first position but takes the later value.
						headers.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
					}
				}
			}
			info.setHeaders(headers);
		}
		return info;
	}

	public Long createRequest(String name, String charset, String headers, String method) {
		HttpRequestInfo info = new HttpRequestInfo();
		info.setName(name);
		info.setCharset(charset);
		info.setHeaderText(headers);
		info.setMethod(method);
		// The id is read from the object that merge returns.
		return ((HttpRequestInfo) context.getDataStore().merge(info)).getId();
	}

	public void updateRequest(Long id, String charset, String headers) {
		HttpRequestInfo info = (HttpRequestInfo) context.getDataStore().getById(HttpRequestInfo.class, id);
		if (info == null) {
			// An unknown id throws instead of creating a record.
			throw new CrawlException(MessageBundle.getMessage("http.request.notfound", String.valueOf(id)));
		}
		info.setCharset(charset);
		info.setHeaderText(headers);
		context.getDataStore().merge(info);
	}
}
