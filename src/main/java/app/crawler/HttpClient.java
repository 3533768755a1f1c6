/*
 * Sends GET and POST requests through HttpURLConnection. fetch merges stored request settings, a
 * charset, extra headers and a page cookie into an HttpRequest. send retries the whole exchange on
 * IOException. execute encodes the parameters, follows up to five redirects itself, keeps each
 * hop's cookies in the request's cookie store and decodes the body by the response charset.
 */
package app.crawler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * The program's HTTP client over HttpURLConnection.
 */
public class HttpClient {
	/**
	 * Captures the charset of a Content-Type, quoted or not; for example, text/html;
	 * charset="ISO-8859-1" gives ISO-8859-1.
	 */
	private static final Pattern CHARSET = Pattern.compile("charset\\s*=\\s*[\"']?([\\w.:-]+)", Pattern.CASE_INSENSITIVE);
	/**
	 * Hops 0 to 4 may follow a redirect; a sixth 3xx response in a row is returned as it is.
	 */
	private static final int MAX_REDIRECTS = 5;
	private final ConfigProvider config;

	public HttpClient(ConfigProvider config) {
		this.config = config;
	}

	public HttpResponse get(HttpRequest request) throws IOException {
		return send("GET", request, true);
	}

	public HttpResponse post(HttpRequest request) throws IOException {
		return send("POST", request, true);
	}

	/** fetches a page with stored request settings (method, headers, user agent, timeout, charset) and a cookie */
	public HttpResponse fetch(PageRequest pageRequest, String url, boolean followRedirects, String charset,
			Map<String, String> extraHeaders) throws IOException {
		// Later steps win: stored headers first, then extraHeaders, then the page cookie as
		// Cookie; the charset argument replaces the stored one.
		HttpRequestInfo info = pageRequest.getRequestInfo();
		HttpRequest request = new HttpRequest(config);
		Map<String, String> headers = new HashMap<String, String>();
		String method = "GET";
		if (info != null) {
			if (info.getHeaders() != null) {
				headers.putAll(info.getHeaders());
			}
			if (info.getMethod() != null && !"".equals(info.getMethod())) {
				method = info.getMethod().toUpperCase();
			}
			request.setUserAgent(info.getUserAgent());
			request.setTimeout(info.getTimeout());
			request.setCharset(info.getCharset());
		}
		if (charset != null && !"".equals(charset)) {
			request.setCharset(charset);
		}
		if (extraHeaders != null) {
			headers.putAll(extraHeaders);
		}
		if (pageRequest.getCookie() != null && !"".equals(pageRequest.getCookie())) {
			headers.put("Cookie", pageRequest.getCookie());
		}
		request.setUrl(url);
		request.setHeaders(headers);
		return send(method, request, followRedirects);
	}

	private HttpResponse send(String method, HttpRequest request, boolean followRedirects) throws IOException {
		// There is always at least one attempt: retryTimes 0 gives 1 and 3 gives 3, with no pause
		// between them. Only IOException is retried, and the last one is thrown.
		int tries = Math.max(1, request.getRetryTimes());
		IOException last = null;
		for (int i = 0; i < tries; i++) {
			try {
				return execute(method, request, followRedirects);
			} catch (IOException e) {
				last = e;
				LogUtil.debug("HTTP " + method + " " + request.getUrl() + " failed (" + (i + 1) + "/" + tries + "): " + e);
			}
		}
		throw last;
	}

	private HttpResponse execute(String method, HttpRequest request, boolean followRedirects) throws IOException {
		// This charset encodes the parameters and the form body, and it is the fallback for
		// decoding.
		String charset = request.getCharset() != null && !"".equals(request.getCharset()) ? request.getCharset() : "UTF-8";
		StringBuilder query = new StringBuilder();
		if (request.getParams() != null) {
			for (Parameter p : request.getParams()) {
				appendParam(query, p.getName(), p.getValue(), charset);
			}
		}
		StringBuilder form = new StringBuilder();
		if (request.getFormData() != null) {
			for (Map.Entry<String, String[]> e : request.getFormData().entrySet()) {
				if (e.getValue() != null) {
					for (String value : e.getValue()) {
						// For GET, form data joins the query string; otherwise it goes to the form
						// body.
						appendParam("GET".equals(method) ? query : form, e.getKey(), value, charset);
					}
				}
			}
		}
		String url = request.getUrl();
		if (query.length() > 0) {
			url += (url.indexOf('?') < 0 ? "?" : "&") + query;
		}
		byte[] body = "POST".equals(method) ? form.toString().getBytes(charset) : null;
		for (int hop = 0;; hop++) {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			try {
				// Redirects are handled here rather than by the connection, so cookies set on each
				// hop are stored and the hop limit applies.
				conn.setInstanceFollowRedirects(false);
				conn.setConnectTimeout(request.getConnectTimeout());
				conn.setReadTimeout(request.getReadTimeout());
				// A pending body forces POST; the body is cleared when a redirect switches to GET.
				conn.setRequestMethod(body != null ? "POST" : method);
				if (request.getUserAgent() != null) {
					conn.setRequestProperty("User-Agent", request.getUserAgent());
				}
				if (request.getSourceId() != null) {
					conn.setRequestProperty("X-Source-Id", request.getSourceId());
				}
				if (request.getHeaders() != null) {
					for (Map.Entry<String, String> h : request.getHeaders().entrySet()) {
						// These are set after User-Agent, so a User-Agent in the header map
						// replaces it.
						conn.setRequestProperty(h.getKey(), h.getValue());
					}
				}
				URI uri = toUri(url);
				CookieStore store = request.getCookieStore();
				if (store != null) {
					StringBuilder cookies = new StringBuilder();
					// When the store has cookies for this URI, they replace any Cookie header from
					// the map, including fetch's page cookie.
					for (HttpCookie c : store.get(uri)) {
						cookies.append(cookies.length() > 0 ? "; " : "").append(c.getName()).append('=').append(c.getValue());
					}
					if (cookies.length() > 0) {
						conn.setRequestProperty("Cookie", cookies.toString());
					}
				}
				if (body != null) {
					conn.setDoOutput(true);
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + charset);
					OutputStream out = conn.getOutputStream();
					out.write(body);
					out.close();
				}
				int status = conn.getResponseCode();
				if (store != null) {
					// Index 0 is the status line, which has a null key, so the scan starts at 1
					// and stops at the first missing header.
					for (int i = 1; conn.getHeaderFieldKey(i) != null; i++) {
						if ("Set-Cookie".equalsIgnoreCase(conn.getHeaderFieldKey(i))) {
							for (HttpCookie c : HttpCookie.parse(conn.getHeaderField(i))) {
								store.add(uri, c);
							}
						}
					}
				}
				String location = conn.getHeaderField("Location");
				// A 304, or any 3xx without a Location, is returned as it is.
				if (followRedirects && status >= 300 && status < 400 && status != 304 && location != null
						&& hop < MAX_REDIRECTS) {
					url = new URL(new URL(url), location).toString();
					// A 303, and a 301 or 302 after a POST, continue as a GET without a body; a
					// 307 or 308 keeps its method and body.
					if (status == 303 || ((status == 301 || status == 302) && body != null)) {
						body = null;
						method = "GET";
					}
					continue;
				}
				String responseCharset = charset;
				// A null Content-Type becomes the text "null" and does not match; an unsupported
				// charset falls back to the request's charset, then to UTF-8.
				Matcher m = CHARSET.matcher(String.valueOf(conn.getContentType()));
				if (m.find() && isSupported(m.group(1))) {
					responseCharset = m.group(1);
				} else if (!isSupported(responseCharset)) {
					responseCharset = "UTF-8";
				}
				// Error statuses read the error stream, so the page of a 404 is still returned;
				// when there is no stream, the text is empty.
				InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
				String text = "";
				if (in != null) {
					if ("gzip".equalsIgnoreCase(conn.getContentEncoding())) {
						in = new GZIPInputStream(in);
					}
					text = new String(readAll(in), responseCharset);
				}
				return new HttpResponse(status, url, responseCharset, text);
			} finally {
				conn.disconnect();
			}
		}
	}

	private static void appendParam(StringBuilder sb, String name, String value, String charset) throws IOException {
		if (sb.length() > 0) {
			sb.append('&');
		}
		// A null value is sent as "name=" with nothing after it.
		sb.append(URLEncoder.encode(name, charset)).append('=').append(value == null ? "" : URLEncoder.encode(value, charset));
	}

	private static boolean isSupported(String charset) {
		try {
			// A malformed charset name counts as unsupported instead of throwing.
			return Charset.isSupported(charset);
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	private static URI toUri(String url) throws IOException {
		try {
			return UrlUtil.toUri(new URL(url));
		} catch (URISyntaxException e) {
			// It is wrapped as an IOException, so a bad URL is retried like a network failure.
			throw new IOException(e);
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		try (InputStream stream = in) {
			return stream.readAllBytes();
		}
	}
}
