/*
 * The runtime side of woven tracing hooks: start opens a transaction or a method step and returns
 * a handle, and end closes whatever that handle is. A TraceContext handle closes the transaction,
 * detaches it and logs its report. A MethodStep handle records its elapsed time, and null does
 * nothing. report indents each step by the depth of its parent chain.
 */
package valvadex.agent.trace;

import java.nio.charset.StandardCharsets;
import java.util.List;

import valvadex.agent.Logger;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.stat.StatError;
import valvadex.lang.step.MethodStep;
import valvadex.lang.step.SqlStepX;
import valvadex.lang.step.Step;

/** What the @Tracing hooks of woven methods call as the method starts and as it returns or throws. */
public class TraceMain {
	public static final int PROFILE = 0;
	public static final int SERVICE = 1;
	public static final int HTTP = 2;

	/** A new transaction (service, http) when none is on the thread, or a method step (profile) of the running one. */
	public static Object start(int kind, String name) {
		TraceContext ctx = TraceContextManager.getLocalContext();
		// A service or http start inside a running transaction returns null, so only the outer
		// transaction is reported and the inner end does nothing.
		if (kind != PROFILE) {
			if (ctx != null) {
				return null;
			}
			ctx = new TraceContext(name);
			TraceContextManager.attach(ctx);
			return ctx;
		}
		// A profile start outside any transaction is not recorded.
		if (ctx == null) {
			return null;
		}
		MethodStep step = new MethodStep();
		step.method = name;
		// Step times are milliseconds since the transaction began.
		step.start_time = ctx.getElapsedTime();
		ctx.profile.push(step);
		return step;
	}

	public static void end(Object stat, Throwable thrown) {
		try {
			if (stat instanceof MethodStep) {
				TraceContext ctx = TraceContextManager.getLocalContext();
				if (ctx != null) {
					MethodStep step = (MethodStep) stat;
					step.elapsed = ctx.getElapsedTime() - step.start_time;
					ctx.profile.pop(step);
				}
			} else if (stat instanceof TraceContext) {
				TraceContext ctx = (TraceContext) stat;
				// thrown is null on a normal return; the context keeps only its first error.
				if (thrown != null) {
					ctx.handleMethodErrorStack(thrown);
				}
				ctx.closed = true;
				// The context is on top of the stack here, since start attached it and nested
				// starts attach nothing.
				TraceContextManager.detach();
				Logger.println(report(ctx));
			}
		} catch (Throwable t) {
			// Failures here are logged at a limited rate and never reach the woven method.
			Logger.println("A160", 10, "TraceMain " + t);
		}
	}

	/** The transaction's report: its figures, then one line a step. */
	public static String report(TraceContext ctx) {
		StringBuilder sb = new StringBuilder("TX ").append(ctx.serviceName).append(" txid=").append(ctx.txid)
				.append(" elapsed=").append(ctx.getElapsedTime()).append("ms sql_count=").append(ctx.sql_count)
				.append(" sql_time=").append(ctx.sql_time).append("ms");
		if (ctx.error != null) {
			sb.append(" error=").append(ctx.error);
		}
		List<Step> steps = ctx.profile.getSteps();
		for (Step s : steps) {
			sb.append("\n  ");
			// Example: a step whose parent is step 0, itself top level, gets one extra two-space
			// indent.
			for (int p = s.parent; p >= 0; p = steps.get(p).parent) {
				sb.append("  ");
			}
			if (s instanceof SqlStepX) {
				SqlStepX sql = (SqlStepX) s;
				sb.append("SQL ").append(DataTextAgent.SQL.get(sql.hash));
				if (sql.p2 != null) {
					sb.append(" [").append(new String(sql.p2, StandardCharsets.UTF_8)).append(']');
				}
				sb.append(' ').append(DataTextAgent.DBC.get(sql.dbc));
			} else {
				sb.append("METHOD ").append(((MethodStep) s).method);
			}
			sb.append(' ').append(s.elapsed).append("ms");
			if (s instanceof SqlStepX && ((SqlStepX) s).error != 0) {
				sb.append(" error=").append(StatError.getInstance().getText(((SqlStepX) s).error));
			}
		}
		return sb.toString();
	}
}
