/*
 * Reads the runtime MXBean name once and splits it at '@' into a PID and a host name; a
 * non-numeric PID part gives 0.
 */
package valvadex.util;

import java.lang.management.ManagementFactory;

public class SysJMX {
	private static String name = ManagementFactory.getRuntimeMXBean().getName();

	public static int getProcessPID() {
		return CastUtil.cint(name.substring(0, name.indexOf('@')));
	}

	public static String getHostName() {
		return name.substring(name.indexOf('@') + 1);
	}
}
