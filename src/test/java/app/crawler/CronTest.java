/*
 * Posts forms to the /cron endpoint. Each form describes a scheduled crawl task, from which the
 * endpoint creates or updates a site with its rules version, a deploy target and a start url, then
 * answers JSON with fields such as code, siteId, rulesVerId, name and startTime. The tests check
 * the stored records through the DAOs. The last test also checks that the start page is not
 * requested before the time given.
 */
package app.crawler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evsaro.crawler.model.Crawler_DeployTable;
import com.evsaro.crawler.model.Crawler_SiteTable;
import com.sun.net.httpserver.HttpServer;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

class CronTest {
	private static final String RULES = "{\"list\":\"li\",\"fields\":[{\"name\":\"title\",\"selector\":\"a\",\"dataFormat\":\"innerTEXT\"}]}";
	private final AppContext context = TestSupport.context();

	/** posts the form (name, value, ...) to /cron as web.xml maps it; its JSON answer */
	private static Map<String, String> post(String... form) throws Exception {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < form.length; i += 2) {
			body.append('&').append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
		}
		HttpURLConnection c = (HttpURLConnection) new URL(TestSupport.app() + "cron").openConnection();
		// Writing a request body turns the connection into a POST.
		c.setDoOutput(true);
		c.getOutputStream().write(body.substring(1).getBytes(StandardCharsets.UTF_8));
		return new JsonUtil<Map<String, String>>() {
		}.fromJson(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
	}

	@Test
	void savesTheTaskAsASiteWithRulesDeployAndStartUrl() throws Exception {
		String name = "cron-" + System.nanoTime(), url = "http://127.0.0.1:1/" + name;
		// A code of "1" marks success. startTime joins cronDate and cronTime and adds seconds, and
		// the HTTP deploy is saved with a request setting id.
		Map<String, String> r = post("taskName", name, "url", url, "rulesJson", RULES, "cronDate", "2099-01-01",
				"cronTime", "08:00", "updateMode", "1", "autoInterval", "true", "interval", "30", "deployName", "Bob's hook",
				"deployUrl", "http://127.0.0.1:1/in", "addUrl", "true");
		assertEquals("1", r.get("code"));
		assertEquals("2099-01-01 08:00:00", r.get("startTime"));
		Long id = Long.valueOf(r.get("siteId"));
		Crawler_SiteTable site = context.getSiteDao().requireSite(id);
		assertEquals(name, site.getName());
		assertEquals(url, site.getUrl());
		assertEquals(1, (int) site.getUpdateMode());
		assertEquals(30, (int) site.getInterval());
		assertEquals(RULES, context.getDataRulesDao().listRulesBySite(id).get(0).getRules().getValue());
		Crawler_DeployTable deploy = context.getDeployRuleDao().listTablesBySite(id).get(0);
		assertEquals("http://127.0.0.1:1/in", deploy.getDeployUrl());
		assertNotNull(deploy.getHttpRequestId());
		assertTrue(context.getDeployRuleDao().isNameTaken(id, null, "Bob's hook"));
		assertNotNull(context.getCrawlUrlDao().findByUrl(id, url));

		// Posting the same task name again creates a second site named with the suffix "_1". The
		// database fields come back from getDeployConfig under db-prefixed keys.
		r = post("taskName", name, "url", url, "rulesJson", RULES, "cronDate", "2099-01-01", "cronTime", "08:00",
				"deployName", "Database", "dbHost", "127.0.0.1", "dbPort", "3306", "dbName", "shop", "dbUser", "u",
				"dbPassword", "p", "dbCharset", "utf8", "deployParams", "title=${title}");
		assertEquals(name + "_1", r.get("name"));
		Map<String, String> db = context.getDeployRuleDao().getDeployConfig(Long.valueOf(r.get("siteId")), "Database");
		assertEquals("shop", db.get("dbName"));
		assertEquals("u", db.get("dbUser"));
	}

	@Test
	void updatesTheSiteGivenWithItsRulesVersion() throws Exception {
		Map<String, String> r = post("taskName", "cron-u" + System.nanoTime(), "url", "http://127.0.0.1:1/a",
				"rulesJson", RULES, "cronDate", "2099-01-01", "updateMode", "1");
		String id = r.get("siteId"), ver = r.get("rulesVerId");
		// Updating by siteId and rulesVerId changes the url and mode but keeps the version, and
		// the deploy is tied to that version.
		r = post("siteId", id, "rulesVerId", ver, "url", "http://127.0.0.1:1/b", "cronDate", "2099-01-01",
				"updateMode", "2", "deployName", "hook", "deployUrl", "http://127.0.0.1:1/in");
		assertEquals(id, r.get("siteId"));
		assertEquals(ver, r.get("rulesVerId"));
		Crawler_SiteTable site = context.getSiteDao().requireSite(Long.valueOf(id));
		assertEquals("http://127.0.0.1:1/b", site.getUrl());
		assertEquals(2, (int) site.getUpdateMode());
		assertEquals(Long.valueOf(ver), context.getDeployRuleDao().listTablesBySite(site.getId()).get(0).getRulesVerId());
		// new rules make a new version; an unknown version changes nothing
		assertNotEquals(ver, post("siteId", id, "rulesVerId", ver, "rulesJson", RULES, "updateMode", "2").get("rulesVerId"));
		// An unknown rules version answers code "0" and leaves the site's url at /b.
		assertEquals("0", post("siteId", id, "rulesVerId", "999999", "url", "http://127.0.0.1:1/c").get("code"));
		assertEquals("http://127.0.0.1:1/b", context.getSiteDao().requireSite(site.getId()).getUrl());
	}

	@Test
	void startsTheCrawlAtTheTimeGiven() throws Exception {
		List<Long> hits = new CopyOnWriteArrayList<Long>();
		HttpServer server = TestSupport.server("/", e -> {
			hits.add(System.currentTimeMillis());
			TestSupport.page("<ul><li><a href=x>x</a></li></ul>").handle(e);
		});
		try {
			// Schedules the task 3 s ahead in the configured time zone, with nanoseconds zeroed so
			// that the date and time strings carry whole seconds.
			ZonedDateTime at = ZonedDateTime.now(ZoneId.of(context.getConfig().getTimeZone())).plusSeconds(3).withNano(0);
			Map<String, String> r = post("taskName", "cron-t" + System.nanoTime(), "url", TestSupport.url(server, "/l"),
					"rulesJson", RULES, "cronDate", at.toLocalDate().toString(), "cronTime", at.toLocalTime().toString());
			Crawler_SiteTable site = context.getSiteDao().requireSite(Long.valueOf(r.get("siteId")));
			site.setDelay(0); // no random wait before the first page
			// The zero delay must be saved before the scheduled start, or the first request could
			// be postponed past the deadline.
			context.getSiteDao().merge(site);
			long deadline = System.currentTimeMillis() + 10000;
			while (hits.isEmpty() && System.currentTimeMillis() < deadline) {
				Thread.sleep(50);
			}
			// The first request must come no earlier than the scheduled instant.
			assertTrue(!hits.isEmpty() && hits.get(0) >= at.toInstant().toEpochMilli(), "start page requested at " + hits);
		} finally {
			server.stop(0);
		}
	}
}
