/*
 * Wraps a jsoup Document behind the wrap factory and exposes only its serialized outer HTML.
 */
package app.crawler;

import org.jsoup.nodes.Document;

/**
 * A parsed HTML page.
 */
public class HtmlDocument {
	private final Document document;

	private HtmlDocument(Document document) {
		this.document = document;
	}

	public static HtmlDocument wrap(Document document) {
		return new HtmlDocument(document);
	}

	public String getHtml() {
		return document.outerHtml();
	}
}
