/*
 * Keeps trace_sql_param_enabled current: it is read when the class initialises and again after
 * each configuration reload through ConfObserver.
 */
package valvadex.agent.conf;

import valvadex.agent.Configure;
import valvadex.lang.conf.ConfObserver;

public class ConfTrace {
	public static boolean trace_sql_param_enabled;

	static {
		apply();
		ConfObserver.add("ConfTrace", ConfTrace::apply);
	}

	private static void apply() {
		trace_sql_param_enabled = Boolean.parseBoolean(Configure.getInstance().getValue("trace_sql_param_enabled", "false"));
	}
}
