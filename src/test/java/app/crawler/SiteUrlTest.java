/*
 * Covers a site's URL table through CrawlUrlDao and the ways ApiUrlSource adds URLs: inline lists
 * split at |$|, line lists, numeric ranges over (*), and links taken from a page. site() creates a
 * site with zero delay and an optional check regex, merging so later adds see it. The realtime
 * flag decides whether added URLs are fetched at once.
 */
package app.crawler;

import static org.junit.jupiter.api.Assertions.*;

import com.evsaro.crawler.model.Crawler_CrawlUrlTable;
import com.evsaro.crawler.model.Crawler_SiteTable;
import com.sun.net.httpserver.HttpServer;
import java.util.Map;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.jupiter.api.Test;

class SiteUrlTest {
	private final AppContext context = TestSupport.context();
	private final CrawlUrlDao urls = context.getUrlDao();
	private final ApiUrlSource api = context.getApiUrlSource();

	private Long site(String regex, String realtime) {
		Crawler_SiteTable site = context.getSiteService().createSite("urls", "http://h/", 1, null, false, null, false,
				null, null, null, true, null, null, null, realtime);
		site.setUrlCheckRegex(regex);
		site.setDelay(0);
		context.getSiteService().merge(site);
		return site.getId();
	}

	@Test
	void addsUrlsInEachFormAndManagesThem() {
		Long id = site(null, "N");
		// The import link is the server host plus the site id, with urls left empty for the caller
		// to fill.
		assertEquals(context.getServerHost() + "/api/url/import?siteId=" + id + "&urls=", new JsonUtil<Map<String, String>>() {
		}.fromJson(api.buildApiUrls(id)).get("apiImportUrl"));
		// The blank and ftp entries are dropped, so 2 of 4 are added.
		assertEquals(2, api.addUrlsInline(id, "http://h/a|$| |$|ftp://h/x|$|http://h/b", null));
		assertEquals(2, api.addUrlsByLine(id, " http://h/c \n\nhttp://h/a|$|ftp://h/y\r\nhttp://h/d"));
		assertEquals(2, api.addUrlRange(id, "http://h/p(*)", 1, 2));
		assertTrue(urls.addLinks("http://h/x/page", id, "{\"http://h/x/page\":[\"q\",\"/r\",\"http://o/s\"]}"));
		assertEquals(9, urls.countUrls(id, null, null));
		for (String u : new String[] { "http://h/a", "http://h/c", "http://h/p2", "http://h/x/q", "http://h/r", "http://o/s" })
			assertEquals(1, urls.countUrls(id, u, "0"), u);
		assertEquals(1, urls.countByUrl(id, "http://h/a"));

		Crawler_CrawlUrlTable a = urls.queryUrls(id, "http://h/a", null, 0, 5).get(0);
		assertEquals("http://h/a", urls.getUrlById(a.getId()));
		assertEquals(a.getId(), urls.findByUrl(id, "http://h/a").getId());
		assertEquals(3, urls.queryUrls(id, null, "0", 2, 3).size());
		// Status -44 marks the URL invalid and removes it from status-0 counts; listUrlsPage then
		// returns 8 of 9 rows.
		assertEquals(-44, urls.updateStatus(a.getId(), -44).getStatus());
		assertTrue(urls.findById(a.getId()).getIsInvalid());
		assertEquals(0, urls.countUrls(id, "http://h/a", "0"));
		assertEquals(8, urls.listUrlsPage(id, 0, 20).size());
		assertEquals(4, urls.listUrlsPage(id, 2, 4).size());

		// Adding an invalid URL again revives it: the total stays 9 and it is back at status 0.
		assertEquals(1, api.addUrlsInline(id, "http://h/a", null));
		assertEquals(9, urls.countUrls(id, null, null));
		assertFalse(urls.findById(a.getId()).getIsInvalid());
		assertEquals(1, urls.countUrls(id, "http://h/a", "0"));
		a.setStatus(7);
		urls.mergeUrl(a);
		// resetUrl sets status 3 over the merged 7, and exactly one URL has 3.
		urls.resetUrl(a.getId(), 3);
		assertEquals(1, urls.countUrls(id, null, "3"));
		assertEquals(9, urls.countUrls(id, null, null));
		assertEquals(1, urls.deleteByUrls(id, new String[] { "http://h/a" }));
		assertEquals(8, urls.countUrls(id, null, null));
	}

	@Test
	void keepsOnlyUrlsMatchingTheSiteRegex() {
		Long id = site("^https?://h/item/\\d+$", "N");
		// Without (*), the literal URL is added once whatever the range; 3..2 adds nothing; item/x
		// fails the regex while the https URL passes, for 4 in total.
		assertEquals(1, api.addUrlRange(id, "http://h/item/7", 1, 5));
		assertEquals(2, api.addUrlRange(id, "http://h/item/(*)", 9, 10));
		assertEquals(0, api.addUrlRange(id, "http://h/item/(*)", 3, 2));
		assertEquals(1, api.addUrlsInline(id, "http://h/item/x|$|https://h/item/8", null));
		assertEquals(4, urls.countUrls(id, null, null));
		// deleteBySite returns false for a site that has no URLs.
		assertFalse(urls.deleteBySite(site(null, "N")));
		assertTrue(urls.deleteBySite(id));
		assertEquals(0, urls.countUrls(id, null, null));
	}

	@Test
	void queuesAddedUrlsOfAnAutoRealtimeSite() throws Exception {
		// Only the URL of the realtime Y site is expected to be fetched; polling waits at most 5
		// seconds for the first hit.
		List<String> hits = new CopyOnWriteArrayList<String>();
		HttpServer server = TestSupport.server("/", exchange -> {
			TestSupport.page("<p>x</p>").handle(exchange);
			hits.add(exchange.getRequestURI().getPath());
		});
		try {
			api.addUrlsInline(site(null, "N"), TestSupport.url(server, "/n"), null);
			api.addUrlsInline(site(null, "Y"), TestSupport.url(server, "/rt"), null);
			long deadline = System.currentTimeMillis() + 5000;
			while (hits.isEmpty() && System.currentTimeMillis() < deadline)
				Thread.sleep(50);
			assertEquals(List.of("/rt"), hits);
		} finally {
			server.stop(0);
		}
	}
}
