/*
 * Hashes text as UTF-8, or raw bytes, to the CRC32 value cast to int; a null string gives 0.
 */
package valvadex.util;

import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

public class HashUtil {
	public static int hash(String s) {
		return s == null ? 0 : hash(s.getBytes(StandardCharsets.UTF_8));
	}

	public static int hash(byte[] b) {
		CRC32 crc = new CRC32();
		crc.update(b, 0, b.length);
		return (int) crc.getValue();
	}
}
