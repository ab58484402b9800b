/*
 * Writes timestamped lines to standard output tagged with the process name. One variant adds a
 * stack trace, one prefixes an id, and one drops repeats of an id within a given time, using a
 * shared map of last print times.
 */
package valvadex.agent;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import valvadex.util.AnsiPrint;

/** The agent's output: one line a message on standard output. */
public class Logger {
	private static String procName = "";
	private static Map<String, Long> lastTime = new HashMap<String, Long>();

	public static void setProcName(String name) {
		// The leading space makes the tag read "[ValvaDex name]", or "[ValvaDex]" before any name
		// is set.
		procName = " " + name;
	}

	public static void println(String msg) {
		System.out.println(new SimpleDateFormat("yyyyMMdd HH:mm:ss").format(new Date()) + " [ValvaDex" + procName + "] " + msg);
	}

	public static void println(String msg, Throwable t) {
		println(msg);
		t.printStackTrace(System.out);
	}

	public static void println(String id, String msg) {
		println("[" + id + "] " + msg);
	}

	/** At most one line a number of seconds for the id. */
	public static void println(String id, int seconds, String msg) {
		long now = System.currentTimeMillis();
		synchronized (lastTime) {
			Long last = lastTime.get(id);
			// Example: with seconds 10, a second call 4000 ms after a printed one is dropped; only
			// printed lines update the time.
			if (last != null && now - last < seconds * 1000L) {
				return;
			}
			lastTime.put(id, now);
		}
		println(id, msg);
	}

	public static void green(String msg) {
		println(AnsiPrint.green(msg));
	}
}
