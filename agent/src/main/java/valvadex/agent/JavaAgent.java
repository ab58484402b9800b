/*
 * Runs in the JVM before the application's main when the jar is given with -javaagent. premain
 * first sets valvadex.home to the jar's directory if it is unset, then loads the configuration.
 * Next it sets up SecurityMaster with the local address and a hash of the first hardware address
 * found. It then reads each .jar under home/weaving into one Weaver, registers that Weaver as a
 * class transformer and starts the counter thread. Any failure is logged and swallowed, so the
 * application starts even when the agent does not.
 */
package valvadex.agent;

import java.io.File;
import java.lang.instrument.Instrumentation;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.jar.JarFile;

import valvadex.agent.asm.weaving.WeavePackage;
import valvadex.agent.asm.weaving.Weaver;
import valvadex.agent.counter.CountCollector;
import valvadex.util.HashUtil;

/** The agent's start: -javaagent:valvadex.agent.jar */
public class JavaAgent {
	public static void premain(String args, Instrumentation inst) {
		try {
			// This must come before Configure.getInstance, which locates valvadex.conf through
			// valvadex.home.
			if (System.getProperty("valvadex.home") == null) {
				File jar = new File(JavaAgent.class.getProtectionDomain().getCodeSource().getLocation().toURI());
				System.setProperty("valvadex.home", jar.getParent());
			}
			Configure.getInstance();
			SecurityMaster.getInstance().init();
			SecurityMaster.getInstance().decideAgentOnameOid(localAddress(), macHash());
			Weaver weaver = new Weaver();
			File[] jars = new File(System.getProperty("valvadex.home"), "weaving").listFiles();
			for (int i = 0; jars != null && i < jars.length; i++) {
				if (jars[i].getName().endsWith(".jar")) {
					weaver.add(WeavePackage.read(jars[i]));
					// Adding the jar to the system class loader lets classes in it that merged
					// code refers to be loaded.
					inst.appendToSystemClassLoaderSearch(new JarFile(jars[i]));
					Logger.println("weave package " + jars[i]);
				}
			}
			// The transformer is registered only after every package is read, so each class loaded
			// from here on is matched against the full set.
			inst.addTransformer(weaver);
			CountCollector.getInstance();
		} catch (Throwable t) {
			Logger.println("ValvaDex start failed: " + t, t);
		}
	}

	private static String localAddress() {
		try {
			return InetAddress.getLocalHost().getHostAddress();
		} catch (Exception e) {
			return "127.0.0.1";
		}
	}

	private static int macHash() {
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				byte[] mac = ni.getHardwareAddress();
				if (mac != null) {
					return HashUtil.hash(mac);
				}
			}
		} catch (Exception e) {
		}
		// Falls back to 0 when no interface reports a hardware address or the listing fails.
		return 0;
	}
}
