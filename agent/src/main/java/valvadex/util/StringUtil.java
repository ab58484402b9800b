/*
 * Null-tolerant string helpers: null or whitespace-only text counts as empty, and trim and toLower
 * pass null through.
 */
package valvadex.util;

public class StringUtil {
	public static boolean isEmpty(String s) {
		return s == null || s.trim().length() == 0;
	}

	public static boolean isNotEmpty(String s) {
		return !isEmpty(s);
	}

	public static String trim(String s) {
		return s == null ? null : s.trim();
	}

	public static String toLower(String s) {
		return s == null ? null : s.toLowerCase();
	}
}
