package valvadex.lang;

import java.util.Arrays;
import java.util.Base64;

import valvadex.io.DataInputX;
import valvadex.util.BitUtil;
import valvadex.util.HashUtil;

public class License {
	public static class Key {
		public long pcode;
		public byte[] security_key;
	}

	/**
	 * The access key is Base64 of an 8-byte pcode, the security key, and a 4-byte check of the bytes before it.
	 */
	public static Key getKey(String accessKey) {
		// Malformed Base64 throws IllegalArgumentException from the decoder.
		byte[] b = Base64.getDecoder().decode(accessKey.trim());
		// The last 4 bytes are the check.
		int len = b.length - 4;
		// At least 9 bytes must come before the check, so the security key is never empty.
		if (len <= 8 || HashUtil.hash(Arrays.copyOf(b, len)) != DataInputX.toInt(b, len)) {
			throw new IllegalArgumentException("invalid access key");
		}
		Key key = new Key();
		// The pcode is bytes 0 to 7, big-endian.
		key.pcode = BitUtil.composite(DataInputX.toInt(b, 0), DataInputX.toInt(b, 4));
		key.security_key = Arrays.copyOfRange(b, 8, len);
		return key;
	}
}
