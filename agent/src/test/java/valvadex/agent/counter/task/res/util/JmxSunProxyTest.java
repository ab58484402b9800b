/*
 * Checks that JmxSunProxy.mem reports a percentage from 0 to 100.
 */
package valvadex.agent.counter.task.res.util;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class JmxSunProxyTest {
	@Test
	public void memIsAPercentage() {
		float mem = new JmxSunProxy().mem();
		assertTrue(mem >= 0 && mem <= 100);
	}
}
