/*
 * Exercises CrawlDataDao against the shared application context: saving a page of extracted rows,
 * the site's repeat-data switches, and the bookkeeping of the deploy log. Helpers build a site, a
 * deploy rule that posts to a local HTTP server, a crawl url and a page of row JSON. The server is
 * started once and records every request in posts. Deployments arrive asynchronously, so tests
 * poll with await and count. DeployServiceTest imports these static helpers and shares the same
 * server and posts list.
 */
package app.crawler;

import static org.junit.jupiter.api.Assertions.*;

import com.evsaro.crawler.model.Crawler_CrawlDataTable;
import com.evsaro.crawler.model.Crawler_CrawlUrlTable;
import com.evsaro.crawler.model.Crawler_SiteTable;
import com.sun.net.httpserver.HttpServer;

import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

class CrawlDataTest {
	/**
	 * Server handler threads add entries while the test thread reads them, hence a copy-on-write
	 * list. Each entry is wrapped as &path&body& so that count matches whole segments: "t=a1"
	 * finds "&t=a1&" but not "&t=a10&".
	 */
	static final List<String> posts = new CopyOnWriteArrayList<String>();
	static HttpServer server;
	static final AppContext c = TestSupport.context();
	static final CrawlDataDao dao = c.getCrawlDataDao();

	static Crawler_SiteTable site() {
		return site(null, null, null);
	}

	/**
	 * A null flag leaves that site setting unset. The nanoTime suffix keeps sites from different
	 * tests apart.
	 */
	static Crawler_SiteTable site(String repeat, String notSave, String saveData) {
		Crawler_SiteTable s = new Crawler_SiteTable();
		s.setName("s" + System.nanoTime());
		s.setUrl("http://127.0.0.1/");
		s.setIsRepeatData(repeat);
		s.setIsNotSaveRepeatData(notSave);
		s.setIsSaveData(saveData);
		c.getSiteDao().save(s);
		return s;
	}

	/** an HTTP rule posting t=${t} to our server ("no" on /fail, else "ok"), type "4" with urlSite */
	static synchronized Long rule(Crawler_SiteTable s, String path, String message, Long urlSite) throws Exception {
		// synchronized, so concurrent callers cannot start a second server. The first call starts
		// it and later calls reuse it.
		if (server == null) {
			server = TestSupport.server("/", ex -> {
				String p = ex.getRequestURI().getPath();
				posts.add("&" + p + "&" + new String(ex.getRequestBody().readAllBytes()) + "&");
				TestSupport.page(p.equals("/fail") ? "no" : "ok").handle(ex);
			});
		}
		DbConfig d = new DbConfig();
		d.setSiteId(s.getId());
		d.setName("r" + System.nanoTime());
		d.setDeployUrl(TestSupport.url(server, path));
		d.setDeployParams("t=${t}");
		d.setMessage(message);
		d.setSiteIdByUrl(urlSite);
		d.setLabelByUrl("link");
		// Returns the id of the saved deploy rule.
		return c.getDeployRuleDao().saveDeploy(d);
	}

	static Crawler_CrawlUrlTable url(Crawler_SiteTable s) {
		Crawler_CrawlUrlTable u = new Crawler_CrawlUrlTable();
		u.setSiteId(s.getId());
		u.setUrl("http://127.0.0.1/p" + System.nanoTime());
		c.getCrawlUrlDao().saveUrl(u);
		return u;
	}

	/** rows "t:x": t unique, link http://127.0.0.1/x */
	static String page(String... rows) {
		StringBuilder b = new StringBuilder();
		for (String r : rows) {
			String[] v = (r + ":" + r).split(":");
			b.append(",[{\"name\":\"t\",\"value\":\"" + v[0] + "\",\"unique\":true},{\"name\":\"link\",\"value\":\"http://127.0.0.1/"
					+ v[1] + "\"}]");
		}
		return "[" + b.substring(1) + "]";
	}

	static boolean save(Crawler_SiteTable s, Crawler_CrawlUrlTable u, String... rows) {
		// The tests expect true when every row of the page is already stored and false when the
		// page adds a row.
		return dao.saveCrawledData(s, u, u.getId(), u.getUrl(), u.getUrl(), page(rows), 200, 1, s.getId(), null, null, true);
	}

	static List<Crawler_CrawlDataTable> rows(Crawler_SiteTable s) {
		return dao.findPageBySite(s.getId(), 0, 100, null, null);
	}

	static void await(int n, String post) throws InterruptedException {
		// Polls every 20 ms for up to 5 s, then asserts the exact count, so extra posts fail the
		// test as surely as missing ones.
		for (long end = System.currentTimeMillis() + 5000; count(post) < n && System.currentTimeMillis() < end;) {
			Thread.sleep(20);
		}
		assertEquals(n, count(post), post);
	}

	static long count(String post) {
		return posts.stream().filter(p -> p.contains("&" + post + "&")).count();
	}

	@Test
	void storesAPageOnceQueuesItsDeploymentsAndPublishesItsUrls() throws Exception {
		Crawler_SiteTable s = site(), other = site();
		rule(s, "/new", null, null);
		rule(s, "/none", null, other.getId());
		Crawler_CrawlUrlTable u = url(s);
		u.setOldMd5Digest("x");
		// a1 appears twice on the page, yet only two rows are kept, so a repeated unique value
		// within one page is stored once.
		assertFalse(save(s, u, "a1:x", "a2:y", "a1:z"));
		assertTrue(save(s, u, "a1:x", "a2:y"));
		List<Crawler_CrawlDataTable> rows = rows(s);
		assertEquals(2, rows.size());
		// Only the "/new" rule posts rows. The "/none" rule has a url site set, so instead of
		// posting it turns row links such as /y into crawl urls of the other site.
		await(1, "t=a1");
		await(1, "t=a2");
		assertEquals(0, count("/none"));
		assertNotNull(c.getCrawlUrlDao().findByUrl(other.getId(), "http://127.0.0.1/y"));
		// The first row of the page is the a2 row, the later one, and getLatestBySite returns the
		// same id.
		Crawler_CrawlDataTable row = rows.get(0);
		assertTrue(row.getData().getValue().contains("\"a2\""));
		assertEquals(row.getId(), dao.getLatestBySite(s.getId()).getId());
		assertEquals(2, dao.findPageBySite(s.getId(), 0, 100, new Date(0), null).size());
		assertEquals(row.getId(), dao.findByDigest(s.getId(), row.getMd5Digest()).getId());
		assertEquals(row.getData().getValue(), dao.getByIdWithData(row.getId()).getData().getValue());
		assertEquals(row.getData().getValue(), dao.findByIds(new Long[] { row.getId() }).get(0).getData().getValue());
	}

	@Test
	void followsTheSitesRepeatDataModes() throws Exception {
		Crawler_SiteTable s = site();
		Crawler_CrawlUrlTable u = url(s);
		assertFalse(save(s, u, "b1", "b2"));
		// Setting the old digest to the new one makes the next save see the page as unchanged.
		// From the four distinct values, only one of b3 and b4 is then added, which leaves 3 rows.
		u.setOldMd5Digest(u.getNewMd5Digest());
		assertFalse(save(s, u, "b3", "b1", "b4"));
		assertEquals(3, rows(s).size());
		assertTrue(save(s, u, "b2"));

		// Expected posts of the repeated row: again (repeat on) posts it twice; skip (repeat on,
		// not-save on) posts it once; off (save off) keeps no rows, so rows(off) is null, yet it
		// still posts twice.
		Crawler_SiteTable again = site("Y", null, null), skip = site("Y", "Y", null), off = site(null, null, "N");
		for (Crawler_SiteTable site : new Crawler_SiteTable[] { again, skip, off }) {
			rule(site, "/r", null, null);
			Crawler_CrawlUrlTable su = url(site);
			su.setOldMd5Digest("x");
			assertFalse(save(site, su, site.getName()));
			assertFalse(save(site, su, site.getName()));
			// Waiting for the post of the new "z" row gives the earlier deployments time to arrive
			// before they are counted.
			save(site, su, site.getName() + "z");
			await(1, "t=" + site.getName() + "z");
			assertEquals(site == skip ? 1 : 2, count("t=" + site.getName()), site.getName());
		}
		assertEquals(2, rows(again).size());
		assertNull(rows(off));
	}

	@Test
	void keepsTheDeployLogUnder200Characters() {
		Crawler_SiteTable s = site();
		Crawler_CrawlDataTable row = dao.createData(null, "[]", "u", "d" + System.nanoTime(), s.getId(), 0, null, null, null);
		// One entry is appended through the row object and the others by id. Each entry reads
		// id:status:number.
		dao.appendDeployLogOf(row, 1L, 1);
		dao.appendDeployLogOf(row, 2L, -1);
		assertTrue(dao.getById(row.getId()).getDeployLog().matches("1:1:\\d+;2:-1:\\d+"));
		// Twenty "3:1:" entries would pass 200 characters, so the log must be cut back, yet it
		// stays above 180.
		for (int i = 0; i < 20; i++) {
			dao.appendDeployLog(row.getId(), 3L, 1);
		}
		Crawler_CrawlDataTable read = dao.getById(row.getId());
		assertEquals(1, read.getStatus());
		assertTrue(read.getDeployLog().length() > 180 && read.getDeployLog().length() <= 200);
		// With the row's status at 1 nothing is pending for the site, and findPending answers null
		// rather than an empty list.
		assertNull(dao.findPending(s.getId(), 0, 50));
	}
}
