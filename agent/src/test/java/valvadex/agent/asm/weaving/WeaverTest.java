/*
 * Checks that Weaver merges TargetWeave into Target's bytecode. wovenTarget packs the weave class
 * into a temporary jar, reads it as a WeavePackage, transforms Target's class bytes and defines
 * the result in a child class loader, leaving the Target already loaded by the test untouched. One
 * test checks the merged fields, constructor and methods through reflection. The other checks that
 * serve runs as a traced transaction: it is closed, holds one step for inner, records the error
 * when serve throws, and leaves no context on the thread.
 */
package valvadex.agent.asm.weaving;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.step.MethodStep;
import valvadex.lang.step.Step;

public class WeaverTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	private static byte[] bytes(Class<?> c) throws Exception {
		// The resource URL becomes a file path, so the class must sit on disk as a .class file.
		return Files.readAllBytes(Paths.get(c.getResource(c.getSimpleName() + ".class").toURI()));
	}

	/** Target as the agent loads it: TargetWeave read from a weave jar and merged in. */
	private Class<?> wovenTarget() throws Exception {
		File jar = dir.newFile("weave.jar");
		JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
		out.putNextEntry(new JarEntry("valvadex/agent/asm/weaving/TargetWeave.class"));
		out.write(bytes(TargetWeave.class));
		out.close();
		Weaver weaver = new Weaver();
		weaver.add(WeavePackage.read(jar));
		final byte[] woven = weaver.transform(getClass().getClassLoader(), "valvadex/agent/asm/weaving/Target", null, null, bytes(Target.class));
		return new ClassLoader(getClass().getClassLoader()) {
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
				// Only Target is defined from the woven bytes; every other class, TargetWeave
				// included, comes from the parent loader.
				if (!name.equals(Target.class.getName())) {
					return super.loadClass(name, resolve);
				}
				// findLoadedClass is checked first because defining the same name twice in one
				// loader throws a LinkageError.
				Class<?> c = findLoadedClass(name);
				return c != null ? c : defineClass(name, woven, 0, woven.length);
			}
		}.loadClass(Target.class.getName());
	}

	@Test
	public void mergesFieldsConstructorAndMethods() throws Exception {
		Class<?> c = wovenTarget();
		Object t = c.newInstance();
		assertEquals("ctor", c.getField("woven").get(t));
		// The original add gives 2 + 3 = 5, and the weave multiplies it by 10.
		assertEquals(50, c.getMethod("add", int.class, int.class).invoke(t, 2, 3));
		c.getMethod("touch").invoke(t);
		// 1 from Target's own touch plus 10 from the weave.
		assertEquals(11, c.getField("count").get(t));
		// @SkipMethod keeps Target's own skip.
		assertEquals("target", c.getMethod("skip").invoke(t));
		// "inner" comes from the original's lambda and "weave" from the weave's lambda, so both
		// lambda bodies survive the merge.
		assertEquals("inner-weave", c.getMethod("inner").invoke(t));
	}

	@Test
	public void serviceMethodRunsAsTransaction() throws Exception {
		Class<?> c = wovenTarget();
		Method serve = c.getMethod("serve", boolean.class);
		serve.invoke(c.newInstance(), false);
		// last is static, so it is read with a null receiver; it holds the context that was
		// current while serve ran.
		TraceContext ctx = (TraceContext) c.getField("last").get(null);
		assertTrue(ctx.closed);
		assertNull(ctx.error);
		// The context is gone from the thread once the transaction ends.
		assertNull(TraceContextManager.getLocalContext());
		List<Step> steps = ctx.profile.getSteps();
		// Only inner, marked @Tracing, becomes a step inside the serve transaction.
		assertEquals(1, steps.size());
		assertEquals(Target.class.getName() + ".inner", ((MethodStep) steps.get(0)).method);

		try {
			serve.invoke(c.newInstance(), true);
			fail();
		} catch (InvocationTargetException e) {
			assertTrue(e.getCause() instanceof IllegalStateException);
		}
		ctx = (TraceContext) c.getField("last").get(null);
		assertTrue(ctx.closed);
		// The recorded error is the thrown exception's toString.
		assertEquals("java.lang.IllegalStateException: boom", ctx.error);
		assertNull(TraceContextManager.getLocalContext());
	}
}
