/*
 * Keeps, for each connection hash, a long array of call count, summed elapsed time and error
 * count. Example: add(7, 30, true) twice gives {2, 60, 2}.
 */
package valvadex.agent.counter.meter;

import java.util.HashMap;
import java.util.Map;

/** Count, time and errors of SQL by connection (dbc). */
public class MeterSQL {
	private static MeterSQL instance = new MeterSQL();

	public final static MeterSQL getInstance() {
		return instance;
	}

	public Map<Integer, long[]> table = new HashMap<Integer, long[]>();

	public synchronized void add(int dbc, int elapsed, boolean error) {
		long[] v = table.computeIfAbsent(dbc, k -> new long[3]);
		v[0]++;
		v[1] += elapsed;
		v[2] += error ? 1 : 0;
	}
}
