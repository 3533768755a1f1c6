package app.crawler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/** The program as its tests reach it: its one AppContext, the webapp under Jetty, and HTTP servers of the tests' own. */
final class TestSupport {
	private static Server app;

	static AppContext context() {
		return AppContextHolder.getInstance().getAppContext();
	}

	/** the webapp (src/main/webapp, its web.xml) on a free port, sharing the tests' AppContext; its base URL */
	static synchronized String app() throws Exception {
		// Started once per JVM and shared. The method is synchronized so concurrent callers don't
		// start two servers.
		if (app == null) {
			app = new Server(0);
			WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
			// Classes load parent-first, so the webapp sees the same AppContext singleton as the
			// tests.
			webapp.setParentLoaderPriority(true);
			app.setHandler(webapp);
			app.start();
		}
		// Port 0 lets the system choose, so the real port is read back from the connector.
		return "http://127.0.0.1:" + ((ServerConnector) app.getConnectors()[0]).getLocalPort() + "/";
	}

	/** an HTTP server on 127.0.0.1 and a free port; stop it with stop(0) */
	static HttpServer server(String path, HttpHandler handler) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext(path, handler);
		server.start();
		return server;
	}

	/** a handler answering the given HTML */
	static HttpHandler page(String html) {
		return exchange -> {
			byte[] body = html.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
			// The length is the UTF-8 byte count, which differs from the string length for
			// non-ASCII HTML.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		};
	}

	static String url(HttpServer server, String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private TestSupport() {
	}
}
