/*
 * Tests SecurityMaster against a temporary valvadex.home: choosing the agent name and OID, storing
 * a workspace sysid in sysid.conf when the pcode is reset, and refusing bad access keys both at
 * init and on reload. Each test starts with PCODE zeroed on both SecurityMaster and Configure and
 * clears the valvadex system properties afterwards, so values left by one test do not reach the
 * next.
 */
package valvadex.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import valvadex.agent.util.OidUtil;
import valvadex.util.BitUtil;
import valvadex.util.FileUtil;

public class SecurityMasterTest {
	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	private SecurityMaster sm = SecurityMaster.getInstance();

	@Before
	public void setHome() {
		System.setProperty("valvadex.home", home.getRoot().getPath());
		sm.PCODE = Configure.PCODE = 0;
	}

	@After
	public void clear() {
		System.clearProperty("valvadex.home");
		System.clearProperty("valvadex.oname");
		System.clearProperty("valvadex.port");
	}

	@Test
	public void onameFromPropertyOrDefaultPattern() {
		System.setProperty("valvadex.oname", "billing-1");
		sm.decideAgentOnameOid("10.1.2.3", 0);
		assertEquals("billing-1", sm.ONAME);
		assertEquals(OidUtil.mkOid("billing-1"), Configure.OID);

		System.clearProperty("valvadex.oname");
		System.setProperty("valvadex.port", "8080");
		sm.decideAgentOnameOid("10.1.2.3", 0);
		assertEquals("AP-2-3-8080", sm.ONAME);
		assertEquals(OidUtil.mkOid("AP-2-3-8080"), sm.OID);
		// The chosen name is also written back to the system property.
		assertEquals("AP-2-3-8080", System.getProperty("valvadex.oname"));
	}

	@Test
	public void resetWsidWritesSysidConf() {
		sm.WSID = 7;
		long pcode = sm.resetWsid((short) 5);
		// The expected pcode has WSID 7 in the high int, and a low int made of the shorts 101 and
		// 5: 101 << 16 | 5 = 0x00650005.
		assertEquals(BitUtil.composite(7, BitUtil.composite((short) 101, (short) 5)), pcode);
		assertEquals(pcode, Configure.PCODE);
		// Dropping the cached map means read must find 5 in what resetWsid stored.
		WsSysConf.map = null;
		assertEquals(5, WsSysConf.read((short) 101));
		WsSysConf.clear();
		assertFalse(new File(home.getRoot(), "sysid.conf").exists());
	}

	@Test
	public void malformedAccessKeyRefused() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		// Stdout is captured because each refusal is counted by its printed "AccessKey Error".
		System.setOut(new PrintStream(out, true));
		try {
			File conf = new File(home.getRoot(), "valvadex.conf");
			FileUtil.save(conf, "accessKey=not a key".getBytes());
			Configure.getInstance().reload();
			// The first refusal, at init: the text is not Base64, since it contains spaces.
			sm.init();
			// well-formed Base64, but its check does not hold: refused when the observer sees the change
			FileUtil.save(conf, "accessKey=AAAAAAAAAAAAAAAAAAAAAAAA\n".getBytes());
			assertTrue(Configure.getInstance().reload());
		} finally {
			System.setOut(stdout);
		}
		// split leaves one more piece than there are matches, so two printed errors give three
		// pieces.
		assertEquals(2, out.toString().split("AccessKey Error").length - 1);
		// Neither refusal may leave a pcode or a cypher behind.
		assertEquals(0, Configure.PCODE);
		assertEquals(0, sm.PCODE);
		assertNull(sm.cypher);
	}
}
