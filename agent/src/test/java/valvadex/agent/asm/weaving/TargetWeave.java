/*
 * Weave merged into Target by name: its fields and constructor are added, and each method replaces
 * Target's one of the same signature, with OriginMethod.call() running the original. The
 * @SkipMethod method is left out, so Target keeps its own skip.
 */
package valvadex.agent.asm.weaving;

import java.util.function.Supplier;

import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.SkipMethod;
import valvadex.agent.api.weaving.Tracing;
import valvadex.agent.api.weaving.Weaving;

@Weaving(name = "valvadex.agent.asm.weaving.Target")
public class TargetWeave {
	public int count;
	public String woven;

	public TargetWeave() {
		woven = "ctor";
	}

	public int add(int a, int b) {
		// The original's boxed result, e.g. add(2, 3) returns 5, so the woven add returns 50.
		return (Integer) OriginMethod.call() * 10;
	}

	public void touch() {
		OriginMethod.call();
		// count is the same field Target's touch increments, so one call leaves it at 1 + 10 = 11.
		count += 10;
	}

	@SkipMethod
	public String skip() {
		return "weave";
	}

	@Tracing
	public String inner() {
		Supplier<String> s = () -> "weave";
		return OriginMethod.call() + "-" + s.get();
	}

	@Tracing(tx = "service")
	public void serve(boolean fail) {
		OriginMethod.call();
	}
}
