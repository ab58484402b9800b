/*
 * Plain class that the weaving tests merge TargetWeave into; its methods give the original results
 * the woven versions are checked against. serve stores the thread's trace context in the static
 * last, calls inner, and throws when asked, so tests can inspect the transaction after it ends.
 */
package valvadex.agent.asm.weaving;

import java.util.function.Supplier;

import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

/** A class to weave TargetWeave into. */
public class Target {
	public static TraceContext last;
	public int count;

	public int add(int a, int b) {
		return a + b;
	}

	public void touch() {
		count++;
	}

	public String skip() {
		return "target";
	}

	public String inner() {
		Supplier<String> s = () -> "inner";
		return s.get();
	}

	public void serve(boolean fail) {
		last = TraceContextManager.getLocalContext();
		inner();
		if (fail) {
			throw new IllegalStateException("boom");
		}
	}
}
