/*
 * Carries one error into StatError.addError: the exception, a message, the service hash and id
 * copied from a TraceContext, and SQL hashes in order.
 */
package valvadex.agent.stat;

import java.util.ArrayList;
import java.util.List;

import valvadex.agent.trace.TraceContext;

public class ErrorArg {
	public Throwable exception;
	public String message;
	public int service_hash;
	public long txid;
	public List<Integer> sqls = new ArrayList<Integer>();

	public void setTraceCtx(TraceContext ctx) {
		this.service_hash = ctx.service_hash;
		this.txid = ctx.txid;
	}

	public void appendSql(int hash) {
		sqls.add(hash);
	}
}
