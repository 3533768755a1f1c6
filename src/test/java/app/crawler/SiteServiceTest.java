package app.crawler;

import static org.junit.jupiter.api.Assertions.*;

import com.evsaro.common.datastore.Text;
import com.evsaro.crawler.model.Crawler_DataRulesVerTable;
import com.evsaro.crawler.model.Crawler_PluginConfigTable;
import com.evsaro.crawler.model.Crawler_SiteTable;
import java.util.List;
import java.util.function.Supplier;
import org.junit.jupiter.api.Test;

class SiteServiceTest {
	private final AppContext context = TestSupport.context();
	private final CrawlSiteDao sites = context.getSiteService();

	private Crawler_SiteTable create(String name, int mode) {
		return sites.createSite(name, "http://h/", mode, null, false, null, true, null, 3, 10, true, null, null, null, "N");
	}

	@Test
	void createsChangesListsRefreshesAndDeletesSites() {
		int before = sites.countAll();
		Long id = create("job", 1).getId();
		assertEquals(before + 1, sites.countAll());
		assertTrue(sites.exists(id));
		assertEquals("http://h/", sites.requireSite(id).getUrl());
		// assertSame requires findById and listAll to return the very same cached instance.
		assertSame(sites.findById(id), sites.listAll().stream().filter(s -> s.getId().equals(id)).findFirst().get());
		List<Crawler_SiteTable> all = sites.listAll();
		// listAll must be sorted by name, ascending.
		for (int i = 1; i < all.size(); i++)
			assertTrue(all.get(i - 1).getName().compareTo(all.get(i).getName()) <= 0);
		assertTrue(new CacheManager(context).getCacheView().getLocalSites().containsKey(id));
		assertEquals(before + 1, sites.listPage(0, before + 5).size());
		// With before+1 sites in total, starting at offset before leaves one row.
		assertEquals(1, sites.listPage(before, 5).size());

		sites.setPin2Sidebar(id, false);
		assertFalse(sites.findById(id).getPin2Sidebar());
		assertTrue(sites.listByPin2Sidebar(false).stream().anyMatch(s -> s.getId().equals(id)));
		assertFalse(sites.listByPin2Sidebar(true).stream().anyMatch(s -> s.getId().equals(id)));

		Crawler_PluginConfigTable plugin = new Crawler_PluginConfigTable();
		plugin.setType("fetch");
		context.getDataStore().save(plugin);
		HttpRequestService requests = context.getHttpRequestService();
		Crawler_SiteTable site = sites.requireSite(id);
		site.setHttpRequestId(requests.createRequest("r", "GBK", "A: 1", "GET"));
		// Both requireSite and findById must show the new URL, the default fetch plugin,
		// isRepeatData Y and interval 8. The existing request's headers must become B: 2.
		assertNotNull(sites.persistSite(site, "http://h/2", true, null, "UTF-8", "B: 2", false, 8, null, null, null, null, null, 2));
		for (Crawler_SiteTable s : new Crawler_SiteTable[] { sites.requireSite(id), sites.findById(id) }) {
			assertEquals("http://h/2", s.getUrl());
			assertEquals(context.getPluginService().findDefaultPluginId(null), s.getUrlfetchPluginId());
			assertEquals("Y", s.getIsRepeatData());
			assertEquals(8, s.getInterval());
		}
		assertEquals("B: 2", requests.getRequestInfo(site.getHttpRequestId()).getHeaderText());
		// With the request id cleared, persistSite must give the site a request holding C: 3.
		site.setHttpRequestId(null);
		sites.persistSite(site, "http://h/2", false, null, "GBK", "C: 3", false, 8, null, null, null, null, null, 2);
		assertEquals("C: 3", requests.getRequestInfo(sites.requireSite(id).getHttpRequestId()).getHeaderText());

		DataRulesDao rules = context.getDataRulesDao();
		Long ver = rules.saveRules(id, "{\"list\":\"a\"}");
		// Joins the list of the current rules with that of version ver. After the stored row is
		// edited directly, both stay "a" until resetDigestById, then both read "b".
		Supplier<String> lists = () -> rules.parseRules(site, null).getList() + rules.parseRules(site, ver).getList();
		assertEquals("aa", lists.get());
		Crawler_DataRulesVerTable row = (Crawler_DataRulesVerTable) context.getDataStore().getById(Crawler_DataRulesVerTable.class, ver);
		row.setRules(new Text("{\"list\":\"b\"}"));
		context.getDataStore().merge(row);
		assertEquals("aa", lists.get());
		sites.resetDigestById(id);
		assertEquals("bb", lists.get());

		sites.deleteById(id);
		assertFalse(sites.exists(id));
		assertNull(sites.findById(id));
		// For a deleted id, findById returns null, while requireSite throws CrawlException.
		assertThrows(CrawlException.class, () -> sites.requireSite(id));
	}

	@Test
	void givesATakenNameASuffix() {
		String name = "dup" + System.nanoTime();
		assertEquals(name, create(name, 1).getName());
		assertEquals(name + "_1", create(name, 1).getName());
		assertTrue(sites.isNameTaken(null, name));
		for (int i = 2; i <= 20; i++)
			assertEquals(name + "_" + i, create(name, 1).getName());
		assertTrue(create(name, 1).getName().matches(name + "_\\d{13}"));
	}

	@Test
	void setsTheFlagsOfEachUpdateMode() {
		// One row per mode, giving isLoop, isRepeat and isRepeatData; mode 0 also leaves
		// updateMode null.
		String[][] flags = { { "N", "N", "N" }, { "Y", "Y", "N" }, { "Y", "Y", "Y" } };
		for (int mode = 0; mode < 3; mode++) {
			Crawler_SiteTable s = sites.requireSite(create("mode", mode).getId());
			assertArrayEquals(flags[mode], new String[] { s.getIsLoop(), s.getIsRepeat(), s.getIsRepeatData() });
			assertEquals(mode == 0 ? null : mode, s.getUpdateMode());
		}
	}

	@Test
	void movesTheAutoIntervalWithinItsBounds() {
		Long id = create("interval", 1).getId();
		assertEquals(3, sites.adjustInterval(id, -1));
		assertEquals(5, sites.adjustInterval(id, 1));
		for (int i = 0; i < 3; i++)
			sites.adjustInterval(id, 1);
		assertEquals(10, sites.adjustInterval(id, 1));
		assertEquals(10, sites.requireSite(id).getInterval());
		assertEquals(10, sites.findById(id).getInterval());
		sites.updateInterval(id, true, 0, null, null);
		assertEquals(7, sites.adjustInterval(id, 1));
		assertEquals(3, sites.adjustInterval(id, -1));
		sites.updateInterval(id, false, 4, null, null);
		assertNull(sites.adjustInterval(id, 1));
	}
}
