package stubs;

/**
 * Stand-in for a JavaScript rendering engine: no script is run, the page is returned as fetched.
 */
public final class JavaScriptRenderer {

	public static String render(String url, String html) {
		return html;
	}
}
