/*
 * A single daemon thread, started on the first getInstance, that every two seconds reloads
 * valvadex.conf if it changed, calls CustomTaskLoader.load and runs customTask when one is set.
 * Errors are logged at most once per 10 seconds and do not stop the loop; only an interrupt during
 * the sleep ends it.
 */
package valvadex.agent.counter;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.counter.task.custom.CustomTaskLoader;

/** The agent's counter thread: each cycle it re-reads valvadex.conf when changed and runs the custom task. */
public class CountCollector extends Thread {
	public static ICounterTask customTask;

	private static CountCollector instance;

	public static synchronized CountCollector getInstance() {
		if (instance == null) {
			instance = new CountCollector();
			instance.setName("ValvaDex-CountCollector");
			instance.setDaemon(true);
			instance.start();
		}
		return instance;
	}

	public void run() {
		while (true) {
			process();
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	public void process() {
		try {
			Configure.getInstance().reload();
			CustomTaskLoader.load(CountCollector.class.getClassLoader());
			if (customTask != null) {
				customTask.process();
			}
		} catch (Throwable t) {
			Logger.println("A150", 10, "CountCollector " + t);
		}
	}
}
