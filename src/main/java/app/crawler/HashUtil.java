/*
 * Hashes a string's UTF-8 bytes to a signed 64-bit value; hash delegates to hash64.
 */
package app.crawler;

import java.nio.charset.StandardCharsets;

/**
 * String hashes.
 */
public enum HashUtil {
	/** FNV-1, 64 bit */
	FNV1_64_HASH {
		@Override
		public Long hash64(String value) {
			long hash = 0xcbf29ce484222325L;
			for (byte b : value.getBytes(StandardCharsets.UTF_8)) {
				// Multiplies by the prime and then XORs in the byte, wrapping on overflow; an
				// empty string returns the starting basis.
				hash *= 0x100000001b3L;
				hash ^= (b & 0xff);
			}
			return hash;
		}
	};

	public abstract Long hash64(String value);

	public Long hash(String value) {
		return hash64(value);
	}
}
