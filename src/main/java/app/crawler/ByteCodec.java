package app.crawler;

import java.util.Base64;

/**
 * Base64.
 */
public final class ByteCodec {

	public static byte[] decode(byte[] data) {
		return Base64.getDecoder().decode(data);
	}
}
