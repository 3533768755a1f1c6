/*
 * Runs CrawlTaskExecutor.execute against deploy rules that are saved to the data store and read
 * back through DeployRuleDao. Targets are an HTTP server, a MySQL database, a GreenMail SMTP
 * server, another site's URL list and the crawl URL table. Each instance makes a fresh site and a
 * nanoTime key, so rows, files, mails and database rows of one run stay apart in the shared
 * AppContext. The deploy helper always passes origin id 7, the page URL and digest "d"+key, and
 * the assertions look for these in what was sent, stored or mailed.
 */
package app.crawler;

import static org.junit.jupiter.api.Assertions.*;

import com.evsaro.crawler.bean.DataBean;
import com.evsaro.crawler.model.Crawler_CrawlUrlTable;
import com.evsaro.crawler.model.Crawler_DeployTable;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** CrawlTaskExecutor.execute: one row deployed by rules stored as the program stores them. */
class DeployTest {
	private final AppContext context = TestSupport.context();
	private final DeployRuleDao rules = context.getDeployRuleDao();
	/**
	 * Unique per instance; reused as a category value, mail text, SQL filter and file
	 * subdirectory, so repeated runs against the same store don't collide.
	 */
	private final String key = "dt" + System.nanoTime();
	/**
	 * Field initialisers run in textual order, so context is already set when site() reads it.
	 */
	private final Long siteId = site();

	/**
	 * Creates a throwaway site with a unique name and keeps only its id; the publish test also
	 * calls it for the target site.
	 */
	private Long site() {
		return context.getSiteService().createSite("dt" + System.nanoTime(), "http://127.0.0.1/", 0, null, false, null,
				false, null, null, null, true, null, null, null, null).getId();
	}

	/**
	 * Overwrites the table's siteId, saves it to get an id, then reloads it by that id before
	 * conversion, so the returned DataRule reflects only what survived storage.
	 */
	private DataRule rule(Crawler_DeployTable table) {
		table.setSiteId(siteId);
		context.getDataStore().save(table);
		return rules.toDeployInfo(rules.loadTable(table.getId()));
	}

	/**
	 * Takes alternating name/value strings: ("title","a b","cat",key) gives two beans, title="a b"
	 * and cat=key. An odd count throws ArrayIndexOutOfBoundsException on the last name.
	 */
	private DeployResult deploy(DataRule rule, Long urlId, String... row) {
		List<DataBean> data = new ArrayList<>();
		for (int i = 0; i < row.length; i += 2) {
			data.add(new DataBean(row[i], row[i + 1], false));
		}
		DeployResult result = new DeployResult();
		// 7L, the page URL and "d"+key are what the HTTP test expects to find as OriginId,
		// crawlUrl and md5Digest.
		CrawlTaskExecutor.execute(7L, result, context, urlId, "http://127.0.0.1/page", data, rule, "d" + key);
		return result;
	}

	/**
	 * Three HTTP rules run in turn: GET with no message, POST expecting "ok", and POST expecting
	 * "done". The server always answers "ok", so only the last must fail. Each rule also saves the
	 * images matched in the img field through file-save plugin 1.
	 */
	@Test
	void httpRuleSendsTheRenderedRowByGetOrPostAndChecksTheAnswer(@TempDir Path dir) throws Exception {
		// Records method|raw query|body|X-Token for each request that completes. The final checks
		// expect entries 1 and 2 to be the GET and POST deploys.
		List<String> got = new ArrayList<>();
		HttpServer server = TestSupport.server("/", exchange -> {
			// Sends headers and a single byte, then throws, so this download breaks in the middle
			// of the body.
			if (exchange.getRequestURI().getPath().equals("/cut.png")) { // fails midway through the body
				exchange.sendResponseHeaders(200, 0);
				exchange.getResponseBody().write(1);
				exchange.getResponseBody().flush();
				throw new IOException("cut");
			}
			got.add(exchange.getRequestMethod() + "|" + exchange.getRequestURI().getRawQuery() + "|"
					+ new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8) + "|"
					+ exchange.getRequestHeaders().getFirst("X-Token"));
			// Every completed request, image or deploy, gets the body "ok".
			TestSupport.page("ok").handle(exchange);
		});
		// Points saved files at the temp directory so they can be counted afterwards.
		context.getSystemConfigService().save("file.dir", dir.toString());
		// Columns are method, expected message and expected success; "done" never appears in the
		// answer "ok", so that row expects failure.
		String[][] cases = { { "GET", null, "true" }, { "POST", "ok", "true" }, { "POST", "done", "false" } };
		try {
			for (String[] c : cases) {
				Crawler_DeployTable t = new Crawler_DeployTable();
				t.setWhere("1");
				t.setDeployUrl(TestSupport.url(server, "/in"));
				// title is given twice, once with a missing variable, and none= has only a missing
				// variable. The checks expect exactly one title= and no none=. k=YQ== is a literal
				// that must arrive percent-encoded.
				t.setDeployParams("title=${title}&title=${missing}&none=${missing}&img=${img}&k=YQ==");
				t.setMessage(c[1]);
				t.setFileSavePluginId(1L);
				t.setImageLabels("${img}");
				// Renders to i/<today as yyyyMMdd>/<key>, the path rebuilt below to find the saved
				// file.
				t.setFileSaveSubDir("i/${sysDate}/${cat}");
				// The reluctant group captures each src value separately: one reachable image and
				// one broken download.
				t.setFileSavePluginRegex("src=\"(.*?)\"");
				// A request config per method carries the X-Token header that the server records.
				t.setHttpRequestId(context.getHttpRequestService().createRequest(key + c[0], "UTF-8", "X-Token: t1", c[0]));
				DeployResult result = deploy(rule(t), null, "title", "a b", "cat", key, "img",
						"<img src=\"" + TestSupport.url(server, "/p.png") + "\"><img src=\"" + TestSupport.url(server, "/cut.png") + "\">");
				assertEquals(Boolean.parseBoolean(c[2]), result.isSuccess());
				// Even the failing case must report the server's answer as its message.
				assertEquals("ok", result.getMessage());
			}
		} finally {
			// Stopping the server here means the next deploy to /in reaches a closed port.
			server.stop(0);
		}
		// A rule pointing at the stopped server must report failure rather than throw.
		Crawler_DeployTable down = new Crawler_DeployTable();
		down.setWhere("1");
		down.setDeployUrl(TestSupport.url(server, "/in"));
		assertFalse(deploy(rule(down), null, "title", "a").isSuccess());
		// Uses the program's time zone so the date folder matches even near midnight.
		String day = LocalDate.now(ZoneId.of(context.getConfig().getTimeZone())).format(DateTimeFormatter.BASIC_ISO_DATE);
		File[] saved = new File(dir.toFile(), "i/" + day + "/" + key).listFiles();
		// Exactly one file is expected: the image that downloads whole.
		assertEquals(1, saved.length);
		String get = got.get(1), post = got.get(2);
		// GET sends everything in the query and has an empty body, hence the empty field before
		// t1.
		assertTrue(get.startsWith("GET|") && get.endsWith("||t1"), get);
		// POST has no query string (recorded as "null") and carries the parameters in its body.
		assertTrue(post.startsWith("POST|null|") && post.endsWith("|t1"), post);
		for (String sent : new String[] { get, post }) {
			// Splitting on title= into two parts means exactly one occurrence; the saved file's
			// name must also appear in what was sent.
			assertTrue(sent.contains("title=a+b") && sent.contains("k=YQ%3D%3D") && sent.contains("OriginId=7") && sent.contains("md5Digest=d" + key)
					&& sent.contains("crawlUrl=http%3A%2F%2F127.0.0.1%2Fpage") && sent.contains(saved[0].getName())
					&& !sent.contains("none=") && sent.split("title=").length == 2, sent);
		}
	}

	/**
	 * Needs a reachable MySQL server with a crawler_test database and the crawler/crawler account;
	 * host and port come from the mysql.host and mysql.port system properties.
	 */
	@Test
	void databaseRuleSavedThroughSaveDeployInsertsTheRowIntoMysql() throws Exception {
		String host = System.getProperty("mysql.host", "localhost"), port = System.getProperty("mysql.port", "3306");
		String jdbc = "jdbc:mysql://" + host + ":" + port + "/crawler_test";
		try (Connection c = DriverManager.getConnection(jdbc, "crawler", "crawler")) {
			// Dropping the table first means the row found afterwards can only come from this
			// deploy.
			c.createStatement().executeUpdate("DROP TABLE IF EXISTS `crawler-jdbc0`");
		}
		DbConfig db = new DbConfig();
		db.setName("Database");
		db.setSiteId(siteId);
		db.setHost(host);
		db.setPort(port);
		db.setDb("crawler_test");
		db.setUser("crawler");
		db.setPassword("crawler");
		db.setCharset("UTF-8");
		db.setDeployParams("title=${title}");
		// saveDeploy stores the DbConfig and returns an id that getDeploy turns into a rule; the
		// deploy's message is expected to be "1".
		assertEquals("1", deploy(rules.getDeploy(rules.saveDeploy(db)), null, "title", key).getMessage());
		try (Connection c = DriverManager.getConnection(jdbc, "crawler", "crawler");
				ResultSet rs = c.createStatement().executeQuery("SELECT md5Digest FROM `crawler-jdbc0` WHERE title='" + key + "'")) {
			assertTrue(rs.next());
			// The md5Digest column holds the digest passed by deploy, "d"+key.
			assertEquals("d" + key, rs.getString(1));
		}
	}

	@Test
	void emailRuleDeliversTheRenderedMailOrAttachmentAndFailsWithoutItsSetting() throws Exception {
		// Port 0 with dynamicPort lets GreenMail pick a free port, which is then saved as
		// mail.smtp.port.
		GreenMail mail = new GreenMail(new ServerSetup(0, "127.0.0.1", "smtp").dynamicPort());
		mail.start();
		try {
			context.getSystemConfigService().save("mail.smtp.host", "127.0.0.1");
			context.getSystemConfigService().save("mail.smtp.port", String.valueOf(mail.getSmtp().getPort()));
			// Two rules, without and then with an attachment, each with two ';'-separated
			// recipients, so four messages are expected.
			for (boolean attach : new boolean[] { false, true }) {
				EmailConfig e = new EmailConfig();
				e.setRecipients("a@test.local;b@test.local");
				e.setSubject("New ${title}");
				e.setContent("Body ${title}");
				e.setAttachFile(attach);
				context.getDataStore().save(e);
				Crawler_DeployTable t = new Crawler_DeployTable();
				t.setWhere("3");
				t.setEmailNoticeId(e.getId());
				assertTrue(deploy(rule(t), null, "title", key).isSuccess());
			}
			MimeMessage[] got = mail.getReceivedMessages();
			assertEquals(4, got.length);
			int attached = 0;
			for (MimeMessage m : got) {
				assertEquals("New " + key, m.getSubject());
				// An attached mail is multipart, and part 1 must be a .txt file holding the
				// rendered content.
				if (m.getContent() instanceof MimeMultipart) {
					MimeMultipart parts = (MimeMultipart) m.getContent();
					assertTrue(parts.getBodyPart(1).getFileName().endsWith(".txt"));
					assertEquals("Body " + key, new String(parts.getBodyPart(1).getInputStream().readAllBytes()));
					attached++;
				} else {
					assertEquals("Body " + key, GreenMailUtil.getBody(m));
				}
			}
			assertEquals(2, attached);
			// The count rises from 4 to 6, so the blank entry in the first address array produces
			// no message.
			context.getEmailService().send("b", "s", null, new String[] { "c@test.local", "" }, new String[] { "d@test.local" }, null);
			assertEquals(6, mail.getReceivedMessages().length);

			Crawler_DeployTable t = new Crawler_DeployTable();
			t.setWhere("3");
			// The id -1 matches no EmailConfig, so the deploy must fail with the localized
			// deploy.email.config.errors text.
			t.setEmailNoticeId(-1L);
			DeployResult result = deploy(rule(t), null, "title", key);
			assertFalse(result.isSuccess());
			assertEquals(MessageBundle.getMessage("deploy.email.config.errors"), result.getMessage());
		} finally {
			mail.stop();
		}
	}

	/**
	 * The link value is split at |$|, and each URL must be added to the other site and not to the
	 * rule's own site.
	 */
	@Test
	void publishRuleAddsTheRowsUrlsToTheOtherSite() {
		Long other = site();
		DbConfig db = new DbConfig();
		db.setName(key);
		db.setSiteId(siteId);
		db.setSiteIdByUrl(other);
		db.setLabelByUrl("link");
		String a = "http://127.0.0.1/" + key + "/a", b = "http://127.0.0.1/" + key + "/b";
		assertTrue(deploy(rules.getDeploy(rules.saveDeploy(db)), null, "link", a + "|$|" + b).isSuccess());
		assertNotNull(context.getUrlDao().findByUrl(other, a));
		assertNotNull(context.getUrlDao().findByUrl(other, b));
		assertNull(context.getUrlDao().findByUrl(siteId, a));
	}

	/**
	 * The URL starts at status 0. The first row fails kind!=keep and the second fails state==gone,
	 * so the status stays 0. The third meets both and sets -44 and the invalid flag.
	 */
	@Test
	void urlStatusChangesOnlyWhenTheConditionHolds() {
		String url = "http://127.0.0.1/" + key;
		context.getUrlDao().addUrl(url, siteId, null, null);
		Long urlId = context.getUrlDao().findByUrl(siteId, url).getId();
		Crawler_DeployTable t = new Crawler_DeployTable();
		t.setIsUpdateUrlStatus(true);
		t.setUrlStatus(-44);
		t.setConditionRules("state==gone && kind!=keep");
		DataRule rule = rule(t);
		deploy(rule, urlId, "state", "gone", "kind", "keep");
		deploy(rule, urlId, "state", "live", "kind", "x");
		assertEquals(0, context.getCrawlUrlDao().findById(urlId).getStatus());
		deploy(rule, urlId, "state", "gone", "kind", "x");
		Crawler_CrawlUrlTable u = context.getCrawlUrlDao().findById(urlId);
		assertEquals(-44, u.getStatus());
		assertTrue(u.getIsInvalid());
	}
}
