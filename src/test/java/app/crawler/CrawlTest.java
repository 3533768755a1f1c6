/*
 * Tests crawling. A full crawl runs through CrawlService from a start page to stored rows; failing
 * pages are retried up to the limit, and a site with auto off is skipped. A missing site or start
 * url is reported, and HtmlExtractor and the CrawlRuleFilter-then-LinkResolver chain are checked
 * on their own. site() creates a site, zeroes its delay, resets its digest and stores the rule
 * JSON. Crawls run in the background, so tests poll the DAOs or a request counter against a
 * deadline.
 */
package app.crawler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evsaro.crawler.bean.CrawlRule;
import com.evsaro.crawler.model.Crawler_CrawlDataTable;
import com.evsaro.crawler.model.Crawler_SiteTable;
import com.sun.net.httpserver.HttpServer;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class CrawlTest {
	private final AppContext context = TestSupport.context();

	static Crawler_SiteTable site(String name, String url, String rules) {
		AppContext context = TestSupport.context();
		// The delay is zeroed on the returned object before resetDigest so that no wait between
		// pages slows the test.
		Crawler_SiteTable site = context.getSiteDao().createSite(name + System.nanoTime(), url, 0, null, false, null, false, 0, 0, 0, true, 0, 0, false, "N");
		site.setDelay(0);
		context.getSiteDao().resetDigest(site);
		context.getDataRulesDao().saveRules(site.getId(), rules);
		return site;
	}

	@Test
	void crawlsASiteFromStartToStoredRows() throws Exception {
		// Each span holds the text "Price", a b element and the text "10" or "20". The rule
		// ncx-text:nth-of-type(2) therefore picks the second text node, as the "#a" example below
		// shows with "one<b>B</b>two".
		HttpServer server = TestSupport.server("/", TestSupport.page("<ul><li class='item'><a href='d/1.html'>One</a><span>Price<b>x</b>10</span></li>"
				+ "<li class='item'><a href='d/2.html'>Two</a><span>Price<b>x</b>20</span></li></ul>"));
		// Detail pages under /d/ link to ../more.html. Finding /more.html made absolute in the
		// data shows the detail field fetched the linked page and rewrote its links.
		server.createContext("/d/", TestSupport.page("<p><a href='../more.html'>more</a></p>"));
		try {
			String start = TestSupport.url(server, "/list.html");
			Crawler_SiteTable site = site("crawl", start, "{'list':'li.item','follow':true,'fields':["
					+ "{'name':'title','selector':'a','dataFormat':'innerTEXT','unique':true},"
					+ "{'name':'link','selector':'a','dataFormat':'attribute','attr':'href','replace':true},"
					+ "{'name':'price','selector':'span > ncx-text:nth-of-type(2)'},"
					+ "{'name':'detail','selector':'a','dataFormat':'attribute','attr':'href','resolvable':true,'rewriteLinks':true}]}");
			context.getCrawlService().startCrawl(site, 1L);
			List<Crawler_CrawlDataTable> rows = null;
			// Sleeps 100 ms per pass for up to 10 s. It waits for both rows and for the followed
			// detail url, because rows can be stored before the follow-up page is queued.
			for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(100)) {
				rows = context.getCrawlDataDao().findPageBySite(site.getId(), 0, 10, null, null);
				if (rows != null && rows.size() == 2 && context.getCrawlUrlDao().findByUrl(site.getId(), TestSupport.url(server, "/d/1.html")) != null) {
					break;
				}
			}
			assertEquals(2, rows.size());
			String data = rows.get(0).getData().getValue() + rows.get(1).getData().getValue();
			assertTrue(data.contains("\"One\"") && data.contains("\"Two\"") && data.contains("\"10\"") && data.contains("\"20\""), data);
			// The replaced link field resolves d/2.html against /list.html to /d/2.html.
			assertTrue(data.contains("\"" + TestSupport.url(server, "/d/2.html") + "\""), data);
			assertTrue(data.contains(TestSupport.url(server, "/more.html")), data);
			assertNotNull(context.getCrawlUrlDao().findByUrl(site.getId(), TestSupport.url(server, "/d/1.html")));
		} finally {
			server.stop(0);
		}
	}

	@Test
	void aFailingPageIsRetriedUpToMaxRetriesAndASiteWithAutoOffIsSkipped() throws Exception {
		AtomicInteger requests = new AtomicInteger();
		HttpServer server = TestSupport.server("/", exchange -> {
			requests.incrementAndGet();
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		try {
			String rules = "{'fields':[{'name':'t','selector':'p'}]}";
			Crawler_SiteTable off = site("off", TestSupport.url(server, "/gone"), rules);
			// Both sites fetch /gone, so the request total equaling exactly getMaxRetries shows
			// that the auto-off site made no request and the other was retried up to the limit.
			off.setIsAuto("N");
			context.getSiteDao().resetDigest(off);
			context.getCrawlService().startCrawl(off, 2L);
			context.getCrawlService().startCrawl(site("gone", TestSupport.url(server, "/gone"), rules), 3L);
			for (long end = System.currentTimeMillis() + 10000; requests.get() < context.getMaxRetries() && System.currentTimeMillis() < end;) {
				Thread.sleep(50);
			}
			// The extra half second catches any request made beyond the limit.
			Thread.sleep(500);
			assertEquals(context.getMaxRetries(), requests.get());
		} finally {
			server.stop(0);
		}
	}

	@Test
	void aMissingSiteOrStartUrlIsACrawlError() {
		CrawlTask task = new CrawlTask();
		task.setCrawlId(-5L);
		task.setUrl("http://127.0.0.1:1/");
		// No site has id -5, so fetch fails with site.not.found.id. Port 1 is not contacted
		// because the error comes first.
		CrawlException e = assertThrows(CrawlException.class, () -> context.getCrawlService().fetch(task, null));
		assertEquals(MessageBundle.getMessage("site.not.found.id", -5L), e.getMessage());
		Crawler_SiteTable site = site("nourl", "http://127.0.0.1:1/", "{'fields':[]}");
		task.setCrawlId(site.getId());
		task.setUrl("");
		// An existing site with an empty task url fails with crawldata.site.notfound.urls and the
		// site's name.
		e = assertThrows(CrawlException.class, () -> context.getCrawlService().fetch(task, null));
		assertEquals(MessageBundle.getMessage("crawldata.site.notfound.urls", site.getName()), e.getMessage());
	}

	@Test
	void extractsByFormatAndTextNodeAndMakesUrlsAbsolute() {
		HtmlExtractor x = new HtmlExtractor("<div id='a' title='t'>one<b>B</b>two</div><li>1</li><li>2</li>");
		// With no format, the inner HTML is returned. outerHTML comes back pretty-printed with a
		// newline and indent, innerTEXT drops the tags, and a selector with no match gives null.
		assertEquals("one<b>B</b>two", x.extract("#a", null, null, false, 0));
		assertEquals("<div id=\"a\" title=\"t\">\n one<b>B</b>two\n</div>", x.extract("#a", "outerHTML", null, false, 0));
		assertEquals("oneBtwo", x.extract("#a", "innerTEXT", null, false, 0));
		assertEquals("t", x.extract("#a", "attribute", "title", false, 0));
		assertEquals("two", x.extract("#a > ncx-text:nth-of-type(2)", null, null, false, 0));
		assertNull(x.extract("#none", null, null, false, 0));
		x.select("li");
		// After select("li"), an empty selector with true and index 1 reads the second selected
		// element, "2".
		assertEquals("2", x.extract("", "innerTEXT", null, true, 1));

		assertEquals("http://h/a/x.html", filter("x.html", null));
		assertEquals("two words", filter("two words", null));
		assertEquals("<a href=\"javascript:f()\">j</a><img src=\"http://h/i.png\">",
				filter("<a href=\"javascript:f()\">j</a><img src=\"/i.png\">", "(?:href|src)=[\"'](.*?)[\"']"));
	}

	/**
	 * Builds a replace rule whose regex is the value, runs the chain on it, and returns the rule's
	 * result, or the value itself when the chain sets none.
	 */
	private String filter(String value, String pattern) {
		CrawlRule rule = new CrawlRule();
		rule.setReplace(true);
		rule.setRegex(value);
		rule.setReplacement("f");
		rule.setPattern(pattern);
		rule.setPageUrl("http://h/a/b.html");
		new FilterChain<CrawlRule>(Arrays.<Filter>asList(new CrawlRuleFilter(), new LinkResolver(context))).doFilter(rule, null, null, null);
		return rule.getResult() != null ? rule.getResult() : value;
	}
}
