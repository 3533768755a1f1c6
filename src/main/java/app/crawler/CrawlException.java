/*
 * Unchecked, message-only exception raised for invalid rules JSON or an unknown rules version.
 */
package app.crawler;

public class CrawlException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public CrawlException(String message) {
		super(message);
	}
}
