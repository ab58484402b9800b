/*
 * Records which weave methods get a trace wrapper and of which kind (profile, http or service).
 * Entries are keyed by class, a dot, method name and descriptor, as in a/B.run()V. A later add for
 * the same key replaces its kind. Weaver.merge looks entries up by the weave class's own names.
 */
package valvadex.agent.asm.weaving;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import valvadex.agent.trace.TraceMain;

/** The @Tracing methods of the weave classes, by weave class, name and descriptor. */
public class WeavingHookSet {
	private static Map<String, Integer> hooks = new ConcurrentHashMap<String, Integer>();

	public static void addProfile(String className, String methodName, String desc) {
		hooks.put(className + "." + methodName + desc, TraceMain.PROFILE);
	}

	public static void addHttpTx(String className, String methodName, String desc) {
		hooks.put(className + "." + methodName + desc, TraceMain.HTTP);
	}

	public static void addServiceTx(String className, String methodName, String desc) {
		hooks.put(className + "." + methodName + desc, TraceMain.SERVICE);
	}

	public static Integer get(String className, String methodName, String desc) {
		return hooks.get(className + "." + methodName + desc);
	}
}
