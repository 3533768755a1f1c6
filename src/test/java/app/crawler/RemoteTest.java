/*
 * Exercises the webapp's Hessian endpoints under _ah/remote/ through the Jetty instance from
 * TestSupport.app(), together with SpiderService's node records checked against that running
 * webapp. api130 calls API130 through RpcClient with an optional rpcAuth token and returns the
 * status map. open makes plain GET connections. Tests that set rpc.token or spider.maxNum delete
 * it in finally, because every test shares the AppContext and its settings.
 */
package app.crawler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.caucho.hessian.client.HessianProxyFactory;
import com.evsaro.crawler.model.Crawler_SiteTable;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.UndeclaredThrowableException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class RemoteTest {
	private final AppContext context = TestSupport.context();
	private final SpiderService spiders = new SpiderService(context);

	/**
	 * A null token still produces a map holding rpcAuth with a null value.
	 */
	private Map<String, String> api130(String token) throws Exception {
		return new RpcClient(context).call(SpiderStatusResult.class, TestSupport.app() + "_ah/remote/API130",
				Collections.singletonMap("rpcAuth", token)).getData();
	}

	private static HttpURLConnection open(String path) throws Exception {
		return (HttpURLConnection) new URL(TestSupport.app() + path).openConnection();
	}

	@Test
	void answersHessianCallsByPostOnly() throws Exception {
		// With no rpc.token saved, a call without a token works and reports node.version.
		assertEquals(context.getConfig().get("node.version"), api130(null).get("version"));
		HttpURLConnection get = open("_ah/remote/API130");
		// A GET gets HTTP 500 with "Hessian Requires POST" in the error body; an unknown API name
		// also gets 500.
		assertEquals(500, get.getResponseCode());
		assertTrue(new String(get.getErrorStream().readAllBytes()).contains("Hessian Requires POST"));
		assertEquals(500, open("_ah/remote/NOPE").getResponseCode());
	}

	@Test
	void aPlainHessianClientStartsACrawlThroughApi111() throws Exception {
		CountDownLatch requested = new CountDownLatch(1);
		HttpServer server = TestSupport.server("/", exchange -> {
			TestSupport.page("<p>one</p>").handle(exchange);
			requested.countDown();
		});
		try {
			// CrawlTest.site stores a site whose rule selects p into field t, starting at the
			// local server's page.
			Crawler_SiteTable stored = CrawlTest.site("remote", TestSupport.url(server, "/start.html"), "{'fields':[{'name':'t','selector':'p'}]}");
			// the site as a client without the database builds it
			Crawler_SiteTable site = new Crawler_SiteTable();
			site.setId(stored.getId());
			site.setName(stored.getName());
			site.setIsAuto("Y");
			// A plain HessianProxyFactory sends no rpcAuth; rpc.token is unset in this test, so
			// the call must go through.
			CrawlService remote = (CrawlService) new HessianProxyFactory().create(CrawlService.class, TestSupport.app() + "_ah/remote/API111");
			remote.startCrawl(site, null);
			// The crawl runs in the background; the latch shows the start page was fetched within
			// 10 seconds.
			assertTrue(requested.await(10, TimeUnit.SECONDS));
		} finally {
			server.stop(0);
		}
	}

	@Test
	void checksTheRpcTokenExceptOnApi202() throws Exception {
		context.getSystemConfigService().save("rpc.token", "t1");
		try {
			assertEquals(context.getConfig().get("node.project"), api130("t1").get("project"));
			// A wrong token reaches the caller as UndeclaredThrowableException whose message
			// mentions HTTP 401; a missing token fails the same way.
			UndeclaredThrowableException e = assertThrows(UndeclaredThrowableException.class, () -> api130("t2"));
			assertTrue(e.getMessage().contains("401"), e.getMessage());
			assertThrows(UndeclaredThrowableException.class, () -> api130(null));
			// getSpiderStatusBo must not return "exception" while a token is set, so the call it
			// makes must pass without the token.
			assertFalse("exception".equals(spiders.getSpiderStatusBo(TestSupport.app())));
		} finally {
			context.getSystemConfigService().delete("rpc.token");
		}
	}

	@Test
	void createsAndUpdatesANodeThatWorks() throws Exception {
		String host = TestSupport.app();
		String name = "node" + System.nanoTime();
		// The host is given without its trailing slash, and query is expected to show it with one.
		Long id = spiders.create(1L, host.substring(0, host.length() - 1), name, 5, null);
		assertTrue(spiders.query(1L).contains("\"id\":" + id + ",\"host\":\"" + host + "\",\"name\":\"" + name
				+ "\",\"maxPageCount\":5,\"version\":\"" + context.getConfig().get("node.version") + "\""));
		assertTrue(spiders.update(1L, id, host, name + "b", 6, null));
		assertTrue(spiders.query(1L).contains(name + "b\",\"maxPageCount\":6"));
		// An unknown id makes update return false rather than throw.
		assertFalse(spiders.update(1L, -1L, host, name, 6, null));
		// A non-HTTP host, or a server that does not answer as a node, makes create throw;
		// getSpiderStatusBo reports such a server as "exception".
		assertThrows(CrawlException.class, () -> spiders.create(1L, "ftp://127.0.0.1/", name, 5, null));
		HttpServer other = TestSupport.server("/", TestSupport.page("no"));
		try {
			assertThrows(CrawlException.class, () -> spiders.create(1L, TestSupport.url(other, "/"), name, 5, null));
			assertEquals("exception", spiders.getSpiderStatusBo(TestSupport.url(other, "/")));
		} finally {
			other.stop(0);
		}
		// Setting the limit to the current count means one more node exceeds it.
		context.getSystemConfigService().save("spider.maxNum", String.valueOf(spiders.count(1L, null)));
		try {
			assertThrows(PermissionException.class, () -> spiders.create(1L, host, name, 5, null));
		} finally {
			context.getSystemConfigService().delete("spider.maxNum");
		}
	}

	@Test
	void listsCountsChecksAndRemovesNodes() throws Exception {
		String host = TestSupport.app();
		Long id = spiders.create(1L, host, "node" + System.nanoTime(), 5, null);
		// The live node's status is used as the filter, and statistic must raise the count for
		// that status.
		String status = spiders.getSpiderStatusBo(host);
		int count = spiders.count(1L, status);
		assertTrue(spiders.statistic(1L));
		assertTrue(spiders.count(1L, status) > count);
		assertTrue(spiders.query(1L, status, 0, 1000).contains("\"id\":" + id + ","));
		// With page size 1, splitting on "id" gives one piece more than there are occurrences, so
		// the difference 1 means exactly one row.
		assertEquals(1, spiders.query(1L, null, 0, 1).split("\"id\"").length - 1);
		assertTrue(spiders.remove(1L, id));
		// A second remove of the same id returns false.
		assertFalse(spiders.remove(1L, id));
		assertFalse(spiders.query(1L).contains("\"id\":" + id + ","));
	}
}
