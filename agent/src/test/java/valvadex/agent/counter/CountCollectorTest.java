/*
 * Drives CountCollector.process against a temporary valvadex.home; cycle rewrites valvadex.conf
 * and then runs one collection. The tests check that custom_task_jarfile loads the jar's
 * Main-Class as an ICounterTask that runs on every cycle, that a missing jar or one without a
 * Main-Class leaves no task, and that a changed setting reaches ConfTrace.
 */
package valvadex.agent.counter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import valvadex.agent.conf.ConfTrace;
import valvadex.util.FileUtil;

public class CountCollectorTest {
	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	/**
	 * Static because the Task instance is created by CountCollector, not by the test.
	 */
	static int runs;

	public static class Task implements ICounterTask {
		public void process() {
			runs++;
		}
	}

	@Before
	public void setHome() {
		System.setProperty("valvadex.home", home.getRoot().getPath());
	}

	@After
	public void clearHome() {
		System.clearProperty("valvadex.home");
	}

	private void cycle(String conf) throws Exception {
		FileUtil.save(new File(home.getRoot(), "valvadex.conf"), conf.getBytes());
		new CountCollector().process();
	}

	private File jar(String name, String mainClass) throws Exception {
		Manifest mf = new Manifest();
		mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		if (mainClass != null) {
			mf.getMainAttributes().put(Attributes.Name.MAIN_CLASS, mainClass);
		}
		File jar = new File(home.getRoot(), name);
		// The jar holds only the manifest; the Task class itself comes from the test classpath.
		new JarOutputStream(new FileOutputStream(jar), mf).close();
		return jar;
	}

	@Test
	public void customTaskLoadedAndRunEachCycle() throws Exception {
		cycle("custom_task_jarfile=" + jar("task.jar", Task.class.getName()));
		assertTrue(CountCollector.customTask instanceof Task);
		new CountCollector().process();
		// One run from the cycle that loaded the task and one from the second process call.
		assertEquals(2, runs);
	}

	@Test
	public void missingOrMainlessJarLeavesNoTask() throws Exception {
		cycle("custom_task_jarfile=" + new File(home.getRoot(), "none.jar"));
		assertNull(CountCollector.customTask);
		cycle("custom_task_jarfile=" + jar("plain.jar", null));
		assertNull(CountCollector.customTask);
	}

	@Test
	public void changedConfRunsObservers() throws Exception {
		// Each cycle rewrites the file, so the second one must flip the value that ConfTrace
		// holds.
		cycle("trace_sql_param_enabled=false");
		assertFalse(ConfTrace.trace_sql_param_enabled);
		cycle("trace_sql_param_enabled=true");
		assertTrue(ConfTrace.trace_sql_param_enabled);
	}
}
