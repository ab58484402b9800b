/*
 * Pairs an ASM method node with its position in the class's method list and per-method weaving
 * flags; skip starts false.
 */
package valvadex.agent.asm.weaving;

import valvadex.org.objectweb.asm.tree.MethodNode;

public class MethodNodeWrap {
	public int index;
	public MethodNode method;
	public boolean hasChecked;
	public boolean isOriginMethodCall;
	public boolean skip;

	public MethodNodeWrap(int index, MethodNode method) {
		this.index = index;
		this.method = method;
		skip = false;
	}
}
