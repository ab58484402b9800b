/*
 * Turns a Number or trimmed text into an int, giving 0 when parsing fails or o is null.
 */
package valvadex.util;

public class CastUtil {
	public static int cint(Object o) {
		if (o instanceof Number) {
			return ((Number) o).intValue();
		}
		try {
			return Integer.parseInt(o.toString().trim());
		} catch (Exception e) {
			return 0;
		}
	}
}
