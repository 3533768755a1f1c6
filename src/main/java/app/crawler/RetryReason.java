package app.crawler;

/** Why a crawl task was retried (RetryHandler counts them). */
public final class RetryReason {
	public static final Integer FETCH_FAILURE = 1;

	private RetryReason() {
	}
}
