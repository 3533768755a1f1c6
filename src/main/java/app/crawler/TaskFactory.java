/*
 * createTask fetches one URL, renders its script if asked, and packs the outcome into a PageTask.
 * With a null site id the fetch uses an empty PageRequest; an unknown site id throws
 * CrawlException before any request is sent.
 */
package app.crawler;

import com.evsaro.crawler.model.Crawler_SiteTable;

import java.io.IOException;

import stubs.JavaScriptRenderer;

/**
 * Fetches one page for CrawlServlet, with a site's request settings when one is named.
 */
public class TaskFactory {
	/**
	 * Group 1 is a quoted href or src value, matched lazily up to the first closing quote:
	 * href="a.html" gives a.html.
	 */
	private static final String URL_PATTERN = "(?:href|src)=[\"'](.*?)[\"']";
	private final AppContext context;

	public TaskFactory(AppContext context) {
		this.context = context;
	}

	public PageTask createTask(Long siteId, String url, boolean js) throws IOException {
		PageRequest request = new PageRequest();
		if (siteId != null) {
			Crawler_SiteTable site = context.getSiteDao().findById(siteId);
			if (site == null) {
				throw new CrawlException(MessageBundle.getMessage("crawl.site.notfound", String.valueOf(siteId)));
			}
			request.setRequestInfo(context.getHttpRequestService().getRequestInfo(site.getHttpRequestId()));
			request.setCookie(site.getCookie());
		}
		HttpResponse response = context.getHttpFetcher().fetch(request, url, true, null, null);
		String body = response.getBody();
		// Rendering uses the response's final URL and raw body; the charset kept is still that of
		// the fetched response.
		if (js) {
			body = JavaScriptRenderer.render(response.getUrl(), body);
		}
		PageTask task = new PageTask();
		task.setRequestUrl(response.getUrl());
		task.setCharset(response.getCharset());
		task.setBody(body);
		task.setUrlPattern(URL_PATTERN);
		task.setDebugInfo(MessageBundle.getMessage("crawl.debug.info", url, String.valueOf(response.getStatus()),
				response.getCharset()));
		return task;
	}
}
