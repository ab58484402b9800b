/*
 * Converts dotted IPv4 text to four bytes, and an int back to dotted text.
 */
package valvadex.util;

public class IPUtil {
	public static byte[] toBytes(String ip) {
		byte[] b = new byte[4];
		String[] parts = ip == null ? new String[0] : ip.split("\\.");
		// Text that does not split into exactly four parts leaves all four bytes zero.
		for (int i = 0; i < 4 && parts.length == 4; i++) {
			b[i] = (byte) CastUtil.cint(parts[i]);
		}
		return b;
	}

	public static String toString(int ip) {
		return (ip >>> 24) + "." + (ip >>> 16 & 0xff) + "." + (ip >>> 8 & 0xff) + "." + (ip & 0xff);
	}
}
