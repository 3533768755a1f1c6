/*
 * Hashes text as UTF-8 bytes with MD5 and answers 32 lowercase hex characters.
 */
package app.crawler;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests as hex.
 */
public final class DigestUtil {

	public static String digest(String value) throws NoSuchAlgorithmException {
		StringBuilder hex = new StringBuilder(32);
		for (byte b : MessageDigest.getInstance("MD5").digest(value.getBytes(StandardCharsets.UTF_8))) {
			// %02x pads each byte to two digits, and a negative byte such as -1 prints as "ff".
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}
}
