package valvadex.agent.asm.weaving;

import valvadex.org.objectweb.asm.tree.MethodNode;

public class MethodNodeWrap {
	public int index;
	public MethodNode method;
	public boolean hasChecked;
	public boolean isOriginMethodCall;
	public boolean skip;

	public MethodNodeWrap(int x, MethodNode method) {
		this.index = x;
		this.method = method;
		skip = false;
	}
}
