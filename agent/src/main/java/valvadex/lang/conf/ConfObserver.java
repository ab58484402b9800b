/*
 * Registry of named Runnables kept in insertion order; adding a name again replaces its Runnable
 * but keeps its place in the order.
 */
package valvadex.lang.conf;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import valvadex.agent.Logger;

public class ConfObserver {
	private static Map<String, Runnable> observers = new LinkedHashMap<String, Runnable>();

	public static synchronized void add(String name, Runnable runnable) {
		observers.put(name, runnable);
	}

	public static void run() {
		ArrayList<Runnable> list;
		synchronized (ConfObserver.class) {
			// The snapshot is taken under the lock, so callbacks run unlocked and a throwing one
			// is logged without stopping the rest.
			list = new ArrayList<Runnable>(observers.values());
		}
		for (Runnable r : list) {
			try {
				r.run();
			} catch (Throwable t) {
				Logger.println("ConfObserver " + t, t);
			}
		}
	}
}
