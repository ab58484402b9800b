/*
 * Holds the state of one transaction, created on the thread that starts it: a random id, the
 * service name and its hash, and the start time that elapsed times count from. It also holds SQL
 * totals, the step profile and the first error text. closed is volatile, so other threads see the
 * flag TraceMain.end sets.
 */
package valvadex.agent.trace;

import java.util.Random;

import valvadex.util.HashUtil;

/** One transaction: its steps, SQL figures and error. */
public class TraceContext {
	private static Random random = new Random();

	public Profile profile = new Profile();
	public volatile boolean closed;
	public Thread thread = Thread.currentThread();
	public long threadId = thread.getId();
	public String serviceName;
	public int service_hash;
	public long txid = random.nextLong();
	public long startTime = System.currentTimeMillis();
	public int sql_count;
	public int sql_time;
	public String error;

	public TraceContext(String serviceName) {
		this.serviceName = serviceName;
		this.service_hash = HashUtil.hash(serviceName);
	}

	public int getElapsedTime() {
		return (int) (System.currentTimeMillis() - startTime);
	}

	/** The transaction keeps its first error. */
	public void handleMethodErrorStack(Throwable t) {
		if (error == null) {
			error = t.getClass().getName() + ": " + t.getMessage();
		}
	}

	public void handleSqlErrorStack(Throwable t) {
		handleMethodErrorStack(t);
	}
}
