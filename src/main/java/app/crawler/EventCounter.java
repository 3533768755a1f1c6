/*
 * Keeps in-memory counters keyed by "type:key" in a concurrent map, so several threads may add at
 * once. Every method funnels into updateCount.
 */
package app.crawler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts events: one count per event type and key.
 */
public class EventCounter {
	private final Map<String, AtomicLong> counts = new ConcurrentHashMap<String, AtomicLong>();

	public void updateCount(int delta, String type, String key) {
		// computeIfAbsent creates a zero counter once; updateCount(2, "fetch", "7") called twice
		// leaves "fetch:7" at 4.
		counts.computeIfAbsent(type + ":" + key, k -> new AtomicLong()).addAndGet(delta);
	}

	public void addDailyCount(int delta, String type, Long key) { updateCount(delta, type, String.valueOf(key)); }
	public void logStatus(int delta, String type, Long key) { updateCount(delta, type, String.valueOf(key)); }
	/**
	 * Uses an empty key, so the entry is "type:"; a null Long key in the other methods becomes
	 * "null".
	 */
	public void adjustCount(int delta, String type) { updateCount(delta, type, ""); }
	public void appendLog(int delta, String type, String key) { updateCount(delta, type, key); }
	public void addLog(int delta, String type, String key) { updateCount(delta, type, key); }
}
