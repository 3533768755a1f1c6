/*
 * Calls the crawl servlet over real HTTP against a local page server. It answers the fetched page
 * with relative links made absolute, and its variants add a debug header block, take a reversed
 * Base64 url, or apply a site's stored request headers and charset. When the servlet.readXPath
 * setting is false it answers a 401 JSON instead.
 */
package app.crawler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.Test;

class CrawlServletTest {
	static String get(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	void answersThePageWithAbsoluteLinks() throws Exception {
		HttpServer server = TestSupport.server("/", TestSupport.page("<a href=\"../b.html\">b</a><img src=\"c.png\">"));
		try {
			String page = TestSupport.url(server, "/d/a.html");
			String crawl = TestSupport.app() + "crawl?u=";
			String abs = "<a href=\"" + TestSupport.url(server, "/b.html") + "\">b</a><img src=\""
					+ TestSupport.url(server, "/d/c.png") + "\">";
			// For a page at /d/a.html, "../b.html" resolves to /b.html and "c.png" to /d/c.png.
			assertEquals(abs, get(crawl + page).trim());
			String debug = get(crawl + page + "&debug=true");
			assertTrue(debug.startsWith("Request URL: " + page + "\nStatus: 200\nCharset: UTF-8"), debug);
			assertTrue(debug.endsWith(abs + "\n"), debug);
			// The url is Base64-encoded and then reversed; it is URL-encoded afterwards because
			// Base64 output can hold +, / and =.
			String b64 = new StringBuilder(Base64.getEncoder().encodeToString(page.getBytes())).reverse().toString();
			assertEquals(abs, get(crawl + URLEncoder.encode(b64, "UTF-8") + "&base64=true").trim());
			// A url that is not http gets an empty body.
			assertEquals("", get(crawl + "ftp://127.0.0.1/a"));
			// A non-numeric siteId makes the servlet answer 500 with the crawl.page.failed message
			// as the body.
			HttpURLConnection bad = (HttpURLConnection) new URL(crawl + page + "&siteId=x").openConnection();
			assertEquals(500, bad.getResponseCode());
			assertEquals(MessageBundle.getMessage("crawl.page.failed"), new String(bad.getErrorStream().readAllBytes(), StandardCharsets.UTF_8));
			assertEquals("https://h/", UrlUtil.getHostRoot("https://h/d/a.html"));
		} finally {
			server.stop(0);
		}
	}

	@Test
	void appliesTheSiteRequestSettingsAndCharset() throws Exception {
		HttpServer server = TestSupport.server("/", exchange -> {
			// The body is encoded in GBK and echoes the X-Site request header. Reading it back
			// intact proves the site's charset and header setting were both used.
			byte[] body = ("<p>\u4e2d" + exchange.getRequestHeaders().getFirst("X-Site") + "</p>").getBytes("GBK");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		try {
			AppContext context = TestSupport.context();
			// Creates a request setting with charset GBK, header "X-Site: s1" and method GET; the
			// site below refers to it by this id.
			Long requestId = context.getHttpRequestService().createRequest("gbk" + System.nanoTime(), "GBK", "X-Site: s1", "GET");
			Long siteId = context.getSiteDao().createSite("gbk" + System.nanoTime(), TestSupport.url(server, "/"), 1, null,
					false, requestId, false, null, null, null, true, null, null, null, null).getId();
			try (InputStream in = new URL(TestSupport.app() + "crawl?siteId=" + siteId + "&u=" + TestSupport.url(server, "/")).openStream()) {
				assertEquals("<p>\u4e2ds1</p>", new String(in.readAllBytes(), "GBK").trim());
			}
		} finally {
			server.stop(0);
		}
	}

	@Test
	void answers401WhenTheSettingIsOff() throws Exception {
		SystemConfigService config = TestSupport.context().getSystemConfigService();
		// The setting is deleted in finally so that other tests see the servlet enabled.
		config.save("servlet.readXPath", "false");
		try {
			String json = get(TestSupport.app() + "crawl?u=http://127.0.0.1/");
			assertTrue(json.contains("\"code\":\"401\"") && json.contains(MessageBundle.getMessage("common.no.permissions")), json);
		} finally {
			config.delete("servlet.readXPath");
		}
	}
}
