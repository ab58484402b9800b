/*
 * Reads four bytes at off as a big-endian int.
 */
package valvadex.io;

public class DataInputX {
	public static int toInt(byte[] b, int off) {
		return (b[off] & 0xff) << 24 | (b[off + 1] & 0xff) << 16 | (b[off + 2] & 0xff) << 8 | (b[off + 3] & 0xff);
	}
}
