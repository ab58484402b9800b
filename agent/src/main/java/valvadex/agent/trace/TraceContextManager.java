/*
 * Keeps a per-thread stack of transactions. attach pushes a context, getLocalContext peeks at the
 * top (null when empty) and detach pops, doing nothing on an empty stack. Example: attach A,
 * attach B, detach leaves A current.
 */
package valvadex.agent.trace;

import java.util.ArrayList;

/** The transaction of each thread; detach gives back the one attached before. */
public class TraceContextManager {
	private static ThreadLocal<ArrayList<TraceContext>> local = new ThreadLocal<ArrayList<TraceContext>>() {
		protected ArrayList<TraceContext> initialValue() {
			return new ArrayList<TraceContext>();
		}
	};

	public static TraceContext getLocalContext() {
		ArrayList<TraceContext> list = local.get();
		return list.isEmpty() ? null : list.get(list.size() - 1);
	}

	public static void attach(TraceContext ctx) {
		local.get().add(ctx);
	}

	public static void detach() {
		ArrayList<TraceContext> list = local.get();
		if (!list.isEmpty()) {
			list.remove(list.size() - 1);
		}
	}
}
