package app.crawler;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Ids that grow with time and stay unique within the process.
 */
public final class IdGenerator {
	private static final AtomicLong LAST = new AtomicLong();

	public static Long nextId() {
		return LAST.updateAndGet(last -> Math.max(last + 1, System.currentTimeMillis() * 1000));
	}
}
