/*
 * Two shared hash-to-text tables, one for SQL and one for connections, which TraceMain.report uses
 * to print hashes as text. A later add for the same hash replaces its text.
 */
package valvadex.agent.data;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Texts by their hash: SQL texts and connection (dbc) texts. */
public class DataTextAgent {
	public static final DataTextAgent SQL = new DataTextAgent();
	public static final DataTextAgent DBC = new DataTextAgent();

	private Map<Integer, String> table = new ConcurrentHashMap<Integer, String>();

	public void add(int hash, String text) {
		table.put(hash, text);
	}

	public String get(int hash) {
		return table.get(hash);
	}

	public static void dbc(int hash, String text) {
		DBC.add(hash, text);
	}
}
