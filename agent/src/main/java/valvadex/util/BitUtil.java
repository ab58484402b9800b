/*
 * Splits and joins integers by halves; low halves are masked, so composite(7, -1) is 0x7FFFFFFFF.
 */
package valvadex.util;

public class BitUtil {
	public static int getHigh(long value) {
		return (int) (value >>> 32);
	}

	public static long composite(int high, int low) {
		return ((long) high << 32) | (low & 0xffffffffL);
	}

	public static int composite(short high, short low) {
		return (high << 16) | (low & 0xffff);
	}
}
