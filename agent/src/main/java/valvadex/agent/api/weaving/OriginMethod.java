package valvadex.agent.api.weaving;

public class OriginMethod {
	/**
	 * A marker: weaving replaces it with a call of the target's original method, with the same arguments; a
	 * primitive result comes boxed, a void one as null.
	 */
	public static Object call() {
		// Runs only where weaving has not replaced the call.
		return null;
	}
}
