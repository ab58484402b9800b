/*
 * Reads host CPU, memory and swap figures through the com.sun.management extension of the platform
 * OperatingSystemMXBean. The constructor probes which readings work and stores the results in the
 * isSun* and supportsSystemCpu flags. cpu, processCpu, mem and swap check their flag first and
 * return 0 while it is off. cpu turns process CPU reporting on after a valid system reading, while
 * processCpu and mem turn their flags off when a call throws.
 */
package valvadex.agent.counter.task.res.util;

import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;

import valvadex.agent.Logger;
import valvadex.util.SystemUtil;

public class JmxSunProxy implements JmxProxy {
	/**
	 * Class file major version of Java 7, compared with SystemUtil.majorVersion because
	 * getSystemCpuLoad needs that release.
	 */
	private static final int JAVA_7 = 51;

	boolean isSunJmx;
	boolean isSunProcJmx;
	boolean isSunMemJmx;
	boolean isSunSwapJmx;
	boolean supportsSystemCpu;
	int cores = 1;
	Object bean;

	public JmxSunProxy() {
		try {
			OperatingSystemMXBean tempBean = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
			this.isSunJmx = true;
			this.cores = tempBean.getAvailableProcessors();

			if (SystemUtil.majorVersion >= JAVA_7) {
				this.supportsSystemCpu = true;
			} else {
				Logger.println("JmxSunProxy", "method getSystemCpuLoad requires java 1.7, hotfix: sigar_enabled=true");
				this.supportsSystemCpu = false;
			}

			try {
				this.isSunProcJmx = tempBean.getProcessCpuLoad() >= 0;
			} catch (Exception e) {
				Logger.println("A145", 10, e.getMessage());
			}
			try {
				this.isSunMemJmx = tempBean.getTotalPhysicalMemorySize() > 0;
				this.isSunSwapJmx = tempBean.getTotalSwapSpaceSize() > 0;
			} catch (Exception e) {
				Logger.println("A146", 10, e.getMessage());
			}
			bean = tempBean;
		} catch (Throwable t) {
			this.supportsSystemCpu = false;
			Logger.println("A147", 10, t.getMessage());
		}
	}

	public float cpu() {
		if (!supportsSystemCpu)
			return 0;
		if (bean == null)
			return 0;
		double cpuUsage;
		try {
			cpuUsage = ((OperatingSystemMXBean) bean).getSystemCpuLoad();
			if (cpuUsage < 0)
				return 0;
			else if (!isSunProcJmx)
				isSunProcJmx = true;
		} catch (Exception e) {
			return 0;
		}
		// getSystemCpuLoad gives a fraction from 0 to 1, so 0.25 becomes 25.0.
		return (float) (cpuUsage * 100);
	}

	public float processCpu() {
		if (!isSunProcJmx)
			return 0;
		try {
			return (float) ((OperatingSystemMXBean) bean).getProcessCpuLoad() * 100;
		} catch (Exception e) {
			isSunProcJmx = false;
			return 0;
		}
	}

	public float mem() {
		if (!isSunMemJmx) {
			// Re-probes the total so that a later call can start reporting, but this call still
			// returns 0.
			isSunMemJmx = ((OperatingSystemMXBean) bean).getTotalPhysicalMemorySize() > 0;
			return 0;
		}
		try {
			long t = ((OperatingSystemMXBean) bean).getTotalPhysicalMemorySize();
			long f = ((OperatingSystemMXBean) bean).getFreePhysicalMemorySize();
			// Used share of physical memory as a percent: with 8000 total and 2000 free, (8000 -
			// 2000) * 100 / 8000 gives 75.0.
			return (t - f) * 100.0F / t;
		} catch (Exception e) {
			isSunMemJmx = false;
			return 0;
		}
	}

	public long memUseTotal() {

		long t = ((OperatingSystemMXBean) bean).getTotalPhysicalMemorySize();
		long f = ((OperatingSystemMXBean) bean).getFreePhysicalMemorySize();
		return (t - f);
	}

	public float swap() {
		if (!isSunSwapJmx)
			return 0;
		long t = ((OperatingSystemMXBean) bean).getTotalSwapSpaceSize();
		long f = ((OperatingSystemMXBean) bean).getFreeSwapSpaceSize();
		return (t - f) * 100.0F / t;
	}

	public static void main(String[] args) {
		System.out.println(new JmxSunProxy().mem());
		System.out.println(new JmxSunProxy().swap());
	}
}
