/*
 * Keeps totals per service, connection and SQL hash under a string key such as "12:7:99". Each
 * total is a long array of count, summed time and errors.
 */
package valvadex.agent.stat;

import java.util.HashMap;
import java.util.Map;

/** Count, time and errors of each SQL by service and connection. */
public class StatSql {
	private static StatSql instance = new StatSql();

	public final static StatSql getInstance() {
		return instance;
	}

	public Map<String, long[]> table = new HashMap<String, long[]>();

	public synchronized void addSqlTime(int service_hash, long txid, int dbc, int sqlHash, int elapsed, boolean error) {
		long[] v = table.computeIfAbsent(service_hash + ":" + dbc + ":" + sqlHash, k -> new long[3]);
		v[0]++;
		v[1] += elapsed;
		v[2] += error ? 1 : 0;
	}
}
