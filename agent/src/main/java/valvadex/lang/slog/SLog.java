/*
 * Builds space-separated key=value text by chaining, e.g. n("a", 1).a("b", 2) gives "a=1 b=2", and
 * can wrap it in cyan ANSI codes.
 */
package valvadex.lang.slog;

import valvadex.util.AnsiPrint;

public class SLog {
	private StringBuilder sb = new StringBuilder();

	public static SLog n(String key, Object value) {
		return new SLog().a(key, value);
	}

	public SLog a(String key, Object value) {
		if (sb.length() > 0) {
			sb.append(' ');
		}
		sb.append(key).append('=').append(value);
		return this;
	}

	public String cyan() {
		return AnsiPrint.cyan(sb.toString());
	}
}
