/*
 * Fixes the ASM API level that weaving passes to ASM visitors.
 */
package valvadex.agent.asm;

import valvadex.org.objectweb.asm.Opcodes;

public interface IASM {
	int API = Opcodes.ASM9;
}
