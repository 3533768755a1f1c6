package app.crawler;

import java.io.IOException;

/**
 * HTTP methods, and a GET through the program's client.
 */
public final class HttpUtil {

	public enum HttpMethod {
		GET, POST
	}

	public static HttpResponse send(HttpRequest request) throws IOException {
		return AppContextHolder.getInstance().getAppContext().getHttpClient().get(request);
	}
}
