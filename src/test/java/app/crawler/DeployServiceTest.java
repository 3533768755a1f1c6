/*
 * Tests DeployService and DeployRuleDao using CrawlDataTest's static helpers, its shared server
 * and its posts list. It covers batch deployment of a site's rows and stopping on interrupt,
 * one-off and per-rule deployments, and the retry of failed ones. It also saves a database deploy
 * and reads it back, and checks that saving or removing a rule refreshes the rule lists.
 */
package app.crawler;

import static app.crawler.CrawlDataTest.*;
import static org.junit.jupiter.api.Assertions.*;

import com.evsaro.crawler.model.Crawler_CrawlDataDeployTable;
import com.evsaro.crawler.model.Crawler_CrawlDataTable;
import com.evsaro.crawler.model.Crawler_DeployTable;
import com.evsaro.crawler.model.Crawler_SiteTable;

import java.util.Map;

import org.junit.jupiter.api.Test;

class DeployServiceTest {
	final DeployService deploy = c.getDeployService();
	final DeployRuleDao rules = c.getDeployRuleDao();

	/**
	 * page(t) yields "[[...]]"; stripping the first and last character leaves a single row's JSON
	 * array, which createData stores for the site. Returns the id of the new row.
	 */
	static Long data(Crawler_SiteTable s, String t) {
		return dao.createData(null, page(t).replaceAll("^.|.$", ""), "u", t, s.getId(), 0, null, null, null).getId();
	}

	@Test
	void deploysASitesStoredRowsUntilInterrupted() throws Exception {
		Crawler_SiteTable s = site(), t = site();
		rule(s, "/all", null, null);
		rule(t, "/all", null, null);
		for (int i = 0; i < 3; i++) {
			data(s, s.getName() + i);
			data(t, t.getName() + i);
		}
		// All three of s's rows are posted synchronously, and none are left pending.
		deploy.deployCrawlData(0, s.getId(), "1", null);
		assertEquals(3, posts.stream().filter(p -> p.contains("t=" + s.getName())).count());
		assertNull(dao.findPending(s.getId(), 0, 50));
		// With the interrupt flag set beforehand, two of t's three rows stay pending.
		// Thread.interrupted then confirms the flag is still set and clears it for later tests.
		Thread.currentThread().interrupt();
		deploy.deployCrawlData(0, t.getId(), "1", "task");
		assertTrue(Thread.interrupted());
		assertEquals(2, dao.findPending(t.getId(), 0, 50).size());
	}

	@Test
	void answersDeploymentsAndRetriesTheFailedOnes() throws Exception {
		Crawler_SiteTable s = site();
		Long ok = rule(s, "/ok", "ok", null), fail = rule(s, "/fail", "ok", null), id = data(s, s.getName());
		// deployTest returns the server's answer. An id of -1 still posts through the "/fail" rule
		// and gets "no".
		assertEquals("ok", deploy.deployTest(id, ok));
		assertEquals("no", deploy.deployTest(-1L, fail));
		String answer = deploy.deployToRules(s.getId(), id);
		// The answer is HTML, with a success line and then a failure line carrying the server's
		// text "no".
		assertTrue(answer.matches(".*success.*<br/>.*failure.*no</span><br/>"), answer);
		rules.listDeploys(null, null);
		Crawler_DeployTable table = rules.loadTable(fail);
		// Once the rule's message equals the server's answer "no", retrying the pending delivery
		// sets its status to 1. The log then reads: ok succeeded, fail -1, fail 1.
		table.setMessage("no");
		rules.updateTable(table);
		deploy.deployPendingData(0);
		Crawler_CrawlDataDeployTable retried = (Crawler_CrawlDataDeployTable) c.getDataStore()
				.query("select from " + Crawler_CrawlDataDeployTable.class.getName() + " where crawlDataId==" + id).get(0);
		assertEquals(1, retried.getStatus());
		assertTrue(dao.getById(id).getDeployLog().matches(ok + ":1:\\d+;" + fail + ":-1:\\d+;" + fail + ":1:\\d+"));
	}

	@Test
	void savesADatabaseDeployAndReadsItBack() throws Exception {
		Crawler_SiteTable s = site();
		DbConfig d = new DbConfig();
		d.setSiteId(s.getId());
		d.setName("Database");
		d.setHost("h");
		d.setPort("3307");
		d.setDb("db");
		d.setUser("u");
		d.setPassword("p");
		d.setCharset("utf8");
		Long id = rules.saveDeploy(d);
		// A database deploy saved without a url reads back with a null deploy url.
		assertNull(rules.getDeploy(id).getDeployUrl());
		d.setHost("h2");
		d.setDeployUrl("http://h2/");
		// Saving the same config again updates it in place and returns the same id.
		assertEquals(id, rules.saveDeploy(d));
		assertEquals("http://h2/", rules.getDeploy(id).getDeployUrl());
		Map<String, String> conf = rules.getDeployConfig(s.getId(), "Database");
		assertEquals("[h2, 3307, db, u, p, utf8, crawler-jdbc0]", "" + java.util.List.of(conf.get("dbHost"), conf.get("dbPort"),
				conf.get("dbName"), conf.get("dbUser"), conf.get("dbPassword"), conf.get("dbCharset"), conf.get("dbTable")));
		Long other = rule(s, "/x", null, null);
		// isNameTaken counts the name as taken when nothing is excluded or another rule is
		// excluded, but not when the rule's own id is excluded or the site is a different one.
		assertTrue(rules.isNameTaken(s.getId(), null, "Database"));
		assertTrue(rules.isNameTaken(s.getId(), other, "Database"));
		assertFalse(rules.isNameTaken(s.getId(), id, "Database"));
		assertFalse(rules.isNameTaken(site().getId(), null, "Database"));
	}

	@Test
	void savingOrRemovingARuleClearsTheCaches() throws Exception {
		Crawler_SiteTable s = site();
		Long first = rule(s, "/x", null, null);
		assertEquals(1, rules.listDeploys(s.getId(), "1").size());
		int all = rules.listDeploys(null, null).size();
		// A rule created by rule() reads back with request method POST.
		assertEquals("POST", rules.getDeploy(first).getHttpRequestInfo().getMethod());
		Long second = rule(s, "/x", null, null);
		assertEquals(2, rules.listDeploys(s.getId(), "1").size());
		assertEquals(all + 1, rules.listDeploys(null, null).size());
		// Loading the rule first means the removal must also drop the loaded copy: afterwards
		// getDeploy throws, and both lists shrink back.
		rules.getDeploy(second);
		rules.removeById(second);
		assertThrows(CrawlException.class, () -> rules.getDeploy(second));
		assertEquals(1, rules.listDeploys(s.getId(), "1").size());
		assertEquals(all, rules.listDeploys(null, null).size());
		// Removing an id that no longer exists throws CrawlException.
		assertThrows(CrawlException.class, () -> rules.removeById(second));
	}
}
